/*
 * Stand-in for the actor decorator of the old contrib module, which Pekko does not ship:
 * before() runs ahead of each message the actor receives, after(result) behind it.
 */
package org.apache.pekko.contrib.pattern

import org.apache.pekko.actor.Actor

trait ActorDecorator extends Actor {

  def before(): Boolean

  def after(beforeResult: Boolean): Unit

  override protected[pekko] def aroundReceive(receive: Actor.Receive, msg: Any): Unit = {
    val result = before()
    try super.aroundReceive(receive, msg) finally after(result)
  }
}
