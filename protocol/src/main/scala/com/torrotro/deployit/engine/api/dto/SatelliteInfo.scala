/*
 * Holds whether a satellite is available and its version as bean properties; until set, available
 * is false and version is null.
 */
package com.torrotro.deployit.engine.api.dto

import scala.beans.BeanProperty

import ai.digital.deploy.task.serdes.TaskerSerializable

class SatelliteInfo extends TaskerSerializable with Serializable {
  @BeanProperty var available: Boolean = false
  @BeanProperty var version: String = _

  override def toString = s"SatelliteInfo(available = $available, version = $version)"
}
