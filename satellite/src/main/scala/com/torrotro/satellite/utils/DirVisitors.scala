/*
 * Visitors for Files.walkFileTree that copy one tree under another root or delete a whole tree.
 */
package com.torrotro.satellite.utils

import java.io.IOException
import java.nio.file.{FileVisitResult, Files, Path, SimpleFileVisitor, StandardCopyOption}
import java.nio.file.attribute.BasicFileAttributes

class CopyDirVisitor(from: Path, to: Path) extends SimpleFileVisitor[Path] {
  override def preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult = {
    // relativize keeps each folder's place relative to from, and from itself maps to to.
    Files.createDirectories(to.resolve(from.relativize(dir)))
    FileVisitResult.CONTINUE
  }

  override def visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult = {
    Files.copy(file, to.resolve(from.relativize(file)), StandardCopyOption.REPLACE_EXISTING)
    FileVisitResult.CONTINUE
  }
}

class DeleteDirVisitor() extends SimpleFileVisitor[Path] {
  override def visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult = {
    Files.delete(file)
    FileVisitResult.CONTINUE
  }

  override def postVisitDirectory(dir: Path, exc: IOException): FileVisitResult = {
    // postVisitDirectory runs after the folder's entries are deleted, so the folder is empty by
    // then.
    Files.delete(dir)
    FileVisitResult.CONTINUE
  }
}
