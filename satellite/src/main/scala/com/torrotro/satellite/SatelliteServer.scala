/*
 * Starts two Pekko actor systems: an engine system for recovery and engine supervision, which
 * lives as long as the process, and a communication system for the ping, info, plugin, streaming,
 * task, control and reconnect actors, which can be replaced. The engine system must be built
 * first, because the communication system's task supervisor is given the engine supervisor. The
 * communication system is kept in a var so that restartCommunicationActorSystem can terminate and
 * rebuild it with a carried-over connection state. A JVM shutdown hook terminates the engine
 * system.
 */
package com.torrotro.satellite

import java.io.File
import java.nio.file.{ Paths => JPaths }

import ai.digital.deploy.task.serdes.TaskPekkoSerializer
import org.apache.pekko.actor.{ActorSystem, ExtendedActorSystem, Props}
import org.apache.pekko.pattern.ask
import org.apache.pekko.util.Timeout
import org.slf4j.Logger
import com.torrotro.deployit.engine.tasker.RecoverySupervisorActor
import com.torrotro.deployit.engine.tasker.TaskRecoveryListener
import com.torrotro.deployit.engine.tasker.satellite
import com.torrotro.deployit.repository.WorkDir
import com.torrotro.satellite.SatelliteReconnectActor.ConnectionState
import com.torrotro.satellite.StreamingServer.{CheckStreamingServerConnection, StreamingServerConnected}
import com.torrotro.satellite.engine.{EngineSupervisor, SatelliteSystem}
import com.torrotro.satellite.protocol.{Paths => SatellitePaths}
import com.torrotro.xlplatform.pekko.Pekko

import scala.concurrent.Future

class SatelliteServer(val logger: Logger,
                      val satelliteConfig: SatelliteConfig) {
  val engineSystem: ActorSystem = engineActorSystem()
  val recoveryDir: File = JPaths.get(satelliteConfig.recoveryDir).toFile
  /**
   * Created before the recovery listener and the engine supervisor, because both of them are given
   * this reference.
   */
  val recoverySupervisor = engineSystem.actorOf(RecoverySupervisorActor.props(recoveryDir), RecoverySupervisorActor.name)
  engineSystem.actorOf(TaskRecoveryListener.props(recoverySupervisor), TaskRecoveryListener.name)
  val engineSupervisor = engineSystem.actorOf(EngineSupervisor.props(recoverySupervisor), EngineSupervisor.name)

  /**
   * Must stay below engineSupervisor: Scala initializes fields in order, so moving this line up
   * would pass a null engine supervisor to TaskSupervisor.props.
   */
  var communicationSystem: ActorSystem = communicationActorSystem(SatelliteReconnectActor.emptyConnectionState)

  private def engineActorSystem(): ActorSystem = {
    val system = ActorSystem(satellite.Paths.systemName + "-tasks", satelliteConfig.tasksSystem)

    logger.info(s"Starting $system")
    // On JVM exit the hook thread terminates this engine system, and the termination callback then
    // logs the shutdown.
    Runtime.getRuntime.addShutdownHook(terminatorThread(system))
    system.registerOnTermination(logger.info(s"XL Satellite has shutdown"))

    system
  }

  private def terminatorThread(system: ActorSystem): Thread = {
    val t = new Thread(() => {
      logger.info(s"XL Satellite is shutting down")
      Pekko.terminate(system)
    }, "actorsystem-terminator")
    t.setUncaughtExceptionHandler((_, cause) => logger.error("Encountered exception while shutting down XL Satellite", cause))
    t.setDaemon(false)
    // The hook thread gets the constructing thread's context class loader, so classes loaded
    // during termination resolve through the same loader.
    t.setContextClassLoader(Thread.currentThread.getContextClassLoader)
    t
  }

  private def communicationActorSystem(connectionState: ConnectionState): ActorSystem = {
    val system = SatelliteSystem.newActorSystem(satelliteConfig.communicationSystem)
    TaskPekkoSerializer.taskPekkoSerializer(system, classOf[WorkDir]).initExternalWorker(TaskPekkoSerializer.Conf(new File(satelliteConfig.workdir)))

    system.actorOf(Props[PingActor], SatellitePaths.ping.name)
    system.actorOf(Props[SatelliteInfoActor], SatellitePaths.info.name)

    system.actorOf(PluginManagementActor.props, PluginManagementActor.name)

    // Only the exact string "blocking" selects the blocking resolver, and any other value falls
    // back to the port-based one.
    val streamingServer = system.actorOf(satelliteConfig.streamingConnectionResolver match {
      case "blocking" => StreamingServer.propsForBlocking()
      case _ => StreamingServer.propsForPort()
    }, StreamingServer.name)
    logger.debug("StreamingServer: " + streamingServer)
    val taskSupervisor = system.actorOf(TaskSupervisor.props(streamingServer, system.asInstanceOf[ExtendedActorSystem], engineSupervisor), TaskSupervisor.name)
    system.actorOf(SatelliteControlActor.props(taskSupervisor), SatelliteControlActor.name)
    // The reconnect actor gets this server so that it can call restartCommunicationActorSystem
    // with its own connection state.
    system.actorOf(SatelliteReconnectActor.props(this, connectionState), SatelliteReconnectActor.name)
    system
  }

  /**
   * Looks up the streaming server by path in whichever communication system is current; the future
   * fails if the ask times out or if the reply isn't StreamingServerConnected.
   */
  def waitForStreamingServer()(implicit timeout: Timeout): Future[StreamingServerConnected] = {
    (communicationSystem.actorSelection(communicationSystem / StreamingServer.name) ? CheckStreamingServerConnection).mapTo[StreamingServerConnected]
  }

  def restartCommunicationActorSystem(connectionState: ConnectionState): Unit = {
    implicit val ec = communicationSystem.dispatcher
    // The rebuild runs whether termination succeeds or fails; until it does, the field still
    // refers to the terminating system.
    communicationSystem.terminate().andThen {
      case _ =>
        logger.info("Restarting communication system")
        communicationSystem = communicationActorSystem(connectionState)
    }
  }
}
