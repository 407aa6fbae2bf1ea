/*
 * Keeps tasks across restarts of the satellite. TaskRecoveryListener turns each TaskStateChanged
 * from the event stream into Write or Remove. RecoverySupervisorActor writes, deletes or reads
 * back one <id>.task file a task in dir, and EngineSupervisor asks for them at its start. Reading
 * keeps each file that deserializes to a pair and logs and skips the rest.
 */
package com.torrotro.deployit.engine.tasker

import java.io.{File, FileInputStream, ObjectOutputStream}
import java.nio.file.{Files, StandardCopyOption}

import ai.digital.deploy.task.serdes.TaskPekkoSerializer
import com.torrotro.satellite.engine.BlockExecutionEngine.{BlockState, TaskStateChanged}
import com.torrotro.xlplatform.utils.ClassLoaderUtils
import org.apache.pekko.actor.{Actor, ActorLogging, ActorRef, Props}

import scala.util.{Success, Try, Using}

object RecoverySupervisorActor {
  def props(dir: File): Props = Props(classOf[RecoverySupervisorActor], dir)

  val name = "recovery"

  case class Write(specification: TaskSpecification, blocks: Seq[BlockState])

  case class Remove(taskId: TaskId)

  case object GetRecoveredTasks

  case class RecoveredTasks(tasks: Seq[(TaskSpecification, Seq[BlockState])])
}

/**
 * Keeps each live task, its specification and block states, in a file of its own.
 */
class RecoverySupervisorActor(dir: File) extends Actor with ActorLogging {
  import RecoverySupervisorActor._

  /**
   * Task t1 is kept in dir/t1.task, with the id used unchanged as the file name.
   */
  private def fileOf(taskId: TaskId) = new File(dir, s"$taskId.task")

  override def receive: Receive = {
    case Write(specification, blocks) =>
      // Runs on every write, so a directory deleted meanwhile is created again.
      Files.createDirectories(dir.toPath)
      val file = fileOf(specification.getId)
      // The pair is written to t1.task.tmp and then moved over t1.task atomically, so a crash
      // mid-write leaves the previous t1.task whole.
      val temporary = new File(dir, file.getName + ".tmp")
      Using.resource(new ObjectOutputStream(Files.newOutputStream(temporary.toPath)))(_.writeObject((specification, blocks)))
      Files.move(temporary.toPath, file.toPath, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)

    case Remove(taskId) =>
      log.info(s"Removing recovery file of task '$taskId'")
      Files.deleteIfExists(fileOf(taskId).toPath)

    case GetRecoveredTasks =>
      // listFiles gives null for a missing directory, which becomes an empty list; leftover
      // .task.tmp files don't end in .task and are skipped.
      val files = Option(dir.listFiles()).toSeq.flatten.filter(_.getName.endsWith(".task"))
      val tasks = files.flatMap { file =>
        Try(TaskPekkoSerializer.readObject(new FileInputStream(file), ClassLoaderUtils.classLoader)) match {
          // The element types are erased, so only the Tuple2 shape is tested here.
          case Success(task: (TaskSpecification, Seq[BlockState]) @unchecked) =>
            log.info(s"Recovering task '${task._1.getId}'")
            Some(task)
          case other =>
            log.error(s"Cannot recover the task in $file: $other")
            None
        }
      }
      sender() ! RecoveredTasks(tasks)
  }
}

object TaskRecoveryListener {
  def props(recoverySupervisor: ActorRef): Props = Props(classOf[TaskRecoveryListener], recoverySupervisor)

  val name = "recoveryListener"
}

/**
 * Tells the recovery supervisor what the engines' task state events mean for its files.
 */
class TaskRecoveryListener(recoverySupervisor: ActorRef) extends Actor {
  import RecoverySupervisorActor._

  override def preStart(): Unit = context.system.eventStream.subscribe(self, classOf[TaskStateChanged])

  override def receive: Receive = {
    // A finished event deletes the task's file, and any other change rewrites it with the current
    // blocks.
    case TaskStateChanged(specification, _, true) => recoverySupervisor ! Remove(specification.getId)
    case TaskStateChanged(specification, blocks, false) => recoverySupervisor ! Write(specification, blocks)
  }
}
