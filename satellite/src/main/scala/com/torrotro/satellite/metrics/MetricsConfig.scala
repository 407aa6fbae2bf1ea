/*
 * Holds the process-wide JMX metric registry, built lazily on first access: it adds task gauges,
 * then two space gauges for each filesystem root. A root whose FileStore can't be opened is logged
 * and skipped, so registry creation doesn't fail.
 */
package com.torrotro.satellite.metrics

import java.nio.file.{Files, FileSystems}

import com.tqdev.metrics.core.MetricRegistry
import grizzled.slf4j.Logging

import scala.util.{Failure, Success, Try}

object MetricsConfig extends Logging {

  lazy val taskRegistry = new TaskRegistry

  val domain = "com.torrotro.satellite.metrics"

  val taskGroup = "xlsatellite.Tasks"

  val description = "XL Satellite JMX Metrics"

  lazy val jmxRegistry = {
    val registry = new MetricRegistry(false)

    registerSatelliteMetrics(registry)

    FileSystems.getDefault.getRootDirectories.forEach {
      root =>
        Try(Files.getFileStore(root)) match {
          case Success(fs) =>
            // The group name embeds the root's toString, so a root "/" gives the group
            // "filesystem.mount./".
            val fsGroup = s"filesystem.mount.$root"
            registry.set(fsGroup, "total-bytes", new TotalSpaceMetric(fs))
            registry.set(fsGroup, "unallocated-space-bytes", new UnallocatedSpaceMetric(fs))
          case Failure(e) =>
            logger.warn(s"File system $root not available")
            logger.debug(s"Could not access $root because of the following:", e)
        }
    }

    registry
  }

  private def registerSatelliteMetrics(registry: MetricRegistry): Unit = {
    // "done" is set to a fixed 0L, unlike "registered", which is a live gauge.
    registry.set(taskGroup, "done", 0L)
    registry.set(taskGroup, "registered", taskRegistry)
  }
}
