package com.torrotro.master

import java.io.File
import java.nio.file.{Files, Path}

import com.torrotro.deployit.engine.tasker.messages.TaskSpecificationExchange
import com.torrotro.deployit.engine.tasker.satellite.{Paths => TaskerPaths}
import com.torrotro.satellite.engine.BlockExecutionEngine.{CurrentBlockState, GetBlockState}
import com.torrotro.satellite.{SatelliteConfig, SatelliteServer}
import com.typesafe.config.{Config, ConfigFactory}
import org.apache.pekko.actor.{ActorPath, ActorSelection, ActorSystem, ExtendedActorSystem, RootActorPath}
import org.apache.pekko.pattern.ask
import org.apache.pekko.util.Timeout
import org.slf4j.LoggerFactory

import scala.concurrent.Await
import scala.concurrent.duration._

/**
 * A SatelliteServer on its own directories and free ports, and a master system to drive it.
 */
class SatelliteFixture(settings: String = "", masterSettings: String = "", val home: Path = Files.createTempDirectory("satellite")) {
  implicit val timeout: Timeout = Timeout(20.seconds)

  val config: Config = ConfigFactory.parseString(
    s"""xl.satellite.directory.work = "$home/work"
       |xl.satellite.directory.recovery = "$home/recovery"
       |xl.satellite.streaming.port = 0
       |pekko.remote.artery.canonical.port = 0
       |$settings""".stripMargin).withFallback(ConfigFactory.load()).resolve()
  val server = new SatelliteServer(LoggerFactory.getLogger("satellite"), new SatelliteConfig(config))
  Await.result(server.waitForStreamingServer(), timeout.duration)

  val master: ActorSystem = ActorSystem(TaskerPaths.systemName,
    ConfigFactory.parseString(masterSettings).withFallback(ConfigFactory.parseResources("master.conf")).withFallback(ConfigFactory.load()).resolve())

  def address = server.communicationSystem.asInstanceOf[ExtendedActorSystem].provider.getDefaultAddress

  def standIn = new MasterStandIn(master, s"${address.host.get}:${address.port.get}", master.settings.config)

  def actor(path: ActorPath): ActorSelection = master.actorSelection(path.toStringWithAddress(address))

  def request(path: ActorPath, message: Any): Any = Await.result(actor(path) ? message, timeout.duration)

  def request(name: String, message: Any): Any = request(RootActorPath(address) / "user" / name, message)

  def workDir(taskId: String): Path = home.resolve("work").resolve(taskId)

  def exchange(taskId: String, blocks: Seq[Seq[StandInStep]], fileIds: Set[String] = Set.empty): TaskSpecificationExchange =
    MasterStandIn.exchange(taskId, blocks, Nil, Seq(classOf[StandInStep].getName), fileIds)

  def state(taskId: String): String =
    request(TaskerPaths.tasks, GetBlockState(taskId)).asInstanceOf[CurrentBlockState].blocks.map(_.state).mkString(",")

  def awaitState(taskId: String, expected: String): Unit = {
    val deadline = 20.seconds.fromNow
    while (state(taskId) != expected && deadline.hasTimeLeft()) Thread.sleep(100)
    assert(state(taskId) == expected, s"${state(taskId)} is not $expected")
  }

  def close(): Unit = {
    Await.ready(master.terminate(), timeout.duration)
    Await.ready(server.communicationSystem.terminate(), timeout.duration)
    Await.ready(server.engineSystem.terminate(), timeout.duration)
  }
}

object SatelliteFixture {
  def step(text: String): StandInStep = StandInStep.parse(text)

  def file(dir: Path, name: String, content: String): File = Files.writeString(dir.resolve(name), content).toFile
}
