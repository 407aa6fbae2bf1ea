package com.torrotro.master

import java.util.concurrent.CountDownLatch

import com.torrotro.deployit.engine.tasker.BlockPath
import com.torrotro.deployit.engine.tasker.messages.{Registered, StartBlock}
import com.torrotro.deployit.engine.tasker.satellite.Paths.tasks
import com.torrotro.master.SatelliteFixture.step
import com.torrotro.satellite.SatelliteControlActor
import com.torrotro.satellite.protocol._
import org.apache.pekko.pattern.ask
import org.apache.pekko.testkit.TestProbe
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.concurrent.Await
import scala.concurrent.duration._

class ControlTest {
  @Test def restartWaitsForRunningTasksAndRefusesNewOnes(): Unit = {
    val satellite = new SatelliteFixture("xl.satellite.maintenance.check-for-running-tasks-delay = 1s")
    import satellite.timeout
    try {
      val system = satellite.server.communicationSystem
      val restarted = new CountDownLatch(1)
      val taskSupervisor = Await.result(system.actorSelection(system / "tasks").resolveOne(), timeout.duration)
      val control = system.actorOf(SatelliteControlActor.props(taskSupervisor, restarted.countDown()))
      def status = Await.result(control ? GetSatelliteStatus, timeout.duration)

      assertEquals(SatelliteRunning(system.startTime), status)
      assertEquals(Registered, satellite.request(tasks, satellite.exchange("busy", Seq(Seq(step("sleep:2500"))))))
      satellite.request(tasks, StartBlock("busy", BlockPath("0")))
      assertEquals(RunningTasks(Seq("busy")), satellite.request(tasks, GetRunningTasks))

      control ! RestartSatellite
      assertEquals(WaitingRestart(Seq("busy")), status)
      val probe = TestProbe()(satellite.master)
      satellite.actor(tasks).tell(satellite.exchange("refused", Seq(Seq(step("log:x")))), probe.ref)
      probe.expectNoMessage(1.second)
      assertEquals(1L, restarted.getCount)

      val deadline = 20.seconds.fromNow
      while (status != Restarting && deadline.hasTimeLeft()) Thread.sleep(200)
      assertEquals(Restarting, status)
      restarted.await()
    } finally satellite.close()
  }
}
