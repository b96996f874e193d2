package edu.lorvero.os

import java.net.InetAddress
import java.net.NetworkInterface
import scala.collection.JavaConverters._

/**
 * Return the first network interface with a site-local, non-loopback
 * address, together with that address, or with `loopback` set the
 * interface holding the loopback address.
 */
object ipaddr {
  /**
   * "First" follows the platform's enumeration order of interfaces and of addresses within each
   * interface.
   */
  def apply(loopback: Boolean = false ): Option[(NetworkInterface, InetAddress)] =  {
    val interfaces = NetworkInterface.getNetworkInterfaces().asScala
    if (loopback) {
      val lb = InetAddress.getLoopbackAddress
      for (i <- interfaces; a <- i.getInetAddresses().asScala) {
        // Equality with the JVM's loopback address means only that one loopback form matches, not
        // every loopback address.
        if (a.isLoopbackAddress && (lb == a)) return Some(i,a)
      }
    } else {
      for (i <- interfaces; a <- i.getInetAddresses().asScala) {
        if (! a.isLoopbackAddress() && a.isSiteLocalAddress()) return Some(i,a)
      }
    }
    None
  }
}
