/*
 * Checks that retry returns the first success or the last failure, and that typestr reports a
 * value's static type.
 */
package edu.lorvero.util

import scala.concurrent.duration._
import scala.util.Success
import org.junit.Assert._
import org.junit.Test

class utilTest {
  @Test def retryUntilSuccess() {
    var tries = 0
    def attempt() = { tries += 1; if (tries < 3) throw new Exception("try " + tries) else tries }
    assertEquals(Success(3), retry(attempt())(Seq(1.milli, 1.milli, 1.milli)))
    tries = -10
    // Tries go -9, -8, -7: one attempt plus one per delay, and the last exception is returned.
    assertEquals("try -7", retry(attempt())(Seq(1.milli, 1.milli)).failed.get.getMessage)
  }

  @Test def staticTypeName() {
    val s: Seq[Int] = List(1)
    // The static type Seq is reported, not List.
    assertEquals("scala.collection.Seq", typestr(s))
  }
}
