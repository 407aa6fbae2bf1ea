/*
 * Creates one BlockExecutionEngine a task, named by the task id. At start it asks the recovery
 * supervisor for kept tasks and stashes everything until RecoveredTasks comes. It then rebuilds
 * those engines with the default step log factory and replays the stash before serving requests.
 */
package com.torrotro.satellite.engine

import com.torrotro.deployit.engine.tasker.RecoverySupervisorActor.{GetRecoveredTasks, RecoveredTasks, Remove}
import com.torrotro.deployit.engine.tasker.log.DefaultStepLogFactory
import com.torrotro.deployit.engine.tasker.{Task, TaskId}
import com.torrotro.satellite.engine.BlockExecutionEngine.BlockState
import org.apache.pekko.actor.{Actor, ActorLogging, ActorRef, Props, Stash}

object EngineSupervisor {
  def props(recoverySupervisor: ActorRef): Props = Props(classOf[EngineSupervisor], recoverySupervisor)

  val name = "engines"

  case class GetOrCreateEngine(task: Task)

  case class Engine(ref: ActorRef)

  case object GetEngines

  case class Engines(refs: Map[TaskId, ActorRef])

  case class CleanUp(taskId: TaskId)
}

/**
 * One BlockExecutionEngine a task, named by its id. The tasks the recovery supervisor kept come
 * back before any request is answered.
 */
class EngineSupervisor(recoverySupervisor: ActorRef) extends Actor with ActorLogging with Stash {
  import EngineSupervisor._

  override def preStart(): Unit = recoverySupervisor ! GetRecoveredTasks

  override def receive: Receive = {
    case RecoveredTasks(tasks) =>
      tasks.foreach { case (specification, blocks) =>
        create(new Task(specification.getId, specification, new DefaultStepLogFactory()), blocks)
      }
      unstashAll()
      context.become(supervising)
    case _ => stash()
  }

  def supervising: Receive = {
    case GetOrCreateEngine(task) =>
      // If an engine with this id exists, it is returned and the given task is ignored.
      sender() ! Engine(context.child(task.id).getOrElse(create(task, Seq.empty)))
    case GetEngines =>
      // Keyed by each child's actor name, which is its task id.
      sender() ! Engines(context.children.map(engine => engine.path.name -> engine).toMap)
    case CleanUp(taskId) =>
      // The file is removed here because a stopped engine publishes no finished event; this also
      // happens when no engine exists.
      context.child(taskId).foreach(context.stop)
      recoverySupervisor ! Remove(taskId)
  }

  private def create(task: Task, blocks: Seq[BlockState]): ActorRef =
    context.actorOf(BlockExecutionEngine.props(task, blocks), task.id)
}
