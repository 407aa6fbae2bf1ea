package com.torrotro.satellite.engine

import com.torrotro.satellite.engine.BlockExecutionEngine.{BlockExecutionState, BlockState, CurrentBlockState}
import org.apache.pekko.actor.{Actor, ActorRef, Stash, Terminated}

case class BlocksUtils(blocks: Seq[BlockState]) {
  def hasAllBlocksPassive: Boolean = !blocks.exists(block => BlockExecutionState.active(block.state))
}

trait HandleCurrentBlockState { this: Actor with Stash =>

  /**
   * Gathers one CurrentBlockState from each of the expected children, stashing everything else.
   * A child that stops is no longer waited for, and its answer, if it gave one, is left out.
   */
  def waitForBlockStatusesOrFinish(expectedResponses: Int,
                                   whenDone: Seq[CurrentBlockState] => Unit,
                                   excludeOnTerminate: (CurrentBlockState, ActorRef) => Boolean): Unit = {
    def waiting(expected: Int, received: Seq[CurrentBlockState]): Receive = {
      case state: CurrentBlockState => next(expected, received :+ state)
      case Terminated(child) => next(expected - 1, received.filter(excludeOnTerminate(_, child)))
      case _ => stash()
    }

    def next(expected: Int, received: Seq[CurrentBlockState]): Unit =
      if (received.size >= expected) {
        context.unbecome()
        unstashAll()
        whenDone(received)
      } else context.become(waiting(expected, received), discardOld = true)

    if (expectedResponses == 0) whenDone(Seq.empty)
    else context.become(waiting(expectedResponses, Seq.empty), discardOld = false)
  }
}
