/*
 * Forwards step log lines to a remote actor through a bounded Pekko stream queue. The factory
 * resolves the target actor once, when it is constructed, and builds one queue that every
 * RemoteStepLog it creates shares. Calling close completes that queue, so the sink sends the end
 * message.
 */
package com.torrotro.satellite

import java.time.ZonedDateTime

import com.torrotro.deployit.engine.tasker.log.{StepLog, StepLogFactory}
import com.torrotro.deployit.engine.tasker.satellite.log.Messages._
import com.torrotro.deployit.engine.tasker.{BlockPath, TaskId, TaskStep}
import org.apache.pekko.actor.{ActorSelection, ActorSystem, Status}
import org.apache.pekko.stream.scaladsl.{Sink, Source, SourceQueueWithComplete}
import org.apache.pekko.stream.OverflowStrategy

import scala.concurrent.Await

class RemoteStepLogFactory(target: ActorSelection, satelliteConfig: SatelliteConfig)
                                     (implicit system: ActorSystem) extends StepLogFactory {

  private val queue = createQueue

  private def createQueue: SourceQueueWithComplete[StepLogMessage] = {
    val duration = satelliteConfig.stepLogInitializationTimeout
    // Blocks the constructing thread for up to the timeout; a failed or timed-out resolution
    // throws, so the factory is never built.
    val actorRef = Await.result(target.resolveOne(duration), duration)

    // The sink sends each element only after the actor answers StepLogAck. With dropNew, an offer
    // made while the buffer is full is discarded.
    Sink.actorRefWithBackpressure(
      actorRef,
      StepLogStart(),
      StepLogAck,
      StepLogEnd(),
      Status.Failure)
      .runWith(Source.queue(satelliteConfig.stepLogQueueSize, OverflowStrategy.dropNew))
  }

  override def create(taskId: TaskId, stepPath: BlockPath, step: TaskStep): StepLog = {
    new RemoteStepLog(taskId, stepPath, step, queue)
  }

  def close(): Unit = {
    queue.complete()
  }
}

class RemoteStepLog(taskId: TaskId, stepPath: BlockPath, step: TaskStep, queue: SourceQueueWithComplete[StepLogMessage]) extends StepLog {
  override protected def doAppendLog(s: String*): Unit = {
    // Each string becomes its own message stamped with the current instant and failure count.
    // Offer results are not checked, so dropped lines are silent.
    s.map(x => StepLogMessage(taskId, stepPath, ZonedDateTime.now().toInstant, step.getFailureCount, x)).foreach(queue.offer)
  }

  override def markNextAttempt(): Unit = {} //TODO what to do with failureCount on satellite side?
}
