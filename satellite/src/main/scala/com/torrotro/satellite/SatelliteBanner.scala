package com.torrotro.satellite

import java.io.PrintStream
import java.time.Year

import org.springframework.boot.Banner
import org.springframework.core.env.Environment

class SatelliteBanner extends Banner {
  override def printBanner(environment: Environment, sourceClass: Class[_], out: PrintStream): Unit = {
    out.println("XL Satellite")
    // Year is read on each call, so the range ends at the current year.
    out.println(s"(c) 2008-${Year.now()} Example Vendor")
  }
}
