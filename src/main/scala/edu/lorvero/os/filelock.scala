package edu.lorvero.os

import collection.JavaConversions._

import scala.sys.process._

import java.io._
import java.nio.channels._
import java.nio.file._
import scala.util.{ Success, Failure, Try }
import scala.util.control.Exception._
import scala.concurrent.duration._

import language.postfixOps

// Runs a function while holding a Java FileLock on the given path,
// retrying after each of the given delays if it does not succeed.
object filelock {

  /**
   * The recursive retry must stay the last call so tailrec holds.
   */
  @annotation.tailrec
  def apply[T](fn: FileChannel => T)(path: Path)(delays: Seq[FiniteDuration]): Try[T] = {

    // Can we attempt to lock the file (note that the state of the 
    //  file can and will change while we are trying to lock it).
    if (!Files.isDirectory(path.getParent)) 
      return Failure(new Exception("invalid path"))

    if (Files.exists(path) && !Files.isRegularFile(path)) 
      return Failure(new Exception("file exists but is not a regular file"))

    // Attempt to create the file just in case it doesn't exit.  It
    //  is okay if the file already exists.  If the intial file creation 
    //  is going to fail (which may be caused by a race condition) then 
    //  let's just ignore it.  If something else prevented the file from
    //  being created (e.g. insefficient user permissions), we'll catch 
    //  that condition next.
    ignoring(classOf[IOException]) {
      Files.createFile(path)
    }

    // The file may have been created out from under us in order to 
    //  cause us to fail, so let's check again.
    if (!Files.isRegularFile(path)) 
      return Failure(new Exception("file does not exist (and cannot be created)"))

    val channel = new RandomAccessFile(path.toFile, "rw").getChannel()

    val finalresult = {
      try {
        // tryLock never blocks. It returns null when another process holds the lock, and throws if
        // this JVM already holds an overlapping lock. Both cases become a Failure and are retried.
        val lock = channel.tryLock 

        if (lock != null) {
          // An exception from fn is captured here, so the lock is still released. That failure is
          // retried like a lock failure, so fn may run several times.
          val result = Try(fn(channel))
          lock.release

          result

        } else {
          Failure(new Exception("failed to aquire lock"))
        }

      } catch {
        case err: Throwable => { Failure(err) }

      } finally {
        // The channel is closed after every attempt, so fn must not keep using it after it
        // returns.
        channel.close
      }
    }

    finalresult match {
      case success @ Success(_) => success
      case failure@ _           => {
         delays.size > 0 match {
           case false => failure
           case true  => {
             // Seq(1.second, 2.seconds) allows up to three attempts, waiting 1 s and then 2 s. An
             // empty Seq means one attempt.
             Thread.sleep(delays.head toMillis )
             filelock(fn)(path)(delays.tail)
           }
        }
      }
    }
  }
}
