package com.torrotro.deployit.engine.tasker

import ai.digital.deploy.task.serdes.TaskerSerializable

/**
 * The position of a block, or of a step in it, written as its indexes joined by '_', e.g. "0_1".
 */
case class BlockPath(elements: List[Int]) extends TaskerSerializable {
  def /(index: Int): BlockPath = BlockPath(elements :+ index)

  override def toString: String = elements.mkString("_")
}

object BlockPath {
  def apply(path: String): BlockPath = BlockPath(path.split('_').toList.map(_.toInt))
}
