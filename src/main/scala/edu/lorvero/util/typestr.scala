/*
 * Names v's static type T through its ClassTag string, not v's runtime class.
 */
package edu.lorvero.util

import reflect._

object typestr {
  def apply[T](v: T)(implicit ev: ClassTag[T]) = ev.toString()
}
