/*
 * Builds actor paths under the user guardian of a task-sys address that has no host or port: one
 * path for the tasks actor, and one for each task's step log actor, named log-<taskId>.
 */
package com.torrotro.deployit.engine.tasker.satellite

import com.torrotro.deployit.engine.tasker.TaskId
import org.apache.pekko.actor.{ActorPath, Address, RootActorPath}

object Paths {
  val systemName = "task-sys"

  private val user = RootActorPath(Address("pekko", systemName)) / "user"

  val tasks: ActorPath = user / "tasks"

  /**
   * The master's step log actor of a task.
   */
  def log(taskId: TaskId): ActorPath = user / s"log-$taskId"
}
