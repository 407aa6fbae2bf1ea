/*
 * Deletes or moves directory trees by walking them with visitors; move copies the tree and then
 * deletes the source.
 */
package com.torrotro.satellite.utils

import java.nio.file.Files.{exists, isDirectory, walkFileTree}
import java.nio.file.Path
import java.util.Objects.requireNonNull

object DirUtils {
  /**
   * Does nothing for a missing path, but a path that is not a directory throws
   * IllegalArgumentException.
   */
  def deleteIfExists(path: Path) = {
    if (exists(path)) {
      validate(path)
      walkFileTree(path, new DeleteDirVisitor())
    }
  }

  /**
   * Returns the walk's starting path, which is from, not to.
   */
  def move(from: Path, to: Path): Path = {
    validate(from)
    walkFileTree(from, new CopyDirVisitor(from, to))
    walkFileTree(from, new DeleteDirVisitor())
  }

  private def validate(paths: Path*): Unit = {
    for (path <- paths) {
      // A null path fails here with NullPointerException.
      requireNonNull(path)
      if (!isDirectory(path)) throw new IllegalArgumentException(String.format("%s is not a directory", path.toString))
    }
  }

}
