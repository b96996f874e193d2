/*
 * Builds a shared library and an executable linked against it with gcc, in a folder whose name has
 * a space. It checks how file classifies each path and that ldd lists the library. A second test
 * checks the copy rules and how a missing source is handled.
 */
package edu.lorvero.os

import java.nio.file.{ Files, Path }
import scala.sys.process._
import org.junit.Assert._
import org.junit.{ Rule, Test }
import org.junit.rules.TemporaryFolder

class fileTest {
  val folder = new TemporaryFolder
  @Rule def tmp = folder

  /**
   * Files.write returns the path it wrote, so the result can go straight into file(...).
   */
  def write(p: Path, text: String) = Files.write(p, text.getBytes)

  @Test def kindAndLdd() {
    val dir = tmp.newFolder("a b").toPath
    val lib = dir.resolve("libbaz.so")
    val exe = dir.resolve("prog")
    assertEquals(0, Seq("gcc", "-shared", "-fPIC", "-o", lib.toString,
                        write(dir.resolve("baz.c"), "int baz(void) { return 1; }").toString).!)
    assertEquals(0, Seq("gcc", "-no-pie", "-o", exe.toString,
                        write(dir.resolve("main.c"), "int baz(void); int main() { return baz(); }").toString,
                        "-L" + dir, "-lbaz", "-Wl,-rpath," + dir).!)
    assertEquals("directory", file(dir).kind())
    assertEquals("sharedlib", file(lib).kind())
    assertEquals("binexe", file(exe).kind())
    assertEquals("xml", file(write(dir.resolve("a.xml"), "<?xml version=\"1.0\"?>\n<a/>\n")).kind())
    assertEquals("file not found", file(dir.resolve("missing")).kind())
    // ldd gives an Option, and get throws if no listing came back.
    assertTrue(file(exe).ldd().get.contains(lib))
  }

  @Test def copyRules() {
    val src = write(tmp.newFile("a.txt").toPath, "new")
    val dest = tmp.newFolder("dest").toPath
    val old = write(dest.resolve("a.txt"), "old")
    // Returns true even though the existing file is left as it was.
    assertTrue(file(src).copyNoOverwrite(dest))
    assertEquals("old", new String(Files.readAllBytes(old)))
    assertTrue(file(src).copy(dest))
    assertEquals("new", new String(Files.readAllBytes(old)))
    // Copying a file onto its own directory succeeds and keeps its contents.
    assertTrue(file(src).copy(src.getParent))
    assertEquals("new", new String(Files.readAllBytes(src)))
    val bare = java.nio.file.Paths.get("copyRules-" + System.nanoTime)
    // A bare relative name is resolved in the working directory, so it is deleted in finally.
    try assertTrue(file(src).copy(bare)) finally Files.deleteIfExists(bare)
    val missing = dest.resolve("missing")
    assertFalse(file(missing).copy(dest.resolve("b.txt")))
    // A missing file reports -1 as its modification time.
    assertEquals(-1L, file(missing).modificationTime())
  }
}
