package com.torrotro.master

import java.nio.file.Files
import java.util.concurrent.ConcurrentLinkedQueue

import com.torrotro.deployit.engine.tasker.BlockPath
import com.torrotro.deployit.engine.tasker.messages._
import com.torrotro.deployit.engine.tasker.satellite.Paths.{log, tasks}
import com.torrotro.deployit.engine.tasker.satellite.log.Messages.{StepLogAck, StepLogMessage, StepLogStart}
import com.torrotro.master.SatelliteFixture.{file, step}
import org.apache.pekko.actor.{Actor, Props}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, Test, TestInstance}

import scala.jdk.CollectionConverters._

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class TaskTest {
  private val satellite = new SatelliteFixture("xl.satellite.steplog.type = external")

  @AfterAll def close(): Unit = satellite.close()

  /**
   * The master's log actor of the task, which the satellite's task actor finds when it starts.
   */
  private def logOf(taskId: String): ConcurrentLinkedQueue[String] = {
    val lines = new ConcurrentLinkedQueue[String]()
    satellite.master.actorOf(Props(new Actor {
      def receive: Receive = {
        case message: StepLogMessage =>
          lines.add(message.line)
          sender() ! StepLogAck
        case _: StepLogStart => sender() ! StepLogAck
      }
    }), log(taskId).name)
    lines
  }

  private def register(taskId: String, blocks: Seq[String]*): Unit = {
    logOf(taskId)
    assertEquals(Registered, satellite.request(tasks, satellite.exchange(taskId, blocks.map(_.map(step)))))
    satellite.request(tasks, StartBlock(taskId, BlockPath("0")))
  }

  @Test def registrationOutcomes(): Unit = {
    logOf("outcomes")
    val exchange = satellite.exchange("outcomes", Seq(Seq(step("log:x"))))
    import exchange._
    assertEquals(RegistrationFailedForMissingStep(Seq("no.Step")),
      satellite.request(tasks, TaskSpecificationExchange(taskId, bytes, artifactTypes, stepTypes :+ "no.Step")(fileIds)))
    assertEquals(RegistrationFailedForMissingArtifactsImplem(Seq("no.Artifact")),
      satellite.request(tasks, TaskSpecificationExchange(taskId, bytes, Seq("no.Artifact"), stepTypes)(fileIds)))
    assertEquals(RegistrationFailedForMissingFiles(Set("data.txt")),
      satellite.request(tasks, TaskSpecificationExchange(taskId, bytes, artifactTypes, stepTypes)(Set("data.txt"))))
    assertTrue(satellite.request(tasks, TaskSpecificationExchange(taskId, Array[Byte](1, 2), artifactTypes, stepTypes)(fileIds))
      .isInstanceOf[RegistrationFailedForUnexpectedError])
    assertEquals(Registered, satellite.request(tasks, exchange))
    assertEquals(AlreadyRegistered, satellite.request(tasks, exchange))
    assertEquals(TaskNotFound("unknown"), satellite.request(tasks, StartBlock("unknown", BlockPath("0"))))
  }

  @Test def blockRunsToDoneAndItsLinesReachTheMastersLog(): Unit = {
    val lines = logOf("logged")
    val data = file(Files.createTempDirectory("data"), "data.txt", "line one\nline two\n")
    assertEquals(0, satellite.standIn.run("upload", List("logged", data.toString, "data.txt")))
    val steps = Seq(step("log:hello"), step(s"file:$data"), step("log:bye"))
    assertEquals(Registered, satellite.request(tasks, satellite.exchange("logged", Seq(steps), Set("data.txt"))))
    satellite.request(tasks, StartBlock("logged", BlockPath("0")))
    satellite.awaitState("logged", "DONE")
    Thread.sleep(500)
    assertEquals(List("hello", "line one", "line two", "bye"), lines.asScala.toList)
  }

  @Test def failingStepFailsItsBlock(): Unit = {
    register("failing", Seq("fail:boom", "log:never"), Seq("log:next"))
    satellite.awaitState("failing", "FAILED,PENDING")
  }

  @Test def stopEndsTheBlockAfterItsRunningStep(): Unit = {
    register("stopped", Seq("sleep:1500", "log:never"))
    satellite.request(tasks, StopBlock("stopped", BlockPath("0")))
    assertEquals("STOPPING", satellite.state("stopped"))
    satellite.awaitState("stopped", "STOPPED")
  }

  @Test def abortInterruptsTheRunningStepAndAFinalStateEndsTheTask(): Unit = {
    register("aborted", Seq("sleep:60000"))
    satellite.request(tasks, BlockEnvelope("aborted", BlockPath("0"), AbortBlock("aborted", BlockPath("0"))))
    satellite.awaitState("aborted", "ABORTED")
    satellite.actor(tasks) ! RemoteTaskStateEvent("aborted", "DONE")
    Thread.sleep(500)
    assertEquals(TaskNotFound("aborted"), satellite.request(tasks, StartBlock("aborted", BlockPath("0"))))
  }

  @Test def cleanUpDeletesTheWorkDirectory(): Unit = {
    register("cleaned", Seq("log:x"))
    assertTrue(Files.isDirectory(satellite.workDir("cleaned")))
    assertEquals("OK", satellite.request(tasks, CleanUpTask("cleaned")))
    assertFalse(Files.exists(satellite.workDir("cleaned")))
    assertEquals("OK", satellite.request(tasks, CleanUpTask("never-registered")))
  }
}
