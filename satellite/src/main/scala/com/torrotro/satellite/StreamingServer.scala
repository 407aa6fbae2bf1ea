/*
 * Binds a TCP streaming port and passes accepted connections to child file-receiver actors created
 * for upload tasks. The bind runs as a Pekko stream, and its connections, its bound address or its
 * failure all come back to the actor as messages. Until the address arrives, every message is
 * stashed. A bind failure makes every stashed and later message get the cause as a failure reply.
 * The blocking server keeps at most one receiver waiting for a connection and stashes further
 * uploads until that receiver gets one or stops, while the port server starts a receiver for each
 * task at once.
 */
package com.torrotro.satellite

import java.net.InetSocketAddress

import com.torrotro.satellite.protocol.UploadFileForTask
import com.torrotro.satellite.streaming.ChannelFactory
import com.torrotro.satellite.utils.AssociatedEventActorDecorator
import com.torrotro.xlplatform.settings.CommonSettings
import org.apache.pekko.actor.{ Actor, ActorLogging, ActorRef, Props, Stash, Status }
import org.apache.pekko.stream.{ Materializer, SystemMaterializer }
import org.apache.pekko.stream.scaladsl.{ Sink, Tcp }
import scala.concurrent.ExecutionContext.Implicits.global

import com.torrotro.satellite.FileReceiver.{ propsForPort, propsForSimple }
import com.torrotro.satellite.StreamingServer.{ CheckStreamingServerConnection, FileReceiverStopped, ServerBound, StreamingServerConnected }

abstract class AbstractStreamingServer(fileWriter: ChannelFactory) extends Actor with ActorLogging with Stash with AssociatedEventActorDecorator {

  implicit val materializer: Materializer = SystemMaterializer(context.system).materializer

  override def preStart(): Unit = {
    super.preStart()
    val streamingConfig = SatelliteConfig(context.system)
    val commonSettings = CommonSettings(context.system)
    val securitySettings = commonSettings.security
    val serverSettings = commonSettings.server
    val streamingPort = streamingConfig.streamingPort
    log.info(s"Compression: ${if (streamingConfig.compression) "on" else "off"}")
    log.info(s"Encryption: ${if (securitySettings.enabled) "on" else "off"}")
    log.info(
      "Throttle: " + (
        if (streamingConfig.throttle) s"${streamingConfig.throttleSpeed} KB/s per connection"
        else "off"
      )
    )

    // Incoming connections and the bound address, or the bind's failure, are all delivered to
    // this actor as messages
    val connections = Tcp(context.system).bind(serverSettings.hostname, streamingPort)
    connections
      .to(
        Sink.foreach { connection =>
          self ! connection
        }
      )
      .run()
      .map { binding =>
        self ! binding.localAddress
      }
      .recover { case cause => self ! Status.Failure(cause) }
  }

  /**
   * bindFailed is tried first so that a bind failure is handled rather than swallowed by the
   * stash-everything case in waitingToBeBound.
   */
  def receive: Receive = bindFailed orElse waitingToBeBound

  /**
   * A server that could not bind answers what it stashed, and every later request, with the cause.
   */
  def bindFailed: Receive = {
    case Status.Failure(cause) =>
      // The new behaviour answers any message at all, and unstashAll replays the requests stashed
      // before the failure so they get the same failure reply.
      context.become { case _ => sender() ! Status.Failure(cause) }
      unstashAll()
  }

  def waitingToBeBound: Receive

  def checkConnection: Receive = {
    case CheckStreamingServerConnection => sender() ! StreamingServerConnected()
  }
}

class BlockingStreamingServer(fileWriter: ChannelFactory) extends AbstractStreamingServer(fileWriter) {

  /**
   * The child created for the most recent upload that has not yet been given a connection; None
   * lets the next upload start.
   */
  var receiver: Option[ActorRef] = None

  override def waitingToBeBound: Receive = {
    case address: InetSocketAddress =>
      context.system.eventStream.publish(ServerBound(address))
      log.info(s"Streaming server bound to $address")
      // The behaviour set here no longer includes bindFailed, and only this server also listens
      // for receivers stopping.
      context.become(
        manageUploadRequests(address) orElse acceptingClients(address) orElse checkConnection orElse fileReceiverStopped
      )
      unstashAll()
    // Everything else waits until the server is bound
    case _ => stash()
  }

  def manageUploadRequests(localAddress: InetSocketAddress): Receive = {
    case task: UploadFileForTask =>
      val id = task.id
      val fileName = task.fileName
      // Only one upload at a time; further requests wait until the current receiver is done
      if (receiver.isEmpty) {
        log.info(s"[$id $fileName] New upload task for '$fileName'")
        val fileReceiverProps = propsForSimple(task, sender(), fileWriter, localAddress)
        // The child is named after the task id, so Pekko's actorOf throws if a child with that id
        // is still alive.
        val actorRef = context.actorOf(fileReceiverProps, id)
        receiver = Some(actorRef)
        // Watching the child delivers FileReceiverStopped when it terminates, which frees the slot
        // if the receiver stops before any connection arrives.
        context.watchWith(actorRef, FileReceiverStopped(actorRef))
      } else {
        log.info(s"[$id $fileName] Stashed for '$fileName'")
        stash()
      }
  }

  def acceptingClients(serverAddress: InetSocketAddress): Receive = {
    case connection: Tcp.IncomingConnection =>
      log.info(s"Connected ${connection.remoteAddress} -> $serverAddress")
      // A connection that arrives while no receiver is waiting is logged but given to no one.
      receiver.foreach(_ ! connection)
      receiver = None
      // The slot is freed as soon as the connection is handed over, even if that receiver keeps
      // running, and the replayed uploads let the next task create its receiver.
      unstashAll()
  }

  def fileReceiverStopped: Receive = {
    case FileReceiverStopped(actorRef) =>
      // The slot may already be empty or hold a newer receiver once a connection has been handed
      // over, so a stop only clears it when it comes from the receiver still waiting.
      if (receiver.contains(actorRef)) {
        log.info(s"Stopped actor $actorRef - accepting next connection")
        receiver = None
        unstashAll()
      }
  }
}

class PortStreamingServer(fileWriter: ChannelFactory) extends AbstractStreamingServer(fileWriter) {

  var receivers: Set[ActorRef] = Set.empty

  override def waitingToBeBound: Receive = {
    case address: InetSocketAddress =>
      context.system.eventStream.publish(ServerBound(address))
      log.info(s"Streaming server bound to $address")
      context.become(manageUploadRequests(address) orElse acceptingClients(address) orElse checkConnection)
      unstashAll()
    // Everything else waits until the server is bound
    case _ => stash()
  }

  def manageUploadRequests(localAddress: InetSocketAddress): Receive = {
    case task: UploadFileForTask =>
      val id = task.id
      val fileName = task.fileName
      log.info(s"[$id $fileName]: New upload task for '$fileName'")
      val fileReceiverProps = propsForPort(task, sender(), fileWriter, localAddress)
      // There is no slot here: each task gets its own child at once, and the child is named after
      // the task id.
      context.actorOf(fileReceiverProps, id)
  }

  def acceptingClients(serverAddress: InetSocketAddress): Receive = {
    case connection: Tcp.IncomingConnection =>
      log.info(s"Connected ${connection.remoteAddress} -> $serverAddress")
      // Every child gets each connection, including children that were already sent an earlier
      // one.
      context.children.foreach { actorRef =>
        actorRef ! connection
      }
  }
}

object StreamingServer {

  /**
   * Both factories default to the NIO channel factory for writing received data.
   */
  def propsForBlocking(channelFactory: ChannelFactory = ChannelFactory.Nio) = Props(new BlockingStreamingServer(channelFactory))
  def propsForPort(channelFactory: ChannelFactory = ChannelFactory.Nio) = Props(new PortStreamingServer(channelFactory))
  def name = "streaming"

  case class ServerBound(localAddress: InetSocketAddress)

  case class CheckStreamingServerConnection()

  case class StreamingServerConnected()

  case class FileReceiverStopped(actorRef: ActorRef)
}
