package edu.lorvero.crypt

import java.io.{
  ByteArrayInputStream,
  IOException,
  InputStream
}
import java.nio.file.{
  Files,
  Path
}
import java.security.{
  DigestInputStream,
  MessageDigest,
  NoSuchAlgorithmException
}

import edu.lorvero.java.IteratorInputStream

/** Checksum utilities for files, byte streams, etc.
  *
  */
object checksum {
  /**
   * Zero padding keeps each byte at two hex digits, and a negative byte such as -1 prints as "ff".
   * The 16-byte MD5 digest becomes 32 characters.
   */
  private def to_string(ba: Array[Byte]) = ba map {"%02x".format(_)} mkString

  /** Calculate the MD5 checksum for an input stream. */
  @throws[IOException]
  @throws[NoSuchAlgorithmException]
  def md5(bytes: InputStream): String = {

    val md = MessageDigest.getInstance("MD5")
    val dis = new DigestInputStream(bytes, md)

    try {
      // Each byte read passes through the digest, so draining to end of stream hashes the whole
      // input.
      while (dis.read() != -1) {}
    } finally {
      // This also closes the caller's stream.
      dis.close
    }

    to_string(md.digest)
  }

  /** Calculate the MD5 checksum for a file. */
  def md5(path: Path): String = {

    val md = MessageDigest.getInstance("MD5")
    val is = Files.newInputStream(path)
    val dis = new DigestInputStream(is, md)

    try {
      while (dis.read() != -1) {}
    } finally {
      dis.close
    }

    to_string(md.digest)
  }

  /** Calculate the MD5 checksum for an iterator. */
  @throws[IOException]
  @throws[NoSuchAlgorithmException]
  def md5(bytes: Iterator[Byte]): String = md5(new IteratorInputStream(bytes))

  /** Calculate the MD5 checksum for an array of bytes. */
  @throws[IOException]
  @throws[NoSuchAlgorithmException]
  def md5(bytes: Array[Byte]): String = md5(new ByteArrayInputStream(bytes))
}
