package com.torrotro.deployit.plugin.api.flow

/**
 * A unit of work of a task, shipped by the master with the task's specification.
 */
trait Step extends Serializable {
  def execute(ctx: ExecutionContext): StepExitCode
}

trait ExecutionContext {
  def logOutputRaw(output: String): Unit

  def logErrorRaw(error: String): Unit
}

sealed trait StepExitCode

object StepExitCode {
  case object SUCCESS extends StepExitCode

  case object FAIL extends StepExitCode
}
