/*
 * Spring configuration that scans the step-log package and injects the TaskStepLogStore found
 * there into a mutable field.
 */
package com.torrotro.satellite

import ai.digital.deploy.task.steplog.TaskStepLogStore
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.context.annotation.{ComponentScan, Configuration}

@Configuration
@ComponentScan(Array("ai.digital.deploy.task.steplog"))
class SatelliteTaskConfiguration {

  @Autowired
  var taskStepLogStore: TaskStepLogStore = _
}
