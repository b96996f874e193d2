package edu.lorvero.os

import java.nio.file.{ Files, Path }
import scala.sys.process._
import org.junit.Assert._
import org.junit.{ Rule, Test }
import org.junit.rules.TemporaryFolder

class traverseTest {
  import traverse.Options._

  val folder = new TemporaryFolder
  @Rule def tmp = folder

  def tree(): Path = {
    val d = tmp.newFolder("d").toPath
    Files.createDirectories(d.resolve("sub"))
    Files.createFile(d.resolve("f1.txt"))
    Files.createFile(d.resolve("sub/f2.txt"))
    // a pipe is no entry of the walk, and the walk goes on past it
    Seq("mkfifo", d.resolve("pipe").toString, d.resolve("sub/pipe").toString).!
    d
  }

  // The walk gives each of the tree's four entries once, in the order its options ask for.
  def check(d: Path, options: traverse.Options.Value*) {
    val walk = traverse(options: _*)(d).map(d.relativize(_).toString).toList
    val at = walk.zipWithIndex.toMap
    assertEquals(4, walk.size)
    assertEquals(Set("", "f1.txt", "sub", "sub/f2.txt"), at.keySet)
    if (options.contains(BreadthFirst)) assertTrue(at("") == 0 && at("sub/f2.txt") == 3)
    else if (options.contains(PreOrder)) assertTrue(at("") == 0 && at("sub") < at("sub/f2.txt"))
    else assertTrue(at("") == 3 && at("sub/f2.txt") < at("sub"))
  }

  @Test def plainOrders() {
    val d = tree()
    check(d)
    check(d, PreOrder)
    check(d, BreadthFirst)
  }

  @Test(timeout = 20000) def avoidCyclesWalksEachDirectoryOnce() {
    val d = tree()
    Files.createSymbolicLink(d.resolve("sub/loop"), d)
    check(d, AvoidCycles, FollowLinks)
    check(d, AvoidCycles, FollowLinks, PreOrder)
    check(d, AvoidCycles, FollowLinks, BreadthFirst)
  }
}
