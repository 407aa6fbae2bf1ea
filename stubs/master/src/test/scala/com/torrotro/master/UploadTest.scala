package com.torrotro.master

import java.net.{InetAddress, ServerSocket}
import java.nio.file.Files

import com.torrotro.deployit.engine.tasker.satellite.{Paths => TaskerPaths}
import com.torrotro.satellite.StreamingServer
import com.torrotro.satellite.StreamingServer.CheckStreamingServerConnection
import com.torrotro.satellite.protocol.UploadFileForTask
import com.torrotro.satellite.protocol.UploadReply.{Error, InitConnection}
import com.typesafe.config.ConfigFactory
import org.apache.pekko.actor.{ActorSystem, Status}
import org.apache.pekko.testkit.TestProbe
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.concurrent.Await
import scala.concurrent.duration._
import scala.util.Random

class UploadTest {
  private val content = Random.nextBytes(3 * 1024 * 1024 + 17)

  private def upload(satellite: SatelliteFixture, taskId: String, options: String*): Int = {
    val local = Files.write(Files.createTempFile("upload", ".bin"), content)
    satellite.standIn.run("upload", List(taskId, local.toString, "files/data.bin") ++ options)
  }

  private def withSatellite(settings: String, masterSettings: String = "")(test: SatelliteFixture => Unit): Unit = {
    val satellite = new SatelliteFixture(settings, masterSettings)
    try test(satellite) finally satellite.close()
  }

  @Test def portResolverReceivesCompressedFiles(): Unit = withSatellite("xl.satellite.streaming.compression = true") { satellite =>
    assertEquals(0, upload(satellite, "port"))
    assertArrayEquals(content, Files.readAllBytes(satellite.workDir("port").resolve("files/data.bin")))
    assertEquals(1, upload(satellite, "mismatch", "--bad-checksum"))
  }

  @Test def blockingResolverReceivesOverTls(): Unit = {
    val keyStore = Files.createTempDirectory("tls").resolve("keystore.p12")
    val keytool = new ProcessBuilder(s"${System.getProperty("java.home")}/bin/keytool", "-genkeypair", "-alias", "satellite",
      "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2", "-storetype", "PKCS12", "-keystore", keyStore.toString,
      "-storepass", "secret", "-keypass", "secret").inheritIO().start()
    assertEquals(0, keytool.waitFor())
    val ssl = s"""deploy.server.ssl { enabled = true, key-store = "$keyStore", key-store-password = secret, key-password = secret }"""
    withSatellite(s"xl.satellite.streaming.connection-resolver = blocking\n$ssl",
      s"""deploy.server.ssl { trust-store = "$keyStore", trust-store-password = secret }""") { satellite =>
      assertEquals(0, upload(satellite, "tls"))
      assertArrayEquals(content, Files.readAllBytes(satellite.workDir("tls").resolve("files/data.bin")))
    }
  }

  @Test def idleConnectionIsAnsweredWithError(): Unit = withSatellite("""xl.satellite.timeout.upload.idle = "1 second"""") { satellite =>
    val probe = TestProbe()(satellite.master)
    satellite.actor(TaskerPaths.tasks).tell(UploadFileForTask("idle", "never.bin", "never.bin", 1), probe.ref)
    probe.expectMsgType[InitConnection](10.seconds)
    assertTrue(probe.expectMsgType[Error](10.seconds).message.contains("idle timeout"))
  }

  @Test def portTakenIsAnsweredWithTheBindFailure(): Unit = {
    val taken = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))
    val system = ActorSystem("taken", ConfigFactory.parseString(
      s"pekko.actor.provider = local\nxl.satellite.streaming.port = ${taken.getLocalPort}").withFallback(ConfigFactory.load()))
    try {
      val probe = TestProbe()(system)
      system.actorOf(StreamingServer.propsForPort()).tell(CheckStreamingServerConnection(), probe.ref)
      probe.expectMsgType[Status.Failure](10.seconds)
    } finally {
      Await.ready(system.terminate(), 10.seconds)
      taken.close()
    }
  }
}
