/*
 * Reruns a by-name computation after each failure, sleeping the next delay first, until it
 * succeeds or the delays run out.
 */
package edu.lorvero.util

import scala.concurrent.duration.FiniteDuration
import scala.util.{ Failure, Success, Try }

/** Retry helper, example:
  *
  *   val delays = Seq[FiniteDuration](200 millis, 2 second, 1 second)
  *   retry(myfuncion(3))(delays)
  *
  */
object retry {
  @scala.annotation.tailrec
  def apply[T](fn: => T)(delays: Seq[FiniteDuration]): Try[T] =
    Try { fn } match {
      case Success(v)                 => Success(v)
      // With no delays left the latest failure is returned, so three delays allow four attempts.
      case Failure(e) if delays.size <= 0 => Failure(e)
      case Failure(e)                 =>
        Thread.sleep(delays.head.toMillis)
        retry(fn)(delays.tail)
    }
}
