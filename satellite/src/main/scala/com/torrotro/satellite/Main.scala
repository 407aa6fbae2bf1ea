/*
 * Starts Spring without a web server and syncs the extensions. It then builds a class loader over
 * the extension folders and installs it both globally and for this thread, and loads the config
 * through it. It then starts the server and JMX metrics. Any exception is logged and ends the
 * process with status 1.
 */
package com.torrotro.satellite

import java.io.File
import java.net.URLClassLoader

import com.torrotro.satellite.metrics.JmxMetrics
import com.torrotro.satellite.service.ExtensionsService
import com.torrotro.xlplatform.utils.ClassLoaderUtils
import com.typesafe.config.ConfigFactory
import org.apache.pekko.util.Timeout
import org.slf4j.{Logger, LoggerFactory}
import org.springframework.boot.{SpringApplication, WebApplicationType}

import scala.concurrent.Await
import scala.concurrent.duration._

/**
 * Starts the satellite from its home, the current directory.
 */
object Main {
  def main(args: Array[String]): Unit = {
    val logger = LoggerFactory.getLogger("com.torrotro.satellite")
    try start(args, logger) catch {
      case e: Exception =>
        logger.error("The satellite could not start", e)
        System.exit(1)
    }
  }

  private def start(args: Array[String], logger: Logger): Unit = {
    val application = new SpringApplication(classOf[SatelliteTaskConfiguration])
    application.setBanner(new SatelliteBanner)
    application.setWebApplicationType(WebApplicationType.NONE)
    application.run(args: _*)

    // Runs before the loader is built, so the loader lists the folders as they are after the sync.
    ExtensionsService.syncExtensions()
    val loader = pluginClassLoader()
    ClassLoaderUtils.classLoader = loader
    Thread.currentThread.setContextClassLoader(loader)

    // Loading through the plugin loader lets config resources inside extension folders be found.
    val satelliteConfig = new SatelliteConfig(ConfigFactory.load(loader))
    val server = new SatelliteServer(logger, satelliteConfig)
    JmxMetrics.register(satelliteConfig.metricsHostname, satelliteConfig.metricsPort)
    // If the streaming server is not up within a minute, the timeout exception ends the process
    // through main.
    Await.result(server.waitForStreamingServer()(Timeout(1.minute)), 1.minute)
    logger.info("XL Satellite is running")
    logger.debug(s"Configuration: ${satelliteConfig.asJson}")
  }

  /**
   * One loader over the jars and classes of the home's extension folders.
   */
  def pluginClassLoader(): ClassLoader = {
    val roots = ExtensionsService.FOLDERS.map(new File(_)).filter(_.isDirectory)
    // All folders come first, then each folder's jars sorted by name: for ext with b.jar and
    // a.jar, the order is ext/, ext/a.jar, ext/b.jar.
    val jars = roots.flatMap(_.listFiles().filter(_.getName.endsWith(".jar")).sortBy(_.getName))
    new URLClassLoader((roots ++ jars).map(_.toURI.toURL).toArray, getClass.getClassLoader)
  }
}
