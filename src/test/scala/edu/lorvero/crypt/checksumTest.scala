/*
 * Checks that checksum.md5 gives one and the same expected digest for the same three bytes,
 * whether they come as a stream, a file, an iterator or an array.
 */
package edu.lorvero.crypt

import java.io.ByteArrayInputStream
import java.nio.file.Files
import org.junit.Assert._
import org.junit.Test

class checksumTest {
  @Test def md5OfFourInputs() {
    val bytes = "abc".getBytes
    val path = Files.createTempFile("checksum", ".txt")
    Files.write(path, bytes)
    val digests = List(checksum.md5(new ByteArrayInputStream(bytes)), checksum.md5(path),
                       checksum.md5(bytes.iterator), checksum.md5(bytes))
    Files.delete(path)
    assertEquals(List.fill(4)("900150983cd24fb0d6963f7d28e17f72"), digests)
  }
}
