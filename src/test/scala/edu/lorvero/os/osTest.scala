/*
 * Tests system helpers against the running JVM and the local file system: the process id, the
 * loopback address, file locking, and the directory stream. The last test forces the stream step
 * by step while creating and deleting files, then checks that the watch ends once the stream does.
 */
package edu.lorvero.os

import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.file.Files
import scala.concurrent.duration._
import org.junit.Assert._
import org.junit.{ Rule, Test }
import org.junit.rules.TemporaryFolder

class osTest {
  val folder = new TemporaryFolder
  @Rule def tmp = folder

  @Test def pidIsThisProcess() {
    assertEquals(ProcessHandle.current.pid, system.pid.toLong)
  }

  @Test def loopbackAddress() {
    // The pattern throws MatchError if ipaddr gives None.
    val Some((i, a)) = ipaddr(true)
    assertTrue(i.isLoopback)
    assertEquals("127.0.0.1", a.getHostAddress)
  }

  @Test def filelockRunsUnderTheLock() {
    val p = tmp.getRoot.toPath.resolve("lock")
    val write = (ch: java.nio.channels.FileChannel) => ch.write(ByteBuffer.wrap("hello".getBytes))
    // The Try carries the function's result, here 5 bytes written.
    assertEquals(5, filelock(write)(p)(Nil).get)
    assertTrue(filelock(write)(tmp.newFolder("dir").toPath)(Nil).isFailure)
    assertTrue(filelock(write)(java.nio.file.Paths.get("/proc/lock"))(Nil).isFailure)
    val held = new RandomAccessFile(p.toFile, "rw").getChannel
    val lock = held.lock
    // While another channel holds the lock, the call fails even with the two 10 ms waits given.
    assertTrue(filelock(write)(p)(Seq(10.millis, 10.millis)).isFailure)
    lock.release
    held.close
    assertTrue(filelock(write)(p)(Nil).isSuccess)
  }

  @Test def filesPresentThenCreated() {
    val dir = tmp.getRoot.toPath
    val a = Files.createFile(dir.resolve("a.txt"))
    Files.createFile(dir.resolve("b.log"))
    val files = stream.files(dir, Set(".txt"), (1, stream.TimeUnits.Seconds))
    // Forcing head lists the directory; b.log is filtered out by extension.
    assertEquals(a, files.head)
    val c = Files.createFile(dir.resolve("c.txt"))
    Files.createFile(dir.resolve("d.log"))
    Files.delete(a)
    Files.createFile(a)
    // a was recreated but its canonical path was already streamed, so only c follows. toList ends
    // after the 1-second poll finds nothing new.
    assertEquals(List(a, c), files.toList)
    // the watch ends with the stream
    val watches = Thread.getAllStackTraces.keySet.toArray(Array[Thread]()).filter(_.getName == "FileSystemWatchService")
    watches.foreach(_.join(5000))
    assertFalse(watches.exists(_.isAlive))
    // A regular file streams itself even though its extension does not match.
    assertEquals(List(c), stream.files(c, Set(".log"), (1, stream.TimeUnits.Seconds)).toList)
  }
}
