package com.torrotro.deployit.engine.tasker

import com.torrotro.deployit.engine.tasker.log.StepLogFactory
import com.torrotro.deployit.plugin.api.flow.Step

/**
 * What the master registers: the task's blocks in order, each with its steps in order.
 */
case class TaskSpecification(id: TaskId, blocks: Seq[(BlockPath, Seq[Step])]) extends Serializable {
  def getId: TaskId = id
}

class TaskStep(val step: Step) {
  @volatile private var failureCount = 0

  def getFailureCount: Int = failureCount

  def recordFailure(): Unit = failureCount += 1
}

class Task(val id: TaskId, val specification: TaskSpecification, val stepLogFactory: StepLogFactory) {
  val blocks: Seq[(BlockPath, Seq[TaskStep])] = specification.blocks.map { case (path, steps) => path -> steps.map(new TaskStep(_)) }
}
