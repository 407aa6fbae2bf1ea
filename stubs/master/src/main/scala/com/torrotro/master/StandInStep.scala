/*
 * Stand-in for a plugin step of the master server: what a task carries to the satellite.
 */
package com.torrotro.master

import java.io.File
import java.nio.file.Files

import com.torrotro.deployit.plugin.api.flow.{ExecutionContext, Step, StepExitCode}

import scala.jdk.CollectionConverters._

/**
 * log:<text> logs the text, file:<local file> logs the lines of the uploaded file, sleep:<ms>
 * sleeps, fail:<text> logs the text and fails.
 */
case class StandInStep(action: String, argument: String, file: File) extends Step {
  override def execute(ctx: ExecutionContext): StepExitCode = action match {
    case "log" =>
      ctx.logOutputRaw(argument)
      StepExitCode.SUCCESS
    case "file" =>
      Files.readAllLines(file.toPath).asScala.foreach(ctx.logOutputRaw)
      StepExitCode.SUCCESS
    case "sleep" =>
      ctx.logOutputRaw(s"Sleeping $argument ms")
      Thread.sleep(argument.toLong)
      StepExitCode.SUCCESS
    case _ =>
      ctx.logErrorRaw(argument)
      StepExitCode.FAIL
  }
}

object StandInStep {
  def parse(text: String): StandInStep = text.split(":", 2) match {
    case Array("file", path) => StandInStep("file", path, new File(new File(path).getName))
    case Array(action, argument) => StandInStep(action, argument, null)
    case _ => throw new IllegalArgumentException(s"A step is <log|file|sleep|fail>:<argument>, not $text")
  }
}
