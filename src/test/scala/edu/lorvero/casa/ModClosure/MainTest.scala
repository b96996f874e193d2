/*
 * Runs Main on small modules built with gcc in a temporary folder, then checks what it leaves
 * behind. It expects outside libraries copied into the module, rpaths rewritten as chrpath reports
 * them, and a program that still runs once the outside copy is gone. The tests need gcc, chrpath
 * and rm on the path. They inspect the tree, the printed log or the error message.
 */
package edu.lorvero.casa.ModClosure

import java.nio.file.{ Files, Path }
import scala.sys.process._
import org.junit.Assert._
import org.junit.{ Rule, Test }
import org.junit.rules.TemporaryFolder

class MainTest {
  val folder = new TemporaryFolder
  @Rule def tmp = folder

  /**
   * Asserts exit status 0, so a failed compile stops the test at that step.
   */
  def gcc(args: String*) = assertEquals(0, Process("gcc" +: args).!)

  def write(p: Path, text: String) = Files.write(p, text.getBytes).toString

  // An outside libbar.so, and a module whose lib/libfoo.so needs it through an rpath that
  // chrpath can shorten, and whose bin/prog needs libfoo.so.
  def module(rpath: String, binRpath: String): (Path, Path) = {
    val out = tmp.newFolder("out").toPath
    val mod = tmp.newFolder("a mod").toPath
    Files.createDirectories(mod.resolve("bin"))
    Files.createDirectories(mod.resolve("lib"))
    gcc("-shared", "-fPIC", "-o", out.resolve("libbar.so").toString,
        write(out.resolve("bar.c"), "int bar(void) { return 42; }"))
    // The 60-character dummy directory gives chrpath room to write a shorter rpath in place.
    // --disable-new-dtags makes it an RPATH, which is what the RPATH= checks read.
    gcc("-shared", "-fPIC", "-o", mod.resolve("lib/libfoo.so").toString,
        write(out.resolve("foo.c"), "int bar(void); int foo(void) { return bar() + 1; }"),
        "-L" + out, "-lbar", "-Wl,-rpath," + rpath + "/" + "x" * 60 + ":" + out, "-Wl,--disable-new-dtags")
    gcc("-no-pie", "-o", mod.resolve("bin/prog").toString,
        write(out.resolve("main.c"), "#include <stdio.h>\nint foo(void); int main() { printf(\"%d\\n\", foo()); return 0; }"),
        "-L" + mod.resolve("lib"), "-lfoo", "-L" + out, "-Wl,-rpath," + binRpath, "-Wl,--disable-new-dtags")
    (mod, out)
  }

  def rpath(lib: Path) = Seq("chrpath", "-l", lib.toString).!!

  def deleteTree(p: Path) = Seq("rm", "-r", p.toString).!

  @Test def bundlesOutsideLibraries() {
    val (mod, out) = module("/opt", "$ORIGIN/../lib")
    Main.main(Array(mod.toString, "exclude=/lib:/usr/lib"))
    assertTrue(Files.isRegularFile(mod.resolve("lib/libbar.so")))
    assertTrue(rpath(mod.resolve("lib/libfoo.so")).trim.endsWith("RPATH=$ORIGIN"))
    deleteTree(out)
    // prog prints foo(), which is bar() + 1 = 43. Because out was deleted first, this proves the
    // copy in mod/lib is the one loaded.
    assertEquals("43", Seq(mod.resolve("bin/prog").toString).!!.trim)
  }

  @Test def libArgumentAndRelativePaths() {
    val (mod, _) = module("$ORIGIN/keep", "$ORIGIN/../ext:$ORIGIN/../lib")
    // the lib= directory serves every module, and not only the first
    Main.main(Array(tmp.newFolder("empty").toString, mod.toString, "lib=" + mod.resolve("ext"), "exclude=/lib:/usr/lib", "--preserve-relative-paths"))
    assertTrue(Files.isRegularFile(mod.resolve("ext/libbar.so")))
    // With --preserve-relative-paths the $ORIGIN entry is kept, and only the absolute out entry is
    // replaced, here by $ORIGIN/../ext for the lib= directory.
    assertTrue(rpath(mod.resolve("lib/libfoo.so")).trim.endsWith("RPATH=$ORIGIN/keep/" + "x" * 60 + ":$ORIGIN/../ext"))
  }

  @Test def unlistedAndUnshortenedLibrariesAreReported() {
    val (mod, out) = module("/opt", "$ORIGIN/../lib")
    // a library for another machine, which ldd cannot list, and one whose rpath is too short
    val arm = Files.copy(out.resolve("libbar.so"), mod.resolve("lib/libarm.so"))
    val elf = new java.io.RandomAccessFile(arm.toFile, "rw")
    elf.seek(18)  // e_machine: 183, AArch64
    // Only the low byte of the two-byte field is written.
    elf.write(183)
    elf.close()
    gcc("-shared", "-fPIC", "-o", mod.resolve("lib/libshort.so").toString, out.resolve("bar.c").toString,
        "-Wl,-rpath,/a", "-Wl,--disable-new-dtags")
    val log = new java.io.ByteArrayOutputStream
    Console.withOut(log) { Main.main(Array(mod.toString, "exclude=/lib:/usr/lib")) }
    // The failure for libshort is printed rather than ending the run, and libfoo is still
    // rewritten.
    assertTrue(log.toString.contains("rpath update failed: " + mod.resolve("lib/libshort.so")))
    assertTrue(rpath(mod.resolve("lib/libfoo.so")).trim.endsWith("RPATH=$ORIGIN"))
  }

  @Test def binWithoutLibraryDirectoryStops() {
    val mod = tmp.newFolder("mod").toPath
    Files.createDirectories(mod.resolve("bin"))
    try {
      Main.main(Array(mod.toString))
      fail("no library directory was accepted")
    } catch {
      // fail also throws AssertionError, but its message lacks the expected text, so the assertion
      // below still rejects that case.
      case e: AssertionError =>
        assertTrue(e.getMessage.contains("must specify a library (lib=...) when module has no 'lib' directory"))
    }
    // a bare lib= name is made in the working directory
    val lib = java.nio.file.Paths.get("MainTest-" + System.nanoTime)
    try {
      Main.main(Array(mod.toString, "lib=" + lib))
      assertTrue(Files.isDirectory(lib))
    } finally Files.deleteIfExists(lib)
  }
}
