/*
 * Handles SyncPlugins by extracting the extensions uploaded for that task with the satellite's
 * config, then replies to the sender with the extraction's result.
 */
package com.torrotro.satellite

import com.torrotro.satellite.protocol.SyncPlugins
import com.torrotro.satellite.service.ExtensionsService
import com.torrotro.satellite.utils.AssociatedEventActorDecorator
import org.apache.pekko.actor.{Actor, Props}

object PluginManagementActor {
  def props: Props = Props[PluginManagementActor]()

  val name = "pluginManagement"
}

class PluginManagementActor extends Actor with AssociatedEventActorDecorator {
  def receive: Receive = {
    case SyncPlugins(taskId) =>
      sender() ! ExtensionsService.extractExtensionsFromTaskDir(taskId, SatelliteConfig(context.system))
  }
}
