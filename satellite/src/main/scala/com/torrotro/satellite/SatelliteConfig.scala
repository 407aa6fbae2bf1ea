/*
 * Exposes satellite settings from the actor system's configuration as a Pekko extension, so
 * SatelliteConfig(system) yields one instance per actor system, built from system.settings.config.
 * Most settings are lazy vals read on first access, so a missing or malformed key throws at that
 * point rather than at creation. asJson renders the configuration with password keys overridden.
 */
package com.torrotro.satellite

import java.util.concurrent.TimeUnit

import com.typesafe.config.{Config, ConfigFactory, ConfigRenderOptions}
import org.apache.pekko.actor.{ExtendedActorSystem, Extension, ExtensionId, ExtensionIdProvider}

import scala.concurrent.duration.{Duration, FiniteDuration}

object SatelliteConfig extends ExtensionId[SatelliteConfig] with ExtensionIdProvider {
  override def lookup = SatelliteConfig

  override def createExtension(system: ExtendedActorSystem) = new SatelliteConfig(system.settings.config)
}

class SatelliteConfig(config: Config) extends Extension {
  lazy val streamingPort: Int = config.getInt("xl.satellite.streaming.port")
  /**
   * Defaults to "port" when the key is absent. Any value other than "blocking" or "port" throws
   * IllegalArgumentException on first access.
   */
  lazy val streamingConnectionResolver: String =
    if (config.hasPath("xl.satellite.streaming.connection-resolver")) {
      val value: String = config.getString("xl.satellite.streaming.connection-resolver")
      if("blocking" == value || "port" == value) value
      else throw new IllegalArgumentException("xl.satellite.streaming.connection-resolver needs to be 'blocking' or 'port', if not specified it will be 'port'")
    } else "port"
  lazy val chunkSize: Int = config.getInt("xl.satellite.streaming.chunk-size")
  /**
   * A string that parses to an infinite duration, such as "Inf", fails the cast with
   * ClassCastException.
   */
  lazy val uploadIdleTimeout: FiniteDuration = Duration(config.getString("xl.satellite.timeout.upload.idle")).asInstanceOf[FiniteDuration]
  lazy val compression: Boolean = config.getBoolean("xl.satellite.streaming.compression")
  lazy val throttle: Boolean = config.getBoolean("xl.satellite.streaming.throttle")
  /**
   * Declared as a def, so the key is read again on every call instead of being cached.
   */
  def throttleSpeed: Int = config.getInt("xl.satellite.streaming.throttle-speed")  // speed can be changed dynamically
  lazy val metricsHostname: String = config.getString("xl.satellite.metrics.hostname")
  lazy val metricsPort: Int = config.getInt("xl.satellite.metrics.port")
  lazy val workdir: String = config.getString("xl.satellite.directory.work")
  lazy val recoveryDir = config.getString("xl.satellite.directory.recovery")
  lazy val tickDuration: FiniteDuration = Duration(config.getString("pekko.scheduler.tick-duration")).asInstanceOf[FiniteDuration]
  /**
   * Truncated to whole seconds, e.g. a configured 1500ms becomes 1 second.
   */
  lazy val checkForRunningTasksDelay = FiniteDuration(config.getDuration("xl.satellite.maintenance.check-for-running-tasks-delay", TimeUnit.SECONDS), TimeUnit.SECONDS)
  lazy val stepLogType: String = config.getString("xl.satellite.steplog.type")
  lazy val stepLogInitializationTimeout: FiniteDuration = Duration(config.getString("xl.satellite.steplog.initialization-timeout")).asInstanceOf[FiniteDuration]
  lazy val stepLogQueueSize: Int = config.getInt("xl.satellite.steplog.queue-size")
  /**
   * Returns the entire configuration, not a sub-tree.
   */
  lazy val communicationSystem = config
  /**
   * getConfig throws when xl.satellite.tasks is missing or is not an object.
   */
  lazy val tasksSystem = config.getConfig("xl.satellite.tasks")

  def asJson = obfuscatedConfiguration.root().render(ConfigRenderOptions.concise())

  /**
   * The parsed overrides take precedence, so these six paths read "XXX" while every other key
   * falls back to the real configuration.
   */
  def obfuscatedConfiguration: Config = {
    ConfigFactory.parseString(
      """
        |deploy.server.ssl.key-store-password="XXX"
        |deploy.server.ssl.key-password="XXX"
        |deploy.server.ssl.trust-store-password="XXX"
        |pekko.remote.artery.ssl.config-ssl-engine.trust-store-password="XXX"
        |pekko.remote.artery.ssl.config-ssl-engine.key-password="XXX"
        |pekko.remote.artery.ssl.config-ssl-engine.key-store-password="XXX"
      """.stripMargin
    ).withFallback(config)
  }
}
