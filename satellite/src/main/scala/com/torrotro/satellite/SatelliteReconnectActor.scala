/*
 * Tracks the connection status of each remote actor system in a shared mutable map and reacts only
 * when a host's status code changes. Connection and quarantine events from the system event stream
 * are turned into a status and passed to updateAssociation. An association sends Identify to the
 * remote user actors so that a watched actor's later Terminated marks the host disassociated. Each
 * processed change rebuilds RemoteServerQuery from the associated addresses and publishes a
 * per-host gauge, and some quarantines restart the communication actor system with the same map.
 */
package com.torrotro.satellite

import com.tqdev.metrics.core.Gauge
import org.apache.pekko.actor.{ Actor, ActorLogging, Address, Terminated, ActorIdentity, Identify }
import org.apache.pekko.actor.Props
import org.apache.pekko.remote.artery.{ GracefulShutdownQuarantinedEvent, QuarantinedEvent, ThisActorSystemQuarantinedEvent }
import com.torrotro.deployit.engine.tasker.query.RemoteServerQuery
import com.torrotro.satellite.metrics.MetricsConfig
import com.torrotro.satellite.SatelliteReconnectActor._

import scala.collection.mutable.{ Map => MutableMap }

class SatelliteReconnectActor(val satelliteBootstrapper: SatelliteServer, val connectionState: ConnectionState) extends Actor with ActorLogging {

  override def preStart(): Unit = {

    // Subscribing to the sealed trait delivers every ConnectionEvent subclass to this actor.
    context.system.eventStream.subscribe(self, classOf[ConnectionEvent])
    context.system.eventStream.subscribe(self, classOf[QuarantinedEvent])
    context.system.eventStream.subscribe(self, classOf[GracefulShutdownQuarantinedEvent])
    context.system.eventStream.subscribe(self, classOf[ThisActorSystemQuarantinedEvent])
  }

  override def receive: Receive = {
    case ev: AssociatedEvent =>
      updateAssociation(ev.remoteAddress, Associated)

    // keep an reference to the remote actor so that we get a Terminated message when the remote actor stops
    case ActorIdentity(_: Address, Some(ref)) =>
      // Identify carries the remote Address as its correlation id, which is why these patterns
      // match on Address.
      context.watch(ref)

    // no actor could be resolved on the remote system, so it is treated as disassociated
    case ActorIdentity(remoteAddress: Address, None) =>
      updateAssociation(remoteAddress, Disassociated)

    case t: Terminated =>
      // The actor is unwatched before its host is marked disassociated.
      context.unwatch(t.actor)
      updateAssociation(t.actor.path.address, Disassociated)

    case ev: QuarantinedEvent =>
      updateAssociation(ev.uniqueAddress.address, Quarantined(ev))

    case ev: GracefulShutdownQuarantinedEvent =>
      updateAssociation(ev.uniqueAddress.address, Disassociated)

    case ev: ThisActorSystemQuarantinedEvent =>
      updateAssociation(ev.remoteAddress.address, Quarantined(ev))

    // Any message without its own case, including ConnectionEvent types not matched above, is only
    // logged.
    case other =>
      log.info("OTHER: " + other)
  }

  private def updateAssociation(remoteAddress: Address, newStatus: ConnectStatus): Unit = {

    def processConnectStatus(remoteAddress: Address, newStatus: ConnectStatus): Unit = {

      // The map's put returns the previous status, so oldStatus is read before the new one is
      // stored.
      val oldStatus = connectionState.put(remoteAddress, newStatus)
      newStatus match {
        case Associated => processAssociated(remoteAddress)
        case Disassociated => processDisassociated(remoteAddress)
        // An address seen for the first time counts as Associated here, so it also restarts.
        // Associated (1) to Quarantined (-1) restarts; Disassociated (0) to Quarantined does not.
        case Quarantined(cause) => if (oldStatus.getOrElse(Associated) != Disassociated) processQuarantined(cause)
        case _ =>
      }

      updateMetricForRemoteHost(remoteAddress, newStatus)
    }

    def processAssociated(remoteAddress: Address) = {
      log.info("ASSOCIATED: " + remoteAddress)

      // we try to resolve the Actor on the remote host
      // the outcome of that is an ActorIdentity message, with a None or an Actor
      // we need this if a Master goes down, and comes up, then we have a reference again to that Master Actor
      // so that we can monitor that actor's lifecycle events
      // basically here we check if the remote system's actors come back to life
      checkIdentity(remoteAddress)

      updateRemoteServerQuery()
    }

    def processDisassociated(remoteAddress: Address) = {
      log.info("DISASSOCIATED: " + remoteAddress)
      updateRemoteServerQuery()
    }

    def checkIdentity(remoteAddress: Address): Unit = {

      // Appends "/user/" to the address string so the selection targets the remote user actors.
      val hostnameToActorPathTransformer = (hostname: String) => hostname + "/user/"

      RemoteServerQuery.queryActorSelection(remoteAddress.toString, hostnameToActorPathTransformer, context.system) ! Identify(remoteAddress)
    }

    def processQuarantined(cause: Any) = {
      log.warning("QUARANTINED: " + cause)

      updateRemoteServerQuery()

      restartingCommunicationSystem()
    }

    def updateRemoteServerQuery() = {
      val hostnameToActorPathTransformer = (hostname: String) => hostname + "/user/"

      // Only addresses currently stored as Associated are kept, in the map's iteration order.
      val masters: Seq[String] = connectionState.filter(_._2 == Associated).map(_._1.toString).toSeq
      log.info(s"Update connected masters $masters")
      RemoteServerQuery(
        masters,
        hostnameToActorPathTransformer,
        context.system
      )
    }

    def updateMetricForRemoteHost(remoteAddress: Address, newStatus: ConnectStatus) = {
      val key = s"${remoteAddress.host.get}:${remoteAddress.port.get}".replace('.', '_').replace(':', '-')
      val metric = s"remotes.${key}"
      // The gauge captures newStatus, so it reports a fixed 1, 0 or -1 until the next change sets
      // a new gauge.
      MetricsConfig.jmxRegistry.set("xlsatellite.connection.status", metric, new Gauge {
        override def measure(): Long = newStatus.statusCode
      })
    }

    // Statuses are compared by code, so a second Quarantined with another cause (also -1) is
    // ignored, while an unknown address is always processed.
    connectionState.get(remoteAddress) match {
      case Some(value) if value.statusCode != newStatus.statusCode =>
        processConnectStatus(remoteAddress, newStatus)
      case None =>
        processConnectStatus(remoteAddress, newStatus)
      case _ => // do nothing
    }
  }

  private def restartingCommunicationSystem() = {
    log.warning("trying to restart the communication system, because of a problem with the network connection")

    // The current map is handed over, so known statuses are passed to the restart.
    satelliteBootstrapper.restartCommunicationActorSystem(connectionState)
  }
}

object SatelliteReconnectActor {

  /**
   * The same map instance is passed in through props and to the server on restart, and this actor
   * writes to it.
   */
  type ConnectionState = MutableMap[Address, ConnectStatus]
  val emptyConnectionState: ConnectionState = MutableMap.empty[Address, ConnectStatus]

  sealed class ConnectStatus(val statusName: String, val statusCode: Int)
  private object Associated extends ConnectStatus("ASSOCIATED", 1)
  private object Disassociated extends ConnectStatus("DISASSOCIATED", 0)
  private case class Quarantined(cause: Any) extends ConnectStatus("QUARANTINED", -1)

  sealed trait ConnectionEvent
  case class AssociatedEvent(remoteAddress: Address) extends ConnectionEvent

  case class DisassociatedErrorEvent(remoteAddress: Address, cause: Throwable) extends ConnectionEvent

  def props(satelliteBootstrapper: SatelliteServer, connectionState: ConnectionState): Props =
    Props(new SatelliteReconnectActor(satelliteBootstrapper, connectionState))

  val name: String = "satelliteReconnect"

}
