/*
 * Fieldless singleton message; extending TaskerSerializable marks it for tasker serialization.
 */
package com.torrotro.satellite.protocol

import ai.digital.deploy.task.serdes.TaskerSerializable

case object GetRunningTasks extends TaskerSerializable
