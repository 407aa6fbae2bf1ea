/*
 * Routes task and block messages to one child actor per task, named by its task id, creating
 * children on demand only for specification exchanges and file uploads. On start it stashes every
 * message until the engine supervisor replies with the existing engines, recreates a watched child
 * for each, then unstashes and returns to normal handling. A maintenance event switches to a mode
 * that still forwards stop, abort and minor block messages and answers running-task queries, but
 * logs and drops new tasks and start blocks. A running-task query polls every child for its block
 * state and reports those not wholly passive.
 */
package com.torrotro.satellite

import com.tqdev.metrics.core.Gauge
import com.torrotro.deployit.engine.tasker.TaskId
import com.torrotro.deployit.engine.tasker.messages._
import com.torrotro.deployit.engine.tasker.satellite.Paths
import com.torrotro.satellite.engine.BlockExecutionEngine._
import com.torrotro.satellite.engine.EngineSupervisor.{Engine, Engines, GetEngines}
import com.torrotro.satellite.engine.{BlocksUtils, HandleCurrentBlockState}
import com.torrotro.satellite.metrics.MetricsConfig
import com.torrotro.satellite.protocol._
import com.torrotro.satellite.serialization.{TaskSpecificationSerialization, TaskSpecificationSerializationExtension}
import com.torrotro.satellite.utils.AssociatedEventActorDecorator
import org.apache.pekko.actor._
object TaskSupervisor {

  def props(streamingServer: ActorRef, system: ExtendedActorSystem, engineSupervisor: ActorRef): Props = {
    val serializationExtension = TaskSpecificationSerializationExtension.createExtension(system)
    // The serializer is built once here and passed to every task actor this supervisor creates.
    Props(classOf[TaskSupervisor], serializationExtension.createSerializer, streamingServer, engineSupervisor)
  }

  def name = Paths.tasks.name

  case object GetRunningTasks
  case class RunningTasks(tasks: Seq[TaskId])
}

class TaskSupervisor(serializer: TaskSpecificationSerialization, streamingServer: ActorRef, engineSupervisor: ActorRef) extends Actor with ActorLogging with ChildCreation[TaskId] with Stash
        with HandleCurrentBlockState
        with AssociatedEventActorDecorator {

  override def preStart(): Unit = {
    super.preStart()

    MetricsConfig.jmxRegistry.set(MetricsConfig.taskGroup, "executing", new Gauge {
      // Evaluated on each read, so the gauge reports the current number of child task actors.
      override def measure(): Long = context.children.size
    })

    context.system.eventStream.subscribe(self, MaintenanceEvent.getClass)
    // will answer with all engines
    context.become(reconnect)
    engineSupervisor ! GetEngines
  }

  override def receive: Receive = executeTask orElse executeBlock orElse getRunningTask orElse receiveMaintenance orElse deathWatch

  def maintenanceMode: Receive = getRunningTask orElse maintenanceExecuteBlock orElse deathWatch orElse ignoreMessages

  def executeBlock: Receive = handleStartBlockMessages orElse handleStopBlockMessages orElse handleMinorBlockMessages

  def maintenanceExecuteBlock: Receive = handleStopBlockMessages orElse handleMinorBlockMessages

  /**
   * The child takes the address of the current sender, so this must run while handling a message;
   * during reconnect that is the Engines sender.
   */
  override def createChild(taskId: TaskId, factory: ActorRefFactory) = {
    factory.actorOf(TaskActor.props(taskId, streamingServer, engineSupervisor, sender().path.address, serializer), taskId)
  }

  def reconnect: Receive = {
    case Engines(refs) =>
      refs.foreach {
        case (taskId, partialEngine) =>
          val ref = createAndWatchChild(taskId)
          ref ! Engine(partialEngine)
      }
      unstashAll()
      context.unbecome()
    // Any message before Engines is stashed and replayed after the children are rebuilt, so no
    // task is routed before its actor exists.
    case _ =>
      stash()
  }

  def deathWatch: Receive = {
    // A terminated child leaves context.children, so later lookups by its id find nothing and a
    // new exchange creates a fresh actor.
    case terminated:Terminated =>
      log.debug("Alas... " + terminated)
  }

  def receiveMaintenance: Receive = {
    case MaintenanceEvent =>
      log.info("Going to maintenance mode")
      context.become(maintenanceMode)
  }

  def executeTask: Receive = {
    case exchange @ TaskSpecificationExchange(taskId, _, _, _) =>
      findOrCreateTaskActor(taskId).forward(exchange)

    case task @ UploadFileForTask(taskId, _, _, _) =>
      findOrCreateTaskActor(taskId).forward(task)
  }

  def ignoreMessages:Receive = {
    // Catches every remaining message in maintenance mode, including specification exchanges,
    // uploads and StartBlock.
    case m: AnyRef =>
      log.info(s"Ignoring ${m.getClass}. Message cannot be processed in the maintenance mode")
  }

  def getRunningTask: Receive = {
    case GetRunningTasks =>
      log.debug("Got GetRunningTasks request")
      val taskActors = context.children

      // Each child is asked about its own name, which is the task id it was created under.
      taskActors.foreach(ta => ta ! GetBlockState(ta.path.name))

      // Captured now because whenDone runs later, when sender() refers to whatever message is then
      // being handled.
      val originalSender = sender()

      def whenDone(states: Seq[CurrentBlockState]) {
        log.debug("Received all messages from children. Sending back RunningTasks")

        // For example, with three children of which one reports only passive blocks, the reply
        // holds the other two task ids.
        val active = states.filterNot(x => BlocksUtils(x.blocks).hasAllBlocksPassive)
        val runningTaskIds = active.map(_.taskId)

        originalSender ! RunningTasks(runningTaskIds)
      }

      def excludeOnTerminate(msg: CurrentBlockState, child: ActorRef) = msg.taskId != child.path.name

      // The expected count is the number of children at query time.
      waitForBlockStatusesOrFinish(expectedResponses = taskActors.size, whenDone = whenDone, excludeOnTerminate = excludeOnTerminate)
  }

  def handleStartBlockMessages: Receive = {
    case start: StartBlock =>
      for {
        // Yields nothing when the task is unknown, in which case TaskNotFound has already been
        // sent back.
        actor <- findTaskActorOrFail(start.taskId, sender(), start)
      } forward(start)(actor)
  }

  def handleStopBlockMessages: Receive = {
    case block: StopBlock =>
      for {
        actor <- findTaskActorOrFail(block.taskId, sender(), block)
      } forward(block)(actor)
    case block: AbortBlock =>
      for {
        actor <- findTaskActorOrFail(block.taskId, sender(), block)
      } forward(block)(actor)
  }

  def handleMinorBlockMessages: Receive = {
    case task @ CleanUpTask(taskId) =>
      // Cleaning up an unknown task is answered with "OK" directly rather than TaskNotFound.
      findTaskActor(taskId).fold(sender() ! "OK")(forward(task))
    case e: BlockEnvelope =>
      for {
        actor <- findTaskActorOrFail(e.taskId, sender(), e)
      } forward(e)(actor)
    case getState: GetBlockState =>
      for {
        actor <- findTaskActorOrFail(getState.taskId, sender(), getState)
      } forward(getState)(actor)
    case msg @ RemoteTaskStateEvent(taskId, _) =>
      // State events for unknown tasks are dropped without any reply.
      findTaskActor(taskId).foreach(forward(msg))
  }

  private[this] def findTaskActorOrFail(taskId: TaskId, sender: ActorRef, msg: Any): Option[ActorRef] = findTaskActor(taskId) match {
    case Some(a) => Some(a)
    case None =>
      log.error(s"Task with id $taskId could not be found, could not handle " + msg + " from " + sender)
      sender ! TaskNotFound(taskId)
      None
  }

  private[this] def findOrCreateTaskActor(taskId: TaskId) = findTaskActor(taskId).getOrElse(createAndWatchChild(taskId))

  private[this] def createAndWatchChild(taskId: TaskId) = {
    context.watch(createChild(taskId, context))
  }

  private[this] def findTaskActor(taskId: TaskId) = context.child(taskId)

  private[this] def forward(message: Any)(actor: ActorRef): Unit = {
    log.debug(s"forwarding $message to $actor")
    // Forwarding keeps the original sender, so the task actor replies straight to the caller.
    actor forward message
  }
}
