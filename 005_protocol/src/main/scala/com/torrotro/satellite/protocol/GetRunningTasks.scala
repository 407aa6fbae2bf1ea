package com.torrotro.satellite.protocol

/**
 * One shared instance with no fields, so every use is the same object.
 */
case object GetRunningTasks
