package edu.lorvero.os

object system {
  // Process id, from the C library.
  val pid = CLibrary.INSTANCE.getpid()

  /**
   * Any architecture other than aarch64 is reported as x86_64.
   */
  val arch = if ("aarch64".equals(System.getProperty("os.arch"))) { "arm64" } else { "x86_64" }
}
