/*
 * Runs one task's blocks. StartBlock starts a thread that executes the block's steps in order.
 * StopBlock and AbortBlock set flags that the thread checks between steps, and abort also
 * interrupts it. The thread hands its outcome back as BlockFinished. Only the actor changes
 * states, and each change is published as TaskStateChanged, which the recovery listener persists.
 * Recovered states seed a restarted engine.
 */
package com.torrotro.satellite.engine

import ai.digital.deploy.task.serdes.TaskerSerializable
import com.torrotro.deployit.engine.tasker.log.StepLog
import com.torrotro.deployit.engine.tasker.messages._
import com.torrotro.deployit.engine.tasker.{BlockPath, Task, TaskId, TaskSpecification, TaskStep}
import com.torrotro.deployit.plugin.api.flow.{ExecutionContext, StepExitCode}
import org.apache.pekko.actor.{Actor, ActorLogging, Props}

import scala.util.control.NonFatal

object BlockExecutionEngine {
  def props(task: Task, blocks: Seq[BlockState]): Props = Props(new BlockExecutionEngine(task, blocks))

  object BlockExecutionState extends Enumeration {
    val PENDING, EXECUTING, STOPPING, ABORTING, DONE, FAILED, STOPPED, ABORTED = Value

    /**
     * The states in which a block's thread is running or winding down; a StartBlock for such a
     * block is refused.
     */
    val active: Set[Value] = Set(EXECUTING, STOPPING, ABORTING)
  }

  case class BlockState(path: BlockPath, state: BlockExecutionState.Value) extends TaskerSerializable {
    override def toString = s"$path: $state"
  }

  /**
   * Asks the state of every block of the task, or of the one named.
   */
  case class GetBlockState(taskId: TaskId, blockPath: Option[BlockPath]) extends TaskerSerializable

  object GetBlockState {
    def apply(taskId: TaskId): GetBlockState = GetBlockState(taskId, None)
  }

  case class CurrentBlockState(taskId: TaskId, blocks: Seq[BlockState]) extends TaskerSerializable

  /**
   * Published on the engine system's event stream whenever the task's blocks change, and once
   * finished when the task reaches a final state.
   */
  case class TaskStateChanged(specification: TaskSpecification, blocks: Seq[BlockState], finished: Boolean)

  /**
   * Sent only by block threads, so that state changes happen on the actor.
   */
  private case class BlockFinished(path: BlockPath, state: BlockExecutionState.Value)
}

/**
 * Runs the blocks of one task, each on a thread of its own.
 */
class BlockExecutionEngine(task: Task, recovered: Seq[BlockExecutionEngine.BlockState]) extends Actor with ActorLogging {
  import BlockExecutionEngine._
  import BlockExecutionState._

  private val steps = task.blocks.toMap
  private val engine = self
  // A block that was running when the satellite stopped has failed.
  private var states: Seq[BlockState] =
    // Recovered [0: DONE, 1: EXECUTING] becomes [0: DONE, 1: FAILED].
    if (recovered.nonEmpty) recovered.map(b => if (active(b.state)) b.copy(state = FAILED) else b)
    else task.blocks.map { case (path, _) => BlockState(path, PENDING) }
  private var running = Map.empty[BlockPath, BlockRun]

  override def preStart(): Unit = publish(finished = false)

  /**
   * On stop, each running thread is asked to abort and is interrupted; its later BlockFinished
   * reaches a stopped actor.
   */
  override def postStop(): Unit = running.values.foreach { run =>
    run.abortRequested = true
    run.interrupt()
  }

  override def receive: Receive = {
    case msg@StartBlock(_, path) => handle(path, msg)
    case msg@StopBlock(_, path) => handle(path, msg)
    case msg@AbortBlock(_, path) => handle(path, msg)
    case msg@GetBlockState(_, Some(path)) => handle(path, msg)
    // Returns the whole task's states without the path lookup that handle does.
    case GetBlockState(_, None) => sender() ! CurrentBlockState(task.id, states)
    case BlockEnvelope(_, path, message) => handle(path, message)
    // The run is dropped before the update, so a later AbortBlock finds no thread and a StartBlock
    // is allowed again.
    case BlockFinished(path, state) =>
      running -= path
      update(path, state)
    case event: RemoteTaskStateEvent if event.isFinal =>
      log.info(s"Task '${task.id}' reached ${event.state}")
      publish(finished = true)
      context.stop(self)
  }

  /**
   * Every block message is answered with the block's state after it was handled.
   */
  private def handle(path: BlockPath, message: Any): Unit = states.find(_.path == path) match {
    // An unknown path changes nothing and gets an empty state list.
    case None => sender() ! CurrentBlockState(task.id, Seq.empty)
    case Some(block) =>
      message match {
        // Any passive state may start, so a FAILED or STOPPED block reruns from its first step.
        case _: StartBlock if !active(block.state) =>
          // The run is registered and EXECUTING is published before the thread starts.
          val run = new BlockRun(path, steps(path))
          running += path -> run
          update(path, EXECUTING)
          run.start()
        // Stop applies only while EXECUTING; the current step completes and the block ends STOPPED
        // before the next one.
        case _: StopBlock if block.state == EXECUTING =>
          running(path).stopRequested = true
          update(path, STOPPING)
        // Abort applies to any block with a thread, even one STOPPING.
        case _: AbortBlock if running.contains(path) =>
          update(path, ABORTING)
          running(path).abortRequested = true
          running(path).interrupt()
        // A message that is not allowed in the block's state changes nothing but still gets the
        // reply.
        case _ =>
      }
      sender() ! CurrentBlockState(task.id, states.filter(_.path == path))
  }

  private def update(path: BlockPath, state: BlockExecutionState.Value): Unit = {
    log.info(s"Task '${task.id}' block $path is $state")
    states = states.map(b => if (b.path == path) b.copy(state = state) else b)
    publish(finished = false)
  }

  private def publish(finished: Boolean): Unit =
    context.system.eventStream.publish(TaskStateChanged(task.specification, states, finished))

  private class BlockRun(path: BlockPath, steps: Seq[TaskStep]) extends Thread(s"block-${task.id}-$path") {
    @volatile var stopRequested = false
    @volatile var abortRequested = false

    /**
     * The outcome travels as a message instead of changing states from this thread.
     */
    override def run(): Unit = engine ! BlockFinished(path, execute())

    private def execute(): BlockExecutionState.Value = {
      for ((step, index) <- steps.zipWithIndex) {
        // Checked only between steps, and abort is checked ahead of stop.
        if (abortRequested) return ABORTED
        if (stopRequested) return STOPPED
        // Block 0_1, step 2 logs under 0_1_2.
        val stepLog = task.stepLogFactory.create(task.id, path / index, step)
        val result = try step.step.execute(contextOf(stepLog)) catch {
          // InterruptedException is listed because NonFatal excludes it and abort interrupts the
          // thread; when an abort caused it, it is not logged.
          case e@(NonFatal(_) | _: InterruptedException) =>
            if (!abortRequested) stepLog.append(s"Step failed: $e")
            StepExitCode.FAIL
        }
        // An abort requested during the step wins over its result, even SUCCESS.
        if (abortRequested) return ABORTED
        if (result != StepExitCode.SUCCESS) {
          step.recordFailure()
          return FAILED
        }
      }
      DONE
    }

    private def contextOf(stepLog: StepLog): ExecutionContext = new ExecutionContext {
      override def logOutputRaw(output: String): Unit = stepLog.append(output)

      override def logErrorRaw(error: String): Unit = stepLog.append(error)
    }
  }
}
