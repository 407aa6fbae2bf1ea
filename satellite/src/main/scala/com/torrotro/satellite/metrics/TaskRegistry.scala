/*
 * Gauge of registered tasks, keyed by task id with the local time each was added; measure reports
 * how many there are, and value lists them as text.
 */
package com.torrotro.satellite.metrics

import com.tqdev.metrics.core.Gauge
import com.torrotro.deployit.engine.tasker.TaskId
import org.joda.time.LocalDateTime

class TaskRegistry extends Gauge {

  private var tasks = Map.empty[TaskId, String]

  def +=(taskId: TaskId): Unit = {
    // Adding an id that is already present only replaces its timestamp, so the count stays the
    // same.
    tasks += taskId -> now()
  }

  def -=(taskId: TaskId): Unit = {
    tasks -= taskId
  }

  private def now(): String = LocalDateTime.now().toString()

  def value: String = tasks.mkString(", ")

  override def measure(): Long = tasks.size
}
