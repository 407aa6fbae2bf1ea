/*
 * Stand-in for the master server: a command line that speaks the satellite's protocol to a
 * running satellite and prints what comes back.
 */
package com.torrotro.master

import java.io.{ByteArrayOutputStream, File, ObjectOutputStream}
import java.nio.file.Files
import java.security.MessageDigest

import com.torrotro.deployit.engine.tasker.{BlockPath, TaskSpecification}
import com.torrotro.deployit.engine.tasker.messages._
import com.torrotro.deployit.engine.tasker.satellite.{Paths => TaskerPaths}
import com.torrotro.deployit.engine.tasker.satellite.log.Messages._
import com.torrotro.satellite.engine.BlockExecutionEngine.{BlockExecutionState, CurrentBlockState, GetBlockState}
import com.torrotro.satellite.engine.BlocksUtils
import com.torrotro.satellite.protocol._
import com.torrotro.satellite.protocol.UploadReply._
import com.torrotro.satellite.PluginManagementActor
import com.torrotro.satellite.streaming.SslStreamingSupport.SslConfig
import com.torrotro.satellite.streaming.{DigesterStage, SslStreamingSupport}
import com.torrotro.xlplatform.settings.CommonSettings
import com.typesafe.config.{Config, ConfigFactory}
import org.apache.pekko.actor._
import org.apache.pekko.pattern.ask
import org.apache.pekko.stream.Materializer
import org.apache.pekko.stream.scaladsl.{Compression, FileIO, Keep, Sink, Tcp}
import org.apache.pekko.util.Timeout

import scala.concurrent.{Await, Promise}
import scala.concurrent.duration._

object MasterStandIn {

  val usage: String =
    """usage: <satellite host:port> <command> [args]
      |  ping | info | status | running | restart | force-restart
      |  upload <taskId> <local file> <path> [--bad-checksum]
      |  run <taskId> [--missing-step] [--missing-artifact] [--skip-upload] <step>... ('/' starts the next block)
      |  start|stop|abort <taskId> <block> | state <taskId> | event <taskId> <state> | cleanup <taskId>
      |  plugins <taskId> <jar>...
      |a step is log:<text>, file:<local file>, sleep:<ms> or fail:<text>""".stripMargin

  /**
   * The task's blocks, in order, written with Java object streams as the master registers them.
   */
  def exchange(taskId: String, blocks: Seq[Seq[StandInStep]], artifactTypes: Seq[String], stepTypes: Seq[String],
               fileIds: Set[String]): TaskSpecificationExchange = {
    val bytes = new ByteArrayOutputStream()
    val out = new ObjectOutputStream(bytes)
    out.writeObject(TaskSpecification(taskId, blocks.zipWithIndex.map { case (steps, i) => BlockPath(List(i)) -> steps }))
    out.close()
    TaskSpecificationExchange(taskId, bytes.toByteArray, artifactTypes, stepTypes)(fileIds)
  }

  def main(args: Array[String]): Unit = {
    if (args.length < 2) {
      System.err.println(usage)
      sys.exit(2)
    }
    val config = ConfigFactory.parseResources("master.conf").withFallback(ConfigFactory.load()).resolve()
    val system = ActorSystem(TaskerPaths.systemName, config)
    val code = try new MasterStandIn(system, args(0), config).run(args(1), args.drop(2).toList) catch {
      case e: Exception =>
        println(s"Failed: $e")
        1
    }
    Await.ready(system.terminate(), 10.seconds)
    sys.exit(code)
  }
}

class MasterStandIn(system: ActorSystem, satellite: String, config: Config) {
  private val Array(host, port) = satellite.split(":")
  private val address = Address("pekko", TaskerPaths.systemName, host, port.toInt)
  private val patience = config.getDuration("master.timeout").toMillis.millis
  private val pollInterval = config.getDuration("master.poll-interval").toMillis.millis
  implicit private val timeout: Timeout = Timeout(patience)

  private def actor(path: ActorPath) = system.actorSelection(path.toStringWithAddress(address))

  private val tasks = actor(TaskerPaths.tasks)

  private def request(target: ActorSelection, message: Any): Any = Await.result(target ? message, patience)

  private def print(reply: Any): Int = {
    println(reply)
    0
  }

  def run(command: String, args: List[String]): Int = (command, args) match {
    case ("ping", Nil) => print(request(actor(Paths.ping), Ping))
    case ("info", Nil) => print(request(actor(Paths.info), GetSatelliteInfo))
    case ("status", Nil) => print(request(actor(Paths.satelliteControl), GetSatelliteStatus))
    case ("running", Nil) => print(request(tasks, GetRunningTasks))
    case ("restart", Nil) => send(actor(Paths.satelliteControl), RestartSatellite)
    case ("force-restart", Nil) => send(actor(Paths.satelliteControl), ForceRestartSatellite)
    case ("upload", taskId :: file :: path :: options) =>
      listen(taskId)
      upload(taskId, new File(file), path, options.contains("--bad-checksum"))
    case ("run", taskId :: rest) => register(taskId, rest)
    case ("start", taskId :: block :: Nil) =>
      println(request(tasks, StartBlock(taskId, BlockPath(block))))
      waitUntilPassive(taskId)
    case ("stop", taskId :: block :: Nil) => print(request(tasks, StopBlock(taskId, BlockPath(block))))
    case ("abort", taskId :: block :: Nil) => print(request(tasks, AbortBlock(taskId, BlockPath(block))))
    case ("state", taskId :: Nil) => print(request(tasks, GetBlockState(taskId)))
    case ("event", taskId :: state :: Nil) => send(tasks, RemoteTaskStateEvent(taskId, state))
    case ("cleanup", taskId :: Nil) => print(request(tasks, CleanUpTask(taskId)))
    case ("plugins", taskId :: jars) if jars.nonEmpty =>
      listen(taskId)
      val uploaded = jars.map(jar => upload(taskId, new File(jar), s"plugins/${new File(jar).getName}", badChecksum = false))
      if (uploaded.exists(_ != 0)) 1
      else print(request(actor(PluginManagementActor.name), SyncPlugins(taskId)))
    case _ =>
      println(MasterStandIn.usage)
      2
  }

  private def actor(name: String): ActorSelection = system.actorSelection(RootActorPath(address) / "user" / name)

  /**
   * For messages the satellite does not answer: sent, then given time to leave.
   */
  private def send(target: ActorSelection, message: Any): Int = {
    target ! message
    Thread.sleep(1000)
    print(s"Sent $message")
  }

  private def register(taskId: String, args: List[String]): Int = {
    val (options, stepArgs) = args.partition(_.startsWith("--"))
    val blocks = stepArgs.foldRight(List(List.empty[String])) {
      case ("/", acc) => Nil :: acc
      case (step, head :: tail) => (step :: head) :: tail
    }.map(_.map(StandInStep.parse))
    val steps = blocks.flatten
    val files = steps.filter(_.action == "file")
    val stepTypes = steps.map(_.getClass.getName).distinct ++ (if (options.contains("--missing-step")) Seq("com.torrotro.master.MissingStep") else Nil)
    val artifactTypes = files.map(_ => classOf[File].getName).distinct ++ (if (options.contains("--missing-artifact")) Seq("com.torrotro.master.MissingArtifact") else Nil)

    listen(taskId)
    if (!options.contains("--skip-upload")) {
      val uploads = files.map(step => upload(taskId, new File(step.argument), step.file.getPath, badChecksum = false))
      if (uploads.exists(_ != 0)) return 1
    }
    val reply = request(tasks, MasterStandIn.exchange(taskId, blocks, artifactTypes, stepTypes, files.map(_.file.getPath).toSet))
    println(reply)
    if (reply != Registered) return 1
    println(request(tasks, StartBlock(taskId, BlockPath("0"))))
    waitUntilPassive(taskId)
  }

  private def waitUntilPassive(taskId: String): Int = {
    val deadline = (patience * 20).fromNow
    var state = request(tasks, GetBlockState(taskId)).asInstanceOf[CurrentBlockState]
    while (!BlocksUtils(state.blocks).hasAllBlocksPassive && deadline.hasTimeLeft()) {
      Thread.sleep(pollInterval.toMillis)
      state = request(tasks, GetBlockState(taskId)).asInstanceOf[CurrentBlockState]
    }
    // The last step log lines may still be on their way.
    Thread.sleep(1000)
    state.blocks.foreach(println)
    if (state.blocks.exists(_.state == BlockExecutionState.FAILED)) 1 else 0
  }

  /**
   * The task's log actor, which the satellite's task actor resolves when it is created: made once per task and process.
   */
  private def listen(taskId: String): Unit =
    try system.actorOf(Props(new StepLogActor), TaskerPaths.log(taskId).name)
    catch { case _: InvalidActorNameException => }

  private def upload(taskId: String, file: File, path: String, badChecksum: Boolean): Int = {
    val result = Promise[Int]()
    system.actorOf(Props(new Uploader(UploadFileForTask(taskId, path, path, file.length()), file, badChecksum, result)))
    Await.result(result.future, patience * 10)
  }

  /**
   * Prints each step log line the satellite streams for the task, acknowledging each message.
   */
  private class StepLogActor extends Actor {
    def receive: Receive = {
      case StepLogMessage(_, stepPath, _, _, line) =>
        println(s"[$stepPath] $line")
        sender() ! StepLogAck
      case _: StepLogStart => sender() ! StepLogAck
      case _ =>
    }
  }

  /**
   * Asks for the upload, streams the file to the satellite's streaming server as InitConnection
   * tells, and reports the outcome.
   */
  private class Uploader(upload: UploadFileForTask, file: File, badChecksum: Boolean, result: Promise[Int]) extends Actor {
    import context.dispatcher

    override def preStart(): Unit = tasks ! upload

    def receive: Receive = {
      case InitConnection(streamingPort, chunkSize, compression, ssl) =>
        val receiver = sender()
        val source = FileIO.fromPath(file.toPath, chunkSize)
        val compressed = if (compression) source.via(Compression.deflate) else source
        val connection = SslStreamingSupport.wrapWithSsl(SslConfig(ssl, CommonSettings(context.system).security).asClient,
          Tcp(context.system).outgoingConnection(host, streamingPort), context.system)
        // The file has been read out when its source completes; the satellite keeps the connection open.
        val (sent, connected) = compressed.viaMat(connection)(Keep.both).to(Sink.ignore).run()(Materializer(context.system))
        connected.foreach(c => receiver ! Connected(c.localAddress))
        connected.failed.foreach(e => receiver ! CannotConnect(e.toString))
        sent.foreach(_ => receiver ! FileUploaded(if (badChecksum) "0" * 64 else checksum, file.length()))
      case Ready => println(s"Ready: ${upload.path}")
      case Done =>
        println(s"Done: ${upload.path}")
        finish(0)
      case Error(message) =>
        println(s"Error: $message")
        finish(1)
      case other =>
        println(other)
        finish(1)
    }

    private def checksum: String = DigesterStage.hex(MessageDigest.getInstance(DigesterStage.algorithm).digest(Files.readAllBytes(file.toPath)))

    private def finish(code: Int): Unit = {
      result.trySuccess(code)
      context.stop(self)
    }
  }
}
