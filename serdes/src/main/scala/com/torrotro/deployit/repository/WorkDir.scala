package com.torrotro.deployit.repository

import java.io.File

import ai.digital.deploy.task.serdes.{TaskPekkoSerializer, TaskerSerializable}

/**
 * A task's work directory. Read by an external worker's serializer, it comes back under that
 * worker's own work directory.
 */
case class WorkDir(path: File) extends TaskerSerializable {
  private def readResolve(): AnyRef =
    TaskPekkoSerializer.currentConf.value.fold(this)(conf => WorkDir(new File(conf.workDir, path.getName)))
}
