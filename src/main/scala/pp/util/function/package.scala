package pp.util

import cats.data.NonEmptyList

package object function {

  /** A validation result whose errors are functional error messages. */
  type Validated[A] = cats.data.Validated[NonEmptyList[String], A]

  def functionalErrors(message: String, messages: String*): NonEmptyList[String] = NonEmptyList(message, messages.toList)
}
