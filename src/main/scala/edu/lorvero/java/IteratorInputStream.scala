package edu.lorvero.java

import java.io.InputStream

// An InputStream that reads its bytes from an iterator.
class IteratorInputStream(bytes: Iterator[Byte]) extends InputStream {
  // Each byte is given as 0..255, and -1 marks the end of the iterator.
  override def read(): Int = if (bytes.hasNext) bytes.next & 0xff else -1
}
