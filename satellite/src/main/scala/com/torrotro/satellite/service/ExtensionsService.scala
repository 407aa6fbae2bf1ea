/*
 * Stages extension folders and later installs them. extractExtensionsFromTaskDir moves each listed
 * folder from the task's directory under config.workdir into a sync directory, keeping its
 * relative path. syncExtensions then replaces each live folder that has a staged counterpart,
 * resolved through destinationFolder, and removes the whole sync directory. Both default to the
 * same folder list and sync directory, which are resolved against the process working directory.
 */
package com.torrotro.satellite.service

import java.nio.file.{Files, Path, Paths}

import com.torrotro.deployit.engine.tasker.TaskId
import com.torrotro.satellite.SatelliteConfig
import com.torrotro.satellite.utils.DirUtils.{deleteIfExists, move}
import grizzled.slf4j.Logging

import scala.util.{Failure, Success, Try}

abstract class ExtensionsService extends Logging {
  val EXTENSIONS_SYNC_DIR = "extensionsSync"
  val FOLDERS = List("hotfix/plugins", "hotfix/satellite-lib", "plugins", "ext")

  def syncExtensions(folders: List[String] = FOLDERS, syncdir: String = EXTENSIONS_SYNC_DIR): Unit = {
    val extensionsSyncDir = Paths.get(syncdir)
    if (Files.exists(extensionsSyncDir)) {
      info(s"Found sync directory at ${extensionsSyncDir.toAbsolutePath.toString}. Synchronizing extensions.")
      // Only folders with a staged copy are touched, so for example an unstaged "ext" stays as it
      // is.
      folders.foreach { folderPath =>
        val destFolder = Paths.get(folderPath)
        val syncFolder = Paths.get(syncdir, destinationFolder(destFolder))
        if (syncFolder.toFile.exists) {
          // The live folder is removed first so that the staged copy replaces it.
          deleteIfExists(destFolder)
          move(syncFolder, destFolder)
        }
      }
    }
    // This runs even when nothing was synchronized, and it discards any staged folder not in the
    // list.
    deleteIfExists(extensionsSyncDir)
  }

  /**
   * Maps a live folder to its path inside the sync directory; the object's identity mapping turns
   * "hotfix/plugins" into "extensionsSync/hotfix/plugins", matching where extraction staged it.
   */
  def destinationFolder(destFolder: Path): String

  def extractExtensionsFromTaskDir(taskId: TaskId, config: SatelliteConfig,
                                   folders: List[String] = FOLDERS,
                                   syncDir: String = EXTENSIONS_SYNC_DIR): Boolean = {
    // Any exception is logged and turns into false; folders already moved stay in the sync
    // directory.
    Try {
      Files.createDirectories(Paths.get(syncDir))

      folders.foreach { extension =>
        val pluginFolder = Paths.get(config.workdir, taskId, extension)
        if (pluginFolder.toFile.exists()) {
          val dest = Paths.get(syncDir, extension)
          move(pluginFolder, dest)
        }
      }
    } match {
      case Failure(f) =>
        error(s"Error while extracting extensions from task directory $f")
        false
      case Success(_) =>
        info(s"Extensions successfully extracted from task directory")
        true
    }
  }
}

object ExtensionsService extends ExtensionsService {
  override def destinationFolder(destFolder: Path): String = destFolder.toString
}
