/*
 * Defines the satellite's messages: uploading a task's files and the replies that set up the
 * streaming connection, info and status queries with their replies, plugin sync and restart
 * requests. It also defines the local actor paths of the satellite's ping, info and control
 * actors.
 */
package com.torrotro.satellite

import java.net.InetSocketAddress
import java.nio.file.Path

import ai.digital.deploy.task.serdes.TaskerSerializable
import com.torrotro.deployit.engine.api.dto.SatelliteInfo
import com.torrotro.deployit.engine.tasker.TaskId
import org.apache.pekko.actor.{ActorPath, Address, RootActorPath}

package object protocol {

  /**
   * One file of a task, to be stored at path under the task's work directory.
   */
  case class UploadFileForTask(id: TaskId, path: String, fileId: String, fileLength: Long) extends TaskerSerializable {
    def fileName: String = java.nio.file.Paths.get(path).getFileName.toString

    /**
     * For workdir "/w", id "t1" and path "lib/x.jar", this gives /w/t1/lib/x.jar. An absolute path
     * is returned as given, because resolve does so.
     */
    def filePath(workdir: String): Path = java.nio.file.Paths.get(workdir, id).resolve(path)
  }

  sealed trait UploadReply extends TaskerSerializable

  object UploadReply {
    type Port = Int

    /**
     * Names the port of the streaming connection, together with its chunk size and its compression
     * and TLS flags.
     */
    case class InitConnection(port: Port, chunkSize: Int, compression: Boolean, ssl: Boolean) extends UploadReply

    case object Ready extends UploadReply

    case object Done extends UploadReply

    case class Error(message: String) extends UploadReply
  }

  case class Connected(address: InetSocketAddress) extends TaskerSerializable

  case class CannotConnect(reason: String) extends TaskerSerializable

  case class FileUploaded(checksum: String, fileLength: Long) extends TaskerSerializable

  case object GetSatelliteInfo extends TaskerSerializable

  case class SatelliteInfoReply(info: SatelliteInfo) extends TaskerSerializable

  /**
   * Moves the extensions uploaded for the task into place for the next start.
   */
  case class SyncPlugins(taskId: TaskId) extends TaskerSerializable

  object Paths {
    private val user = RootActorPath(Address("pekko", com.torrotro.deployit.engine.tasker.satellite.Paths.systemName)) / "user"

    val ping: ActorPath = user / "ping"
    val info: ActorPath = user / "info"
    val satelliteControl: ActorPath = user / "satelliteControl"
  }

  case object RestartSatellite extends TaskerSerializable

  case object ForceRestartSatellite extends TaskerSerializable

  case object MaintenanceEvent extends TaskerSerializable

  case object GetSatelliteStatus extends TaskerSerializable

  sealed trait SatelliteStatus extends TaskerSerializable

  case class SatelliteRunning(startTime: Long) extends SatelliteStatus

  case object Restarting extends SatelliteStatus

  case class WaitingRestart(ids: Seq[TaskId]) extends SatelliteStatus
}
