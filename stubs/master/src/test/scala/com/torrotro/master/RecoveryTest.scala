package com.torrotro.master

import java.nio.file.Files

import com.torrotro.deployit.engine.tasker.BlockPath
import com.torrotro.deployit.engine.tasker.messages.{CleanUpTask, Registered, StartBlock}
import com.torrotro.deployit.engine.tasker.satellite.Paths.tasks
import com.torrotro.master.SatelliteFixture.step
import com.torrotro.satellite.SatelliteReconnectActor
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.concurrent.duration._
import scala.util.Try

class RecoveryTest {
  private def register(satellite: SatelliteFixture, taskId: String): Unit = {
    assertEquals(Registered, satellite.request(tasks, satellite.exchange(taskId, Seq(Seq(step("sleep:60000")), Seq(step("log:next"))))))
    satellite.request(tasks, StartBlock(taskId, BlockPath("0")))
    satellite.awaitState(taskId, "EXECUTING,PENDING")
  }

  @Test def newServerOnTheSameDirectoriesRecoversTheTask(): Unit = {
    val before = new SatelliteFixture()
    register(before, "recovered")
    // The recovery file follows the engine's state a moment later.
    Thread.sleep(500)
    before.close()

    val after = new SatelliteFixture(home = before.home)
    try {
      assertEquals("FAILED,PENDING", after.state("recovered"))
      after.request(tasks, StartBlock("recovered", BlockPath("1")))
      after.awaitState("recovered", "FAILED,DONE")
      assertEquals("OK", after.request(tasks, CleanUpTask("recovered")))
      Thread.sleep(500)
      assertFalse(Files.exists(after.home.resolve("recovery/recovered.task")))
    } finally after.close()
  }

  @Test def taskIsReachableAfterTheCommunicationSystemRestarts(): Unit = {
    val satellite = new SatelliteFixture()
    try {
      register(satellite, "reconnected")
      val old = satellite.server.communicationSystem
      satellite.server.restartCommunicationActorSystem(SatelliteReconnectActor.emptyConnectionState)
      val deadline = 20.seconds.fromNow
      while ((satellite.server.communicationSystem eq old) && deadline.hasTimeLeft()) Thread.sleep(100)
      while (Try(satellite.state("reconnected")).isFailure && deadline.hasTimeLeft()) Thread.sleep(100)
      assertEquals("EXECUTING,PENDING", satellite.state("reconnected"))
      satellite.request(tasks, StartBlock("reconnected", BlockPath("1")))
      satellite.awaitState("reconnected", "EXECUTING,DONE")
    } finally satellite.close()
  }
}
