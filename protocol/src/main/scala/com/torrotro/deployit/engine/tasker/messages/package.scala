/*
 * Defines the messages for one task. They cover registering its specification, with the replies
 * that registration gets, and starting, stopping and aborting its blocks. They also cover wrapping
 * any other message for one block, task state events and cleanup.
 */
package com.torrotro.deployit.engine.tasker

import ai.digital.deploy.task.serdes.TaskerSerializable

package object messages {

  /**
   * A task specification written with Java object streams, the class names it needs and the paths
   * of the files uploaded for it.
   */
  case class TaskSpecificationExchange(taskId: TaskId, bytes: Array[Byte], artifactTypes: Seq[String], stepTypes: Seq[String])
                                      (val fileIds: Set[String]) extends TaskerSerializable

  case class CleanUpTask(taskId: TaskId) extends TaskerSerializable

  case class StartBlock(taskId: TaskId, blockPath: BlockPath) extends TaskerSerializable

  case class StopBlock(taskId: TaskId, blockPath: BlockPath) extends TaskerSerializable

  case class AbortBlock(taskId: TaskId, blockPath: BlockPath) extends TaskerSerializable

  /**
   * The engine handles message as if it were sent straight to the block at blockPath; taskId is
   * not looked at there.
   */
  case class BlockEnvelope(taskId: TaskId, blockPath: BlockPath, message: Any) extends TaskerSerializable

  /**
   * DONE and CANCELLED are the task's final states.
   */
  case class RemoteTaskStateEvent(taskId: TaskId, state: String) extends TaskerSerializable {
    /**
     * The match is exact, so "done" or any other spelling is not final.
     */
    def isFinal: Boolean = state == "DONE" || state == "CANCELLED"
  }

  case class TaskNotFound(taskId: TaskId) extends TaskerSerializable

  case object Registered extends TaskerSerializable

  case object AlreadyRegistered extends TaskerSerializable

  case class RegistrationFailedForMissingStep(steps: Seq[String]) extends TaskerSerializable

  case class RegistrationFailedForMissingArtifactsImplem(artifacts: Seq[String]) extends TaskerSerializable

  case class RegistrationFailedForMissingFiles(files: Set[String]) extends TaskerSerializable

  case class RegistrationFailedForUnexpectedError(cause: Throwable) extends TaskerSerializable
}
