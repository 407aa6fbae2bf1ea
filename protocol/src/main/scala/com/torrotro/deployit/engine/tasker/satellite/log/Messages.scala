/*
 * Defines the step log messages. StepLogStart, StepLogAck and StepLogEnd carry nothing, while
 * StepLogMessage carries one line of a step with its path, time and failure count.
 */
package com.torrotro.deployit.engine.tasker.satellite.log

import java.time.Instant

import ai.digital.deploy.task.serdes.TaskerSerializable
import com.torrotro.deployit.engine.tasker.{BlockPath, TaskId}

object Messages {
  case class StepLogStart() extends TaskerSerializable

  case object StepLogAck extends TaskerSerializable

  case class StepLogEnd() extends TaskerSerializable

  case class StepLogMessage(taskId: TaskId, stepPath: BlockPath, time: Instant, failureCount: Int, line: String) extends TaskerSerializable
}
