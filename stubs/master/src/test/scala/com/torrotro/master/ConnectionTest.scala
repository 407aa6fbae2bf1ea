package com.torrotro.master

import java.net.ServerSocket
import javax.management.ObjectName
import javax.management.remote.{JMXConnectorFactory, JMXServiceURL}

import com.torrotro.deployit.engine.tasker.satellite.{Paths => TaskerPaths}
import com.torrotro.satellite.metrics.{JmxMetrics, MetricsConfig}
import com.torrotro.satellite.protocol.{Paths, Ping, PingReply}
import org.apache.pekko.actor.{ActorSystem, Address, ExtendedActorSystem}
import org.apache.pekko.pattern.ask
import org.apache.pekko.remote.UniqueAddress
import org.apache.pekko.remote.artery.QuarantinedEvent
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, Test, TestInstance}

import scala.concurrent.Await
import scala.concurrent.duration._

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ConnectionTest {
  private val satellite = new SatelliteFixture()
  import satellite.timeout

  @AfterAll def close(): Unit = satellite.close()

  private def eventually(condition: => Boolean): Unit = {
    val deadline = 20.seconds.fromNow
    while (!condition && deadline.hasTimeLeft()) Thread.sleep(100)
    assertTrue(condition)
  }

  private def status(master: Address) =
    MetricsConfig.jmxRegistry.get("xlsatellite.connection.status", s"remotes.127_0_0_1-${master.port.get}")

  @Test def associatedMasterReadsOneAndItsShutdownZero(): Unit = {
    val master = ActorSystem(TaskerPaths.systemName, satellite.master.settings.config)
    Await.result(master.actorSelection(Paths.ping.toStringWithAddress(satellite.address)) ? Ping, timeout.duration).asInstanceOf[PingReply]
    val address = master.asInstanceOf[ExtendedActorSystem].provider.getDefaultAddress
    eventually(status(address) == 1)
    Await.ready(master.terminate(), timeout.duration)
    eventually(status(address) == 0)
  }

  @Test def quarantineReplacesTheCommunicationSystem(): Unit = {
    val old = satellite.server.communicationSystem
    old.eventStream.publish(QuarantinedEvent(UniqueAddress(Address("pekko", TaskerPaths.systemName, "127.0.0.1", 1), 1L)))
    eventually(satellite.server.communicationSystem ne old)
    Await.result(satellite.server.waitForStreamingServer(), timeout.duration)
    assertTrue(old.whenTerminated.isCompleted)
  }

  @Test def metricsAreReadThroughJmx(): Unit = {
    val port = { val socket = new ServerSocket(0); try socket.getLocalPort finally socket.close() }
    val server = JmxMetrics.register("127.0.0.1", port)
    val client = JMXConnectorFactory.connect(new JMXServiceURL(s"service:jmx:rmi:///jndi/rmi://127.0.0.1:$port/jmxrmi"))
    try {
      val name = new ObjectName(MetricsConfig.domain, "name", "metrics")
      MetricsConfig.jmxRegistry.set(MetricsConfig.taskGroup, "done", 7L)
      assertEquals(7L, client.getMBeanServerConnection.getAttribute(name, s"${MetricsConfig.taskGroup}/done"))
      assertEquals(MetricsConfig.description, client.getMBeanServerConnection.getMBeanInfo(name).getDescription)
    } finally {
      client.close()
      server.stop()
    }
  }
}
