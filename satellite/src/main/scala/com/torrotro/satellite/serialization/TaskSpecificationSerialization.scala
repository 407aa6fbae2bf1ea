package com.torrotro.satellite.serialization

import java.io.{ByteArrayInputStream, File}

import ai.digital.deploy.task.serdes.TaskPekkoSerializer
import com.torrotro.deployit.engine.tasker.TaskSpecification
import com.torrotro.satellite.protocol.UploadFileForTask
import com.torrotro.xlplatform.utils.ClassLoaderUtils
import org.apache.pekko.actor.{ExtendedActorSystem, Extension, ExtensionId, ExtensionIdProvider}

import scala.util.Try

/**
 * The files received for a task, by the path they were uploaded at.
 */
case class UploadedFiles(workdir: String, files: Map[String, UploadFileForTask])

class TaskSpecificationSerialization {

  /**
   * Reads the master's task specification with the plugins' class loader. A file that the
   * specification refers to by an uploaded path becomes the received copy.
   */
  def fromBinary(bytes: Array[Byte], uploadedFiles: UploadedFiles, artifactTypes: Seq[Class[_]], stepTypes: Seq[Class[_]]): Try[TaskSpecification] = Try {
    val received: AnyRef => AnyRef = {
      case file: File if uploadedFiles.files.contains(file.getPath) => uploadedFiles.files(file.getPath).filePath(uploadedFiles.workdir).toFile
      case other => other
    }
    TaskPekkoSerializer.readObject(new ByteArrayInputStream(bytes), ClassLoaderUtils.classLoader, received).asInstanceOf[TaskSpecification]
  }
}

object TaskSpecificationSerializationExtension extends ExtensionId[TaskSpecificationSerializationExtension] with ExtensionIdProvider {
  override def lookup = TaskSpecificationSerializationExtension

  override def createExtension(system: ExtendedActorSystem) = new TaskSpecificationSerializationExtension
}

class TaskSpecificationSerializationExtension extends Extension {
  def createSerializer: TaskSpecificationSerialization = new TaskSpecificationSerialization
}
