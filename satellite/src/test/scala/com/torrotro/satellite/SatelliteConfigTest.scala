/*
 * Checks SatelliteConfig's connection resolver: unset, it reads port; blocking is kept; an unknown
 * value such as socket throws IllegalArgumentException.
 */
package com.torrotro.satellite

import com.typesafe.config.ConfigFactory
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class SatelliteConfigTest {
  /**
   * Each case builds SatelliteConfig from the given text alone, without loaded defaults.
   */
  private def resolver(setting: String) = new SatelliteConfig(ConfigFactory.parseString(setting)).streamingConnectionResolver

  @Test def connectionResolverIsPortBlockingOrRefused(): Unit = {
    assertEquals("port", resolver(""))
    assertEquals("blocking", resolver("xl.satellite.streaming.connection-resolver = blocking"))
    assertThrows(classOf[IllegalArgumentException], () => resolver("xl.satellite.streaming.connection-resolver = socket"))
  }
}
