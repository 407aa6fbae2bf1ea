/*
 * Answers each Ping with a PingReply holding the actor system's uptime in seconds.
 */
package com.torrotro.satellite

import com.torrotro.satellite.protocol.{Ping, PingReply}
import com.torrotro.satellite.utils.AssociatedEventActorDecorator
import org.apache.pekko.actor.Actor

class PingActor extends Actor with AssociatedEventActorDecorator {
  def receive: Receive = {
    case Ping => sender() ! PingReply(context.system.uptime)
  }
}
