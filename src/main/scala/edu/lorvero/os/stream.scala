package edu.lorvero.os

import java.nio.file.Path
import java.nio.file.Files
import java.nio.file.FileSystems
import java.nio.file.WatchService
import java.nio.file.StandardWatchEventKinds._
import java.util.concurrent.TimeUnit
import scala.collection.JavaConverters._
import scala.util.Try

object stream {
  object TimeUnits extends Enumeration {
    val Days, Hours, Microseconds, Milliseconds, Minutes, Nanoseconds, Seconds = Value
  }

  private val timeUnitConversion = Map(
    TimeUnits.Days -> TimeUnit.DAYS,
    TimeUnits.Hours -> TimeUnit.HOURS,
    TimeUnits.Microseconds -> TimeUnit.MICROSECONDS,
    TimeUnits.Milliseconds -> TimeUnit.MILLISECONDS,
    TimeUnits.Minutes -> TimeUnit.MINUTES,
    TimeUnits.Nanoseconds -> TimeUnit.NANOSECONDS,
    TimeUnits.Seconds -> TimeUnit.SECONDS
  )

  /**
   * Returns a stream of Paths to regular files in `dir` whose names end
   * with any one of the strings in `ext`. Files already present in the
   * directory are streamed first, followed by those created later. Each
   * file is streamed only once. The stream ends when no new file shows up
   * within `wait`, or when watching fails. If `dir` is a regular file, the
   * stream holds just that file.
   */
  def files(
    dir: Path,
    ext: Set[String],
    wait: (Long, TimeUnits.Value)
  ): Stream[Path] = {

    // A regular file streams itself; anything else that isn't a directory
    // gives an empty stream.
    if (Files.isRegularFile(dir) ) {
      return dir #:: Stream.empty
    } else if (!Files.isDirectory(dir)) {
      return Stream.empty
    }

    def stream_files(
      waiting: List[Path],
      watcher: WatchService,
      repeat: Set[String]
    ): Stream[Path] = waiting match {
      case Nil => {
        try {
          // Poll returns null on timeout, so pollEvents throws and the catch below ends the
          // stream.
          val key = watcher.poll(wait._1, timeUnitConversion(wait._2))
          val files = for {
            e <- key.pollEvents.asScala
            // Overflow and other event kinds are dropped, so files lost to an overflow are never
            // streamed.
            if ENTRY_CREATE.equals(e.kind)
            p = dir.resolve(e.context.asInstanceOf[Path])
            if Files.isRegularFile(p) && ext.exists(p.toString.endsWith(_))
          } yield p
          // Without reset the key is not signalled again and no later creations arrive.
          key.reset
          stream_files(files.toList, watcher, repeat)
        } catch {
          case _:Throwable => {
            // Poll timed out (no key), the thread was interrupted, or
            // the watch failed; the stream ends, and so does the watch.
            watcher.close
            return Stream.empty
          }
        }
      }
      case hd::tl => {
        // Canonical paths let a file seen both in the listing and in a create event stream once;
        // this set grows with every file streamed.
        val canonical_path = hd.toFile.getCanonicalPath
        if (!repeat(canonical_path)) {
          // The tail is lazy, so the next poll runs only when the stream is read that far.
          hd #:: stream_files(
            tl,
            watcher,
            repeat + canonical_path
          )
        } else {
          stream_files(tl, watcher, repeat)
        }
      }
    }
    // lazy, so that failing to make it also ends in the catch below
    lazy val watcher = FileSystems.getDefault().newWatchService()
    try {
      // Registering before listing keeps files created in between from being missed.
      dir.register(watcher, ENTRY_CREATE)
      val waiting = dir.toFile.listFiles.filter(
        f => f.isFile && ext.exists(f.getName.endsWith(_))
      )
      stream_files(waiting.toList.map(_.toPath), watcher, Set())
    } catch {
      case _:Throwable => { Try(watcher.close); Stream.empty }
    }
  }
}
