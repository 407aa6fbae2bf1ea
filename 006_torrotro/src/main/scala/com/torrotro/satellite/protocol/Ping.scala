package com.torrotro.satellite.protocol

case object Ping

case class PingReply(uptime: Long) {
  override def toString = s"I'm live for $uptime seconds"
}
