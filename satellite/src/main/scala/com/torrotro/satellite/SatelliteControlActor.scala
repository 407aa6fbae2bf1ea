/*
 * Runs the restart flow for a satellite. A graceful restart publishes a maintenance event and asks
 * the task supervisor for running tasks, polling again after a configured delay until none are
 * reported, and then triggers the shutdown callback. A forced restart publishes the same event and
 * runs shutdown at once. Status queries are answered by the current behavior, and are stashed
 * while the first task report is awaited.
 */
package com.torrotro.satellite

import com.torrotro.satellite.protocol._
import com.torrotro.satellite.utils.AssociatedEventActorDecorator
import org.apache.pekko.actor.{Actor, ActorLogging, ActorRef, Props, Stash}

import scala.concurrent.duration._

object SatelliteControlActor {

  /**
   * `restart` is by-name, so nothing runs until the scheduler evaluates it; the default exits the
   * JVM.
   */
  def props(taskSupervisor: ActorRef, restart: => Unit = restartSystem): Props = Props(new SatelliteControlActor(taskSupervisor, restart))

  def name: String = Paths.satelliteControl.name

  private def restartSystem: Unit = System.exit(242)
}

class SatelliteControlActor(taskSupervisor: ActorRef, shutdown: => Unit) extends Actor
  with ActorLogging with Stash with AssociatedEventActorDecorator {

  private val delay: FiniteDuration = SatelliteConfig(context.system).checkForRunningTasksDelay

  /**
   * Until a restart request arrives, status queries get SatelliteRunning with the actor system's
   * start time.
   */
  override def receive: Receive = initRestarting orElse returnStatus(SatelliteRunning(context.system.startTime))

  def initRestarting: Receive = {
    case msg@RestartSatellite =>
      log.info(s"Received message $msg. Starting restart of the satellite")
      context.system.eventStream.publish(MaintenanceEvent)
      taskSupervisor ! GetRunningTasks
      // Status is unknown until the first task report, so GetSatelliteStatus is stashed meanwhile.
      context.become(restarting orElse stashGetStatus)

    case msg@ForceRestartSatellite =>
      implicit val executionContext = context.system.dispatcher
      log.info(s"Received message $msg. Starting restart of the satellite")
      context.system.eventStream.publish(MaintenanceEvent)
      // The forced path skips the task check and keeps the current behavior.
      context.system.scheduler.scheduleOnce(Duration.Zero)(shutdown)

  }

  def stashGetStatus: Receive = {
    case GetSatelliteStatus =>
      stash()
  }

  def restarting: Receive = {
    case msg@RestartSatellite =>
      // Each branch unstashes so queued status requests are answered by the behavior that follows.
      unstashAll()
      log.info(s"Received message $msg. Restart has been already initialized")
    // This must precede the `RunningTasks(ids)` case, which would also match an empty list.
    case RunningTasks(Nil) =>
      unstashAll()
      log.info("No tasks are running in the system. Can be restarted")
      context.become(returnStatus(Restarting) orElse canRestart)
      import context.dispatcher
      // After the delay, this self-sent message is handled by `canRestart`, which triggers
      // shutdown.
      context.system.scheduler.scheduleOnce(delay, self, RestartSatellite)
    case RunningTasks(ids) =>
      unstashAll()
      log.info("Cannot restart. Following tasks are running: " + ids.mkString(","))
      context.become(returnStatus(WaitingRestart(ids)) orElse restarting)

      import context.dispatcher
      // The implicit sender is `self`, so the supervisor's reply comes back to this actor and the
      // check repeats.
      context.system.scheduler.scheduleOnce(delay, taskSupervisor, GetRunningTasks)
  }

  def canRestart: Receive = {
    case RestartSatellite =>
      log.info("Restarting satellite now!")
      implicit val executionContext = context.system.dispatcher
      context.system.scheduler.scheduleOnce(Duration.Zero)(shutdown)
  }

  def returnStatus(status: SatelliteStatus): Receive = {
    case GetSatelliteStatus => sender() ! status
  }

}
