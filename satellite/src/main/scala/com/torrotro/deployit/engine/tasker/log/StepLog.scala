/*
 * append hands its lines to the subclass's doAppendLog, and a factory makes one log per step of a
 * task. The default factory writes each line to the satellite's log, prefixed like "[t1 0_1]".
 */
package com.torrotro.deployit.engine.tasker.log

import com.torrotro.deployit.engine.tasker.{BlockPath, TaskId, TaskStep}
import grizzled.slf4j.Logging

abstract class StepLog {
  protected def doAppendLog(s: String*): Unit

  def markNextAttempt(): Unit

  def append(s: String*): Unit = doAppendLog(s: _*)
}

trait StepLogFactory {
  def create(taskId: TaskId, stepPath: BlockPath, step: TaskStep): StepLog
}

/**
 * Writes each line to the satellite's own log.
 */
class DefaultStepLogFactory extends StepLogFactory with Logging {
  override def create(taskId: TaskId, stepPath: BlockPath, step: TaskStep): StepLog = new StepLog {
    override protected def doAppendLog(s: String*): Unit = s.foreach(line => info(s"[$taskId $stepPath] $line"))

    override def markNextAttempt(): Unit = {}
  }
}
