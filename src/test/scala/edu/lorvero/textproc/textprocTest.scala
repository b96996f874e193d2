/*
 * Covers the text helpers: timestamp formats, parsing times with one or several formats, picking
 * elements out of an XML stream with or without a declaration, and tilde expansion, including a
 * home directory with a backslash and a dollar sign.
 */
package edu.lorvero.textproc

import java.io.ByteArrayInputStream
import java.nio.file.Files
import java.text.ParseException
import java.util.Calendar
import edu.lorvero.text.timestamp
import org.junit.Assert._
import org.junit.Test

class textprocTest {
  @Test def timestamps() {
    assertEquals(Calendar.getInstance.get(Calendar.YEAR).toString, timestamp("yyyy"))
    // POSIX gives epoch milliseconds, allowed within 10 seconds of now.
    assertTrue(math.abs(timestamp("POSIX").toLong - System.currentTimeMillis) < 10000)
  }

  @Test def timeParsing() {
    // 2020-01-01 UTC is 1577836800 s. Adding 86400 for a day and 11040 for 03:04 gives 1577934240
    // s, then times 1000.
    assertEquals(1577934240000L, time("yyyy-MM-dd HH:mm z")("2020-01-02 03:04 UT"))
    // "HH:mm" fails, and the first of the two that parse wins.
    assertEquals(1577934240000L, time(Seq("HH:mm", "yyyy-MM-dd HH:mm z", "yyyy-MM-dd"))("2020-01-02 03:04 UT"))
    try {
      // fail throws AssertionError, which the ParseException case does not catch, so it escapes.
      time(Seq("HH:mm"))("noon")
      fail("no format parses")
    } catch { case _: ParseException => }
  }

  @Test def xmlElements() {
    // Three top-level elements with no single root; the &amp; decodes to & in the text.
    val text = "<a x=\"1\" xml:lang=\"en\"><b>t &amp; u</b></a><c/><a><b>v</b></a>"
    val fromStream = stream.xml(new ByteArrayInputStream(text.getBytes))("a").toList
    assertEquals(List("t & u", "v"), fromStream.map(_.text))
    assertEquals("1", (fromStream.head \ "@x").text)
    assertEquals("en", fromStream.head.attributes.asAttrMap("xml:lang"))
    val path = Files.createTempFile("stream", ".xml")
    // The declaration means this document is parsed as it is, with r as its root.
    Files.write(path, ("<?xml version=\"1.0\"?>\n<!DOCTYPE r>\n<r>" + text + "</r>").getBytes)
    assertEquals(List("t & u", "v"), stream.xml(path)("b").toList.map(_.text))
    Files.delete(path)
  }

  @Test def tildeExpansion() {
    val home = System.getProperty("user.home")
    assertEquals(home + "/x", tilde.expand("~/x"))
    assertEquals("~x", tilde.expand("~x"))
    assertEquals("file:" + home + "/x", tilde.expand(true)("file:~/x"))
    System.setProperty("user.home", "C:\\Users\\$x")
    // The replacement is used literally, so $ and \ survive.
    try assertEquals("file:C:\\Users\\$x/y", tilde.expand(true)("file:~/y"))
    finally System.setProperty("user.home", home)
  }
}
