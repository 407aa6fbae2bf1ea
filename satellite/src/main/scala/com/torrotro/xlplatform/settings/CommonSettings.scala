/*
 * Exposes deploy.server settings as a Pekko extension. CommonSettings(system) gives one instance
 * per actor system, built from that system's config, and its SSL and hostname values are read on
 * first use.
 */
package com.torrotro.xlplatform.settings

import com.typesafe.config.Config
import org.apache.pekko.actor.{ExtendedActorSystem, Extension, ExtensionId, ExtensionIdProvider}

object CommonSettings extends ExtensionId[CommonSettings] with ExtensionIdProvider {
  override def lookup = CommonSettings

  override def createExtension(system: ExtendedActorSystem) = new CommonSettings(system.settings.config)
}

class CommonSettings(config: Config) extends Extension {
  /**
   * Because it is lazy, a missing deploy.server.ssl key fails only when security is first read,
   * with a ConfigException.
   */
  lazy val security: SecuritySettings = {
    val ssl = config.getConfig("deploy.server.ssl")
    SecuritySettings(ssl.getBoolean("enabled"), ssl.getString("key-store"), ssl.getString("key-store-password"),
      ssl.getString("key-password"), ssl.getString("trust-store"), ssl.getString("trust-store-password"))
  }
  lazy val server: ServerSettings = ServerSettings(config.getString("deploy.server.hostname"))
}

/**
 * An empty trust store means the JVM's default trust.
 */
case class SecuritySettings(enabled: Boolean, keyStore: String, keyStorePassword: String, keyPassword: String,
                            trustStore: String, trustStorePassword: String)

case class ServerSettings(hostname: String)
