/*
 * Creates a child actor for an id in a given factory.
 */
package com.torrotro.satellite

import org.apache.pekko.actor.{ActorRef, ActorRefFactory}

trait ChildCreation[T] {
  def createChild(id: T, factory: ActorRefFactory): ActorRef
}
