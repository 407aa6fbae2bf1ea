/*
 * Runs one task on the satellite, from its first file upload to the deletion of its work
 * directory. Uploads are recorded and forwarded to the streaming server, and then a task
 * specification arrives. It is checked for step classes, artifact classes and uploaded files, then
 * deserialized into a Task, and the engine supervisor is asked for an engine. Messages that arrive
 * while the actor waits for that engine are stashed. When the engine arrives, the stash is
 * replayed and block commands are forwarded to it. The extractor objects below act as the ordered
 * checks of that registration match.
 */
package com.torrotro.satellite

import java.io.IOException
import java.nio.file._
import java.nio.file.attribute.BasicFileAttributes

import com.torrotro.deployit.engine.tasker.log.DefaultStepLogFactory
import com.torrotro.deployit.engine.tasker.messages._
import com.torrotro.deployit.engine.tasker.satellite.Paths
import com.torrotro.satellite.ClassUtils._
import com.torrotro.satellite.Extractors.{Failed, InvalidArtifacts, InvalidSteps, MissingUploadedFiles, Successful}
import com.torrotro.satellite.engine.EngineSupervisor.GetOrCreateEngine
import com.torrotro.satellite.engine.{BlockExecutionEngine, EngineSupervisor}
import org.apache.pekko.actor._
import com.torrotro.satellite.metrics.MetricsConfig._
import com.torrotro.satellite.protocol._
import com.torrotro.satellite.serialization.{TaskSpecificationSerialization, UploadedFiles}
import com.torrotro.satellite.utils.AssociatedEventActorDecorator
import com.torrotro.deployit.engine.tasker._
import com.torrotro.xlplatform.utils.ClassLoaderUtils.ClassByName

import scala.util.{Failure, Success, Try}

object TaskActor {
  def props(taskId: TaskId, streamingServer: ActorRef, engineSupervisor: ActorRef, remoteXldAddress: Address, serializer: TaskSpecificationSerialization): Props =
    Props(classOf[TaskActor], taskId, streamingServer, engineSupervisor, remoteXldAddress, serializer)
}

class TaskActor(taskId: TaskId, streamingServer: ActorRef, engineSupervisor: ActorRef, remoteXldAddress: Address, serializer: TaskSpecificationSerialization) extends Actor
                                                                                                                                                           with ActorLogging
                                                                                                                                                           with Stash
                                                                                                                                                           with AssociatedEventActorDecorator {

  /**
   * Keyed by upload path. It feeds both the missing-files check and the UploadedFiles handed to
   * the deserializer, so files must be uploaded before the specification arrives.
   */
  private var uploadedFiles = Map.empty[String, UploadFileForTask]
  private val satelliteConfig = SatelliteConfig(context.system)
  private val taskWorkDir = TaskWorkDir(satelliteConfig.workdir, taskId).toFile
  /**
   * Built once, when the actor is constructed, and closed in postStop. None means each Task gets a
   * DefaultStepLogFactory.
   */
  private val stepLogFactory = createStepLogFactory

  override def preStart(): Unit = {
    log.info(s"Creating work directory for task '$taskId': '$taskWorkDir'")
    Files.createDirectories(taskWorkDir.toPath)

    taskRegistry += taskId
    log.info(s"Adding $taskId to task registry: '${taskRegistry.value}', '${taskRegistry.measure()}' task(s) registered")
  }

  def receive: Receive = STATE_waitingForTask

  /**
   * Also accepts an Engine reply here, so an engine that arrives in this state still switches the
   * actor to execution.
   */
  val STATE_waitingForTask: Receive = manageTaskAndFiles orElse cleanUp(stop = true) orElse withEngine

  /**
   * Any message other than Engine is stashed, and withEngine replays it once the engine is known.
   */
  val STATE_waitingForEngine: Receive = withEngine orElse stashAll

  def STATE_executingTask(partialTaskEngine: ActorRef): Receive = executeCommand(partialTaskEngine) orElse
                                                                  cleanUp(stop = false) orElse
                                                                  stopWhenTaskEngineStops(partialTaskEngine)

  def manageTaskAndFiles: Receive = {
    case exchange@TaskSpecificationExchange(`taskId`, _, _, _) =>
      log.info(s"Registering task '$taskId'")
      register(exchange)

    case ufft@UploadFileForTask(`taskId`, path, _, _) =>
      uploadedFiles += ((path, ufft))
      streamingServer forward ufft

    // Before registration there are no blocks, so the reply is an empty state rather than a
    // forward.
    case BlockExecutionEngine.GetBlockState(`taskId`, _) =>
      sender ! BlockExecutionEngine.CurrentBlockState(taskId, Seq.empty)
  }

  def cleanUp(stop: Boolean): Receive = {
    case CleanUpTask(`taskId`) =>
      // context.stop takes effect only after this message is handled, so the directory is still
      // deleted and "OK" is still sent. While a task is executing, stop is false and the actor
      // lives until its engine terminates.
      if (stop) stopNow()
      deleteTaskDirectory()

      sender() ! "OK"
  }

  def stopWhenTaskEngineStops(partialTaskEngine: ActorRef): Receive = {
    case Terminated(`partialTaskEngine`) =>
      stopNow()
  }

  def stopNow(): Unit = {
    log.info(s"Closing task '$taskId'")
    context stop self
  }

  private def register(exchange: TaskSpecificationExchange): Unit = {
    def deserialization(exchange: TaskSpecificationExchange) = {
      val artifactTypes = exchange.artifactTypes.map(loadClassOf)
      val stepTypes = exchange.stepTypes.map(loadClassOf)
      serializer.fromBinary(exchange.bytes, UploadedFiles(satelliteConfig.workdir, uploadedFiles), artifactTypes, stepTypes)
    }

    // Takes a snapshot of the keys at registration time. For example, if the fileIds are {a, b}
    // and only a was uploaded, it matches with {b}.
    val MissingFiles = new MissingUploadedFiles(uploadedFiles.keySet)
    val FailedDeserialization = new Failed(deserialization)
    val SuccessfulDeserialization = new Successful(deserialization)

    // Cases are tried in order, so a specification with both unknown steps and unknown artifacts
    // reports only the steps. SuccessfulDeserialization and FailedDeserialization each run
    // deserialization, so a failure deserializes a second time to get its exception.
    exchange match {
      case InvalidSteps(steps) =>
        log.error(s"received task specification with steps of unknown types: $steps")
        sender ! RegistrationFailedForMissingStep(steps)
      case InvalidArtifacts(artifacts) =>
        log.error(s"plugins are not synchronized between XLD and satellite : $artifacts")
        sender ! RegistrationFailedForMissingArtifactsImplem(artifacts)
      case MissingFiles(files) =>
        log.error(s"received task specification with missing files: (${files.mkString(", ")})")
        sender ! RegistrationFailedForMissingFiles(files)
      case SuccessfulDeserialization(taskSpecification) =>
        log.info("received task specification")
        val task: Task = new Task(taskSpecification.getId, taskSpecification, stepLogFactory.getOrElse(new DefaultStepLogFactory()))
        initializeBlockExecutionEngine(task)
        sender ! Registered
      case FailedDeserialization(ex) =>
        log.error(ex.toString)
        sender ! RegistrationFailedForUnexpectedError(ex)
    }
  }

  private def createStepLogFactory: Option[RemoteStepLogFactory] = {
    satelliteConfig.stepLogType match {
      // Step logs go to the log actor at the remote XLD address for this task. "internal" and any
      // unknown value both yield None.
      case "external" =>
        implicit val system: ActorSystem = context.system
        val actorSelection = system.actorSelection(Paths.log(taskId).toSerializationFormatWithAddress(remoteXldAddress))
        Some(new RemoteStepLogFactory(actorSelection, satelliteConfig))
      case "internal" => None
      case value =>
        log.warning(s"Unknown step log configuration: $value.")
        None
    }
  }

  def initializeBlockExecutionEngine(task: Task): Unit = {
    engineSupervisor ! GetOrCreateEngine(task)
    context.become(STATE_waitingForEngine)
  }

  def withEngine: Receive = {
    case EngineSupervisor.Engine(partialTaskEngine) =>
      // Watching the engine is what delivers the Terminated message that stopWhenTaskEngineStops
      // handles.
      context watch partialTaskEngine
      context become STATE_executingTask(partialTaskEngine)
      // Stashed messages are replayed into the executing state, so commands sent during engine
      // creation are forwarded rather than lost.
      unstashAll()
  }

  def stashAll: Receive = {
    case _ => stash()
  }

  /**
   * forward keeps the original sender, so the engine replies straight to the caller. Only messages
   * carrying this actor's taskId match.
   */
  def executeCommand(partialTaskEngine: ActorRef): Receive = {
    case msg@StartBlock(`taskId`, _) =>
      partialTaskEngine forward msg
    case msg@StopBlock(`taskId`, _) =>
      partialTaskEngine forward msg
    case msg@AbortBlock(`taskId`, _) =>
      partialTaskEngine forward msg
    case msg@BlockEnvelope(`taskId`, _, _) =>
      partialTaskEngine forward msg
    case msg@BlockExecutionEngine.GetBlockState(`taskId`, _) =>
      partialTaskEngine forward msg
    case msg: RemoteTaskStateEvent if taskId == msg.taskId =>
      partialTaskEngine forward msg

    // Once the actor is executing, a late upload or a second specification is refused instead of
    // being registered again.
    case UploadFileForTask(`taskId`, _, _, _) =>
      sender() ! AlreadyRegistered
    case TaskSpecificationExchange(`taskId`, _, _, _) =>
      sender() ! AlreadyRegistered
  }

  override def postStop(): Unit = {
    stepLogFactory.foreach(_.close())
    // Runs on every stop, whether it came from cleanup or from engine termination, so the "done"
    // counter counts each finished task actor once.
    jmxRegistry.increment(taskGroup, "done")
    taskRegistry -= taskId
    log.info(s"Removing $taskId from task registry: '${taskRegistry.value}', '${taskRegistry.measure()}' task(s) registered")
  }

  private def deleteTaskDirectory(): Unit = {
    log.info(s"Deleting work directory for task '$taskId': '$taskWorkDir'")
    // walkFileTree calls postVisitDirectory only after a directory's entries have been visited, so
    // each directory is already empty when it is deleted. An exception from a delete escapes the
    // walk, and the CleanUp message below is then not sent.
    Files.walkFileTree(taskWorkDir.toPath, new SimpleFileVisitor[Path]() {

      override def visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult = {
        log.info("Deleting file " + file.toAbsolutePath.toString)
        Files.delete(file)
        FileVisitResult.CONTINUE
      }

      override def postVisitDirectory(dir: Path, exc: IOException): FileVisitResult = {
        log.info("Deleting file " + dir.toAbsolutePath.toString)
        Files.delete(dir)
        FileVisitResult.CONTINUE
      }
    })

    log.info(s"Deleting recovery file for task '$taskId'")
    engineSupervisor ! EngineSupervisor.CleanUp(taskId)
  }
}

object Extractors {

  object InvalidSteps {
    def unapply(exchange: TaskSpecificationExchange): Option[Seq[String]] = {
      findNonExistingClasses(exchange.stepTypes)
    }
  }

  object InvalidArtifacts {
    def unapply(exchange: TaskSpecificationExchange): Option[Seq[String]] = {
      findNonExistingClasses(exchange.artifactTypes)
    }
  }

  /**
   * Instantiated per registration because it needs the uploaded keys, unlike the stateless
   * extractor objects.
   */
  class MissingUploadedFiles(uploadedFiles: Set[String]) {
    def unapply(exchange: TaskSpecificationExchange): Option[Set[String]] = {
      val missingFiles: Set[String] = exchange.fileIds -- uploadedFiles
      if (missingFiles.nonEmpty) Option(missingFiles) else None
    }
  }

  /**
   * Only a Failure matches, binding its exception. A Success yields None and falls through.
   */
  class Failed(operation: TaskSpecificationExchange => Try[_]) {
    def unapply(exchange: TaskSpecificationExchange): Option[Throwable] = {
      operation(exchange) match {
        case Failure(e) => Option(e)
        case _ => None
      }
    }
  }

  class Successful[T](operation: TaskSpecificationExchange => Try[T]) {
    def unapply(exchange: TaskSpecificationExchange): Option[T] = {
      operation(exchange) match {
        case Success(e) => Option(e)
        case _ => None
      }
    }
  }

}

object ClassUtils {

  /**
   * Keeps the input order of names whose class fails to load. For example, ["a.B", "x.Y"] with x.Y
   * unloadable gives Some(Seq("x.Y")), and an empty list gives None.
   */
  def findNonExistingClasses[T](classes: Seq[String]): Option[Seq[String]] = {
    val failedSteps: Seq[(String, Try[Class[_]])] = classes
      .map(c => (c, Try(ClassByName(c).loadClass)))
      .filter(_._2.isFailure)

    if (failedSteps.nonEmpty) Option(failedSteps.map(_._1))
    else None
  }

  /**
   * The cast is unchecked. In register, this runs only after InvalidSteps and InvalidArtifacts
   * found every name loadable.
   */
  def loadClassOf[T](aClass: String): Class[_ <: T] = {
    ClassByName(aClass)
      .loadClass.asInstanceOf[Class[_ <: T]]
  }
}

object TaskWorkDir {
  /**
   * Joins the two parts with the platform separator. For example, "/work" and "t1" give "/work/t1"
   * on Unix.
   */
  def apply(satelliteWorkDir: String, taskId: String): Path = {
    java.nio.file.Paths.get(satelliteWorkDir, taskId)
  }
}
