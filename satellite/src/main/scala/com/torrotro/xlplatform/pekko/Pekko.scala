/*
 * Terminates an actor system and waits for it, at most one minute.
 */
package com.torrotro.xlplatform.pekko

import org.apache.pekko.actor.ActorSystem

import scala.concurrent.Await
import scala.concurrent.duration._

object Pekko {
  def terminate(system: ActorSystem): Unit = Await.ready(system.terminate(), 1.minute)
}
