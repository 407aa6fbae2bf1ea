/*
 * Before each message is handled, if the sender's address uses the pekko protocol and the task-sys
 * system with a host and port, it publishes an AssociatedEvent with that address; processing
 * always continues.
 */
package com.torrotro.satellite.utils

import com.torrotro.satellite.SatelliteReconnectActor.AssociatedEvent
import org.apache.pekko.contrib.pattern.ActorDecorator

trait AssociatedEventActorDecorator extends ActorDecorator {

  override def before(): Boolean = {
    val senderAddress = sender().path.address
    senderAddress match {
      case org.apache.pekko.actor.Address("pekko", "task-sys", Some(_), Some(_)) =>
        context.system.eventStream.publish(AssociatedEvent(senderAddress))
      case _ => // other senders publish nothing
    }
    true
  }

  override def after(beforeResult: Boolean): Unit = {}
}
