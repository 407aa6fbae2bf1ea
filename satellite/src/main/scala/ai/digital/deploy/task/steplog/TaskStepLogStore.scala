package ai.digital.deploy.task.steplog

import org.springframework.stereotype.Component

/**
 * The step log store of the satellite's Spring context. Its step logs go to the master or to the
 * satellite's log, so it keeps none itself.
 */
@Component
class TaskStepLogStore
