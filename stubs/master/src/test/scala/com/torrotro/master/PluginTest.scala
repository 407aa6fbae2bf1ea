package com.torrotro.master

import java.nio.file.{Files, Paths}

import com.torrotro.master.SatelliteFixture.file
import com.torrotro.satellite.protocol.SyncPlugins
import com.torrotro.satellite.service.ExtensionsService
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/**
 * Runs in target/, the satellite's home here.
 */
class PluginTest {
  @Test def shippedPluginsReplaceTheOldOnesAtTheNextStart(): Unit = {
    val satellite = new SatelliteFixture()
    try {
      Files.createDirectories(Paths.get("plugins"))
      Files.writeString(Paths.get("plugins/old.jar"), "old")
      val jar = file(Files.createTempDirectory("jars"), "new.jar", "new")
      assertEquals(0, satellite.standIn.run("plugins", List("shipped", jar.toString)))
      assertTrue(Files.exists(Paths.get("extensionsSync/plugins/new.jar")))

      ExtensionsService.syncExtensions()
      assertEquals("new", Files.readString(Paths.get("plugins/new.jar")))
      assertFalse(Files.exists(Paths.get("plugins/old.jar")))
      assertFalse(Files.exists(Paths.get("extensionsSync")))

      Files.createDirectories(satellite.workDir("broken"))
      Files.writeString(satellite.workDir("broken").resolve("ext"), "not a folder")
      assertEquals(false, satellite.request(com.torrotro.satellite.PluginManagementActor.name, SyncPlugins("broken")))
    } finally {
      ExtensionsService.syncExtensions()
      satellite.close()
    }
  }
}
