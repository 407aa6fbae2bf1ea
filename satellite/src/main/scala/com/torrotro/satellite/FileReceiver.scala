/*
 * Actors that receive one uploaded file over an incoming TCP connection, write it under the
 * configured work directory and check it against the length and checksum the sender reports. On
 * start, the receiver tells the requester its port, chunk size and compression and SSL flags. It
 * then waits until it holds both a Tcp.IncomingConnection and a Connected message naming the peer;
 * the two subclasses differ only in how they pair those two. receiveFile runs the download stream,
 * and the actor replies Done or Error once both the sender's FileUploaded and the stream's own
 * FileDownloaded have arrived, then stops.
 */
package com.torrotro.satellite

import java.net.InetSocketAddress
import java.nio.file.{Files, Paths}

import com.torrotro.satellite.protocol.UploadReply.{Port, _}
import com.torrotro.satellite.protocol.{CannotConnect, Connected, FileUploaded, UploadFileForTask, UploadReply}
import com.torrotro.satellite.streaming.DownloadStages.{Throttling, WriteToFile}
import com.torrotro.satellite.streaming.SslStreamingSupport.SslConfig
import com.torrotro.satellite.streaming._
import com.torrotro.satellite.streaming.Compression
import org.apache.pekko.actor.ReceiveTimeout
import org.apache.pekko.stream._
import org.apache.pekko.stream.scaladsl.GraphDSL.Implicits._
import org.apache.pekko.stream.scaladsl._
import org.apache.pekko.util.ByteString
import com.torrotro.xlplatform.settings.CommonSettings
import org.apache.pekko.actor.Stash
import org.apache.pekko.actor.Actor
import org.apache.pekko.event.Logging
import org.apache.pekko.Done
import org.apache.pekko.actor.ActorRef
import org.apache.pekko.actor.Props

import scala.concurrent.duration.FiniteDuration
import scala.concurrent.{ Future, Promise }

/**
 * Shared lifecycle for a single transfer: init message, connection pairing (left to subclasses),
 * streaming, then verification. Each instance handles exactly one file and stops itself when
 * finished.
 */
abstract class AbstractFileReceiver(uploadFileForTask: UploadFileForTask, requester: ActorRef, writer: ChannelFactory, localAddress: InetSocketAddress) extends Actor with Stash {

  import FileReceiver._

  import context._

  protected val log = Logging(system, classOf[AbstractFileReceiver])
  private val securitySettings = CommonSettings(system).security

  implicit private val defaultMaterializer = SystemMaterializer(system).materializer

  private val config = SatelliteConfig(system)

  private val workdir = config.workdir
  private val compressionEnabled = config.compression
  /**
   * None when throttling is disabled; runSource also uses this value to choose the stream's buffer
   * size.
   */
  private val throttleSpeed = if (config.throttle) Option(config.throttleSpeed) else None
  private val sslEnabled = securitySettings.enabled

  private val chunkSize = config.chunkSize
  protected val connectionIdleTimeout: FiniteDuration = config.uploadIdleTimeout

  override def preStart(): Unit = {
    super.preStart()
    // The local port is included so the requester can tell the sending side where to connect.
    val initConnection = InitConnection(localAddress.getPort, chunkSize, compressionEnabled, sslEnabled)
    log.info(s"[${uploadFileForTask.id} ${uploadFileForTask.fileName} ${context.self.path}] Sending connection init $initConnection")
    requester ! initConnection
    // Creates the work directory before any stream tries to write into it; an existing directory
    // is left as it is.
    Files.createDirectories(Paths.get(workdir))
    // If no message arrives within this interval, ReceiveTimeout is delivered;
    // waitingForConnection turns it into an Error reply and stops the actor.
    setReceiveTimeout(connectionIdleTimeout)
  }

  def receive = waitingForConnection()

  /**
   * Implementations stash unrelated messages and must call receiveFile once the incoming
   * connection and the peer's Connected message have been matched.
   */
  def waitingForConnection(xldAddress: Option[InetSocketAddress] = None): Receive

  /**
   * Starts the download stream and switches the actor to waitingCompletion. The result is detected
   * through messages, not through the stream's Future.
   */
  def receiveFile(connection: Tcp.IncomingConnection) = {
    log.info(s"Beginning transfer: '${uploadFileForTask.id}' to ${uploadFileForTask.filePath(workdir)}")
    requester ! UploadReply.Ready

    val streamingConfig = StreamConfig(compressionEnabled, throttleSpeed = throttleSpeed, tickDuration = config.tickDuration)

    // Any failure in the pipeline is logged and reported to the requester as an Error, and the
    // actor is stopped. This is the only route by which a stream failure reaches the requester.
    val receiveFileFlow = Flow.fromGraph(GraphDSL.create(ErrorStage.flow[ByteString](cause => {
      log.error(cause, "Error while downloading a file")
      requester ! Error(s"Unexpected error: $cause")
      stop(self)
    })) { implicit builder =>
      errorStage =>
        val inbound = builder.add(Flow[ByteString])
        // Throttling is applied to the raw wire bytes before decompression, and the file is
        // written before the digest is taken. DigesterStage sends the checksum and size as
        // FileDownloaded to this actor.
        inbound ~>
          Throttling.flow(streamingConfig) ~>
          Compression.decompress(streamingConfig) ~>
          WriteToFile.flow(uploadFileForTask.id, uploadFileForTask.filePath(workdir), writer) ~>
          DigesterStage.flow(digest => self ! FileDownloaded(digest.checksum, digest.size)) ~> errorStage

        FlowShape(inbound.in, errorStage.out)
    })

    // Source.maybe's promise is never completed, so nothing is ever sent back to the peer while
    // the outgoing side stays open. Only the bytes read from the connection, after any SSL
    // unwrapping, flow into receiveFileFlow.
    val sourceByteString = Source.maybe[ByteString]
      .via(SslStreamingSupport.wrapWithSsl(SslConfig(sslEnabled, securitySettings).asServer.ignoreBoth(), connection.flow, system))
      .via(receiveFileFlow)

    runSource(sourceByteString)

    // Messages stashed before the connection was paired, such as an early FileUploaded, are
    // replayed into waitingCompletion, because become runs before the mailbox processes them.
    unstashAll()
    become(waitingCompletion())
  }

  /**
   * With throttling on, the input buffer is limited to 1–2 elements so backpressure reaches the
   * throttle quickly instead of being absorbed by the default buffer.
   */
  private def runSource(sourceByteString: Source[ByteString, Promise[Option[ByteString]]]): Future[Done] = {
    throttleSpeed match {
      case Some(_) =>
        sourceByteString
          .withAttributes(Attributes(Attributes.InputBuffer(1, 2)))
          .runWith(Sink.ignore)
      case None =>
        sourceByteString
          .runWith(Sink.ignore)
    }
  }

  /**
   * Keeps whichever of the two reports arrives first and compares once the second one arrives. For
   * example, FileUploaded(…, 100) is stored in expect, and a later FileDownloaded(…, 100) triggers
   * checkStreamCompletion.
   */
  def waitingCompletion(expect: Option[FileUploaded] = None, computed: Option[FileDownloaded] = None): Receive = {
    case uploaded: FileUploaded =>
      log.info(s"${uploadFileForTask.id}: uploaded '${uploaded.fileLength}' bytes. Checksum: '${uploaded.checksum}'")
      computed match {
        case Some(fileDownloaded) =>
          checkStreamCompletion(uploaded, fileDownloaded)
        case None =>
          become(waitingCompletion(expect = Some(uploaded), None))
      }
    case downloaded: FileDownloaded =>
      log.info(s"${uploadFileForTask.id}: downloaded '${downloaded.fileLength}' bytes. Checksum: '${downloaded.checksum}'")
      expect match {
        case Some(fileUploaded) =>
          checkStreamCompletion(fileUploaded, downloaded)
        case None =>
          become(waitingCompletion(expect = None, Some(downloaded)))
      }
  }

  /**
   * Length is checked before checksum, so when both differ only the length mismatch is reported.
   * The actor stops in every outcome.
   */
  def checkStreamCompletion(expected: FileUploaded, computed: FileDownloaded): Unit = {
    if (computed.fileLength == expected.fileLength && computed.checksum == expected.checksum) {
      requester ! UploadReply.Done
      log.info(s"${uploadFileForTask.id}: uploaded successful")
    } else if (computed.fileLength != expected.fileLength) {
      log.warning(s"Upload failed. Bad file length (expected :'${expected.fileLength}', actual: '${computed.fileLength}')")
      requester ! Error(s"Expected file length: '${expected.fileLength}', actual: '${computed.fileLength}'")
    } else {
      log.warning(s"Upload failed. Bad checksum (expected :'${expected.checksum}', actual: '${computed.checksum}')")
      requester ! Error(s"Expected checksum: '${expected.checksum}', actual: '${computed.checksum}'")
    }
    stop(self)
  }
}

class SimpleFileReceiver(uploadFileForTask: UploadFileForTask, requester: ActorRef, writer: ChannelFactory, localAddress: InetSocketAddress) extends AbstractFileReceiver(uploadFileForTask, requester, writer, localAddress) {

  import context._

  /**
   * Holds a single connection; a later IncomingConnection replaces the earlier one without
   * checking the remote address.
   */
  private var tcpConnection: Option[Tcp.IncomingConnection] = None

  /**
   * Whichever of IncomingConnection and Connected arrives second starts the transfer. Connected's
   * address is only remembered and logged, never compared with the connection's address.
   */
  override def waitingForConnection(xldAddress: Option[InetSocketAddress] = None): Receive = {
    case conn: Tcp.IncomingConnection =>
      tcpConnection = Option(conn)
      log.info(s"[${uploadFileForTask.id} ${uploadFileForTask.fileName}] incoming connection from ${conn.remoteAddress} and on remote $xldAddress")
      xldAddress match {
        case Some(_) =>
          receiveFile(conn)
        case _ =>
      }
    case Connected(address) =>
      log.info(s"[${uploadFileForTask.id} ${uploadFileForTask.fileName}] connected from $address and connections $address")
      tcpConnection match {
        case Some(connection) =>
          receiveFile(connection)
        case _ =>
          become(waitingForConnection(xldAddress = Some(address)))
      }
    case CannotConnect(reason) =>
      log.warning(s"XL Deploy cannot stream to here for connection: $reason")
      stop(self)
    case ReceiveTimeout =>
      log.warning(s"${uploadFileForTask.id}: Connection idle timeout ($connectionIdleTimeout)")
      requester ! Error(s"${uploadFileForTask.id}: Connection idle timeout ($connectionIdleTimeout)")
      stop(self)
    case _ =>
      stash()
  }
}

class PortFileReceiver(uploadFileForTask: UploadFileForTask, requester: ActorRef, writer: ChannelFactory, localAddress: InetSocketAddress) extends AbstractFileReceiver(uploadFileForTask, requester, writer, localAddress) {

  import context._

  /**
   * Connections are keyed by remote port so that Connected's address can select the right one. For
   * example, with connections from 5001 and 5002, Connected(host:5002) streams from the second.
   */
  private var connections = Map.empty[Port, Tcp.IncomingConnection]

  override def waitingForConnection(xldAddress: Option[InetSocketAddress] = None): Receive = {
    case conn: Tcp.IncomingConnection =>
      // A second connection from the same remote port overwrites the first.
      connections += conn.remoteAddress.getPort -> conn
      log.info(s"incoming connection from ${conn.remoteAddress}")
      xldAddress match {
        case Some(address) =>
          // Connected arrived earlier; the transfer starts only if this new connection's port
          // matches the expected address.
          connections.get(address.getPort) match {
            case Some(conn) =>
              receiveFile(conn)
            case _ =>
          }
        case _ =>
      }
    case Connected(address) =>
      connections.get(address.getPort) match {
        case Some(conn) =>
          receiveFile(conn)
        case _ =>
          become(waitingForConnection(xldAddress = Some(address)))
      }
    case CannotConnect(reason) =>
      log.warning(s"XL Deploy cannot stream to here: $reason")
      stop(self)
    case ReceiveTimeout =>
      log.warning(s"${uploadFileForTask.id}: Connection idle timeout ($connectionIdleTimeout)")
      requester ! Error(s"${uploadFileForTask.id}: Connection idle timeout ($connectionIdleTimeout)")
      stop(self)
    case _ =>
      stash()
  }
}

object FileReceiver {

  /**
   * Props for the receiver that pairs the most recent connection with Connected regardless of
   * port.
   */
  def propsForSimple(uploadFileForTask: UploadFileForTask, requester: ActorRef, writer: ChannelFactory, localAddress: InetSocketAddress) =
    Props(new SimpleFileReceiver(uploadFileForTask, requester, writer, localAddress))

  /**
   * Props for the receiver that matches connections to Connected by remote port.
   */
  def propsForPort(uploadFileForTask: UploadFileForTask, requester: ActorRef, writer: ChannelFactory, localAddress: InetSocketAddress) =
    Props(new PortFileReceiver(uploadFileForTask, requester, writer, localAddress))

  /**
   * Sent to the receiver by DigesterStage; the checksum and length are compared with the sender's
   * FileUploaded.
   */
  case class FileDownloaded(checksum: String, fileLength: Long)

}
