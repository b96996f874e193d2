package edu.lorvero.textproc

import java.text._
import scala.util._

object time {

  import edu.lorvero.text.timestamp

  // a trailing "UT" is completed to "UTC" so the zone can be parsed
  def apply(format: String = "yyyyMMdd.HHmmss")(time_string: String =
              timestamp(format)) = {
    val ts =
      if (time_string endsWith "UT")
        time_string + "C"
      else time_string
    val formatter = new SimpleDateFormat(format)
    // Result is epoch milliseconds.
    formatter.parse(ts).getTime
  }

  // tries each format in turn; the first successful parse wins
  def apply(formats: Seq[String])(time_string: String) = {
    val ts =
      if (time_string endsWith "UT") time_string + "C"
      else time_string
    // The seed is a Failure (division by zero), so the first format is always tried. With no
    // formats, that ArithmeticException is thrown.
    formats.foldLeft(Try(1L / 0L)) { (acc, fmt) =>
      acc match {
        case Success(_) => acc
        case Failure(_) => {
          val formatter = new SimpleDateFormat(fmt)
          Try(formatter.parse(ts).getTime)
        }
      }
    } match {
      case Success(value) => value
      case Failure(err)   => throw err
    }
  }

}
