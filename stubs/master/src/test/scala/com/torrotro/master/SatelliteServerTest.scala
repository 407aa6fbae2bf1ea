package com.torrotro.master

import com.torrotro.satellite.protocol._
import com.typesafe.config.ConfigFactory
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, Test, TestInstance}

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class SatelliteServerTest {
  private val satellite = new SatelliteFixture()

  @AfterAll def close(): Unit = satellite.close()

  @Test def answersPingWithItsUptimeAndInfoWithItsVersion(): Unit = {
    val first = satellite.request(Paths.ping, Ping).asInstanceOf[PingReply]
    Thread.sleep(1100)
    val second = satellite.request(Paths.ping, Ping).asInstanceOf[PingReply]
    assertTrue(second.uptime > first.uptime, s"$second after $first")

    val info = satellite.request(Paths.info, GetSatelliteInfo).asInstanceOf[SatelliteInfoReply].info
    assertTrue(info.getAvailable())
    assertTrue(info.getVersion().matches("""\d+\.\d+\.\d+.*"""), info.getVersion())
  }

  @Test def standInFailsWhereNothingListens(): Unit = {
    val nowhere = new MasterStandIn(satellite.master, "127.0.0.1:1", ConfigFactory.parseString("master.timeout = 2s").withFallback(satellite.master.settings.config))
    assertThrows(classOf[Exception], () => nowhere.run("ping", Nil))
  }
}
