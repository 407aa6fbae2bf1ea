/*
 * Keeps one actor selection per master hostname, replaced as a whole by each call to apply.
 */
package com.torrotro.deployit.engine.tasker.query

import org.apache.pekko.actor.{ActorSelection, ActorSystem}

/**
 * Holds the masters the satellite is connected to.
 */
object RemoteServerQuery {
  /**
   * Volatile, so a list replaced by apply on one thread is seen by readers on other threads.
   */
  @volatile var masters: Seq[ActorSelection] = Seq.empty

  def apply(hostnames: Seq[String], hostnameToActorPath: String => String, system: ActorSystem): Unit =
    masters = hostnames.map(queryActorSelection(_, hostnameToActorPath, system))

  def queryActorSelection(hostname: String, hostnameToActorPath: String => String, system: ActorSystem): ActorSelection =
    system.actorSelection(hostnameToActorPath(hostname))
}
