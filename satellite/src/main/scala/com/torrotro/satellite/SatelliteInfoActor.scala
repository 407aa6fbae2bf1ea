/*
 * Answers info requests with a SatelliteInfo marked available and carrying a version read from a
 * classpath properties file.
 */
package com.torrotro.satellite

import java.util.Properties

import com.torrotro.deployit.engine.api.dto.SatelliteInfo
import com.torrotro.satellite.protocol.{GetSatelliteInfo, SatelliteInfoReply}
import com.torrotro.satellite.utils.AssociatedEventActorDecorator
import org.apache.pekko.actor.Actor
import org.springframework.core.io.ClassPathResource

class SatelliteInfoActor extends Actor with AssociatedEventActorDecorator {

  /**
   * Reloads the resource on every call and closes the stream even if loading fails; a missing
   * `version` key yields null.
   */
  private def satelliteVersion: String = {
    val resource = new ClassPathResource("com/torrotro/satellite/release.properties")
    val release = new Properties()
    val input = resource.getInputStream
    try release.load(input) finally input.close()
    release.getProperty("version")
  }

  def receive: Receive = {
    case GetSatelliteInfo =>
      val satelliteInfo = new SatelliteInfo
      // Availability is always reported as true.
      satelliteInfo.setAvailable(true)
      satelliteInfo.setVersion(satelliteVersion)
      sender() ! SatelliteInfoReply(satelliteInfo)
  }
}
