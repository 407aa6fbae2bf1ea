/*
 * Creates the task-sys system, loading classes through ClassLoaderUtils.classLoader as set when
 * called.
 */
package com.torrotro.satellite.engine

import com.torrotro.deployit.engine.tasker.satellite.Paths
import com.torrotro.xlplatform.utils.ClassLoaderUtils
import com.typesafe.config.Config
import org.apache.pekko.actor.ActorSystem

object SatelliteSystem {
  def newActorSystem(config: Config): ActorSystem = ActorSystem(Paths.systemName, config, ClassLoaderUtils.classLoader)
}
