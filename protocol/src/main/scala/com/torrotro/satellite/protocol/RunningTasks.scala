/*
 * Immutable message holding a sequence of TaskId values, marked TaskerSerializable for tasker
 * serialization.
 */
package com.torrotro.satellite.protocol

import ai.digital.deploy.task.serdes.TaskerSerializable

import com.torrotro.deployit.engine.tasker.TaskId

case class RunningTasks(ids: Seq[TaskId]) extends TaskerSerializable
