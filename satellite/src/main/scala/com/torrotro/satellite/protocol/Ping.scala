/*
 * A ping message and a reply carrying uptime, both tasker-serializable.
 */
package com.torrotro.satellite.protocol

import ai.digital.deploy.task.serdes.TaskerSerializable

case object Ping extends TaskerSerializable

case class PingReply(uptime: Long) extends TaskerSerializable {
  /**
   * Prints uptime unchanged, labelled as seconds.
   */
  override def toString = s"I'm live for $uptime seconds"
}
