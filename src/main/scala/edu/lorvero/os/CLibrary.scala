package edu.lorvero.os

import com.sun.jna.{ Library, Native }

// The C library, reached through JNA.
trait CLibrary extends Library {
  def getpid(): Int
}

object CLibrary {
  val INSTANCE: CLibrary = Native.load("c", classOf[CLibrary])
}
