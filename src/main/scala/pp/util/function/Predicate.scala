package pp.util.function

import cats.Semigroup
import cats.data.Validated.{Invalid, Valid}
import cats.syntax.semigroup._

/** A check of a value: valid with the value, or invalid with errors of type E. */
sealed trait Predicate[E, A] {

  def apply(value: A)(implicit semigroup: Semigroup[E]): cats.data.Validated[E, A]

  def run(implicit semigroup: Semigroup[E]): A => Either[E, A] = value => apply(value).toEither

  /** Valid when both are; the errors of both otherwise. */
  def and(that: Predicate[E, A]): Predicate[E, A] = Predicate.And(this, that)

  /** Valid when either is; the errors of both otherwise. */
  def or(that: Predicate[E, A]): Predicate[E, A] = Predicate.Or(this, that)
}

object Predicate {

  private final case class Pure[E, A](check: A => cats.data.Validated[E, A]) extends Predicate[E, A] {
    override def apply(value: A)(implicit semigroup: Semigroup[E]): cats.data.Validated[E, A] = check(value)
  }

  private final case class And[E, A](left: Predicate[E, A], right: Predicate[E, A]) extends Predicate[E, A] {
    override def apply(value: A)(implicit semigroup: Semigroup[E]): cats.data.Validated[E, A] =
      (left(value), right(value)) match {
        case (Invalid(e1), Invalid(e2)) => Invalid(e1 |+| e2)
        case (Invalid(e), _)            => Invalid(e)
        case (_, Invalid(e))            => Invalid(e)
        case _                          => Valid(value)
      }
  }

  private final case class Or[E, A](left: Predicate[E, A], right: Predicate[E, A]) extends Predicate[E, A] {
    override def apply(value: A)(implicit semigroup: Semigroup[E]): cats.data.Validated[E, A] =
      left(value) match {
        case Valid(a) => Valid(a)
        case Invalid(e1) => right(value) match {
          case Valid(a)    => Valid(a)
          case Invalid(e2) => Invalid(e1 |+| e2)
        }
      }
  }

  def apply[E, A](check: A => cats.data.Validated[E, A]): Predicate[E, A] = Pure(check)

  /** Valid when `fn` holds, invalid with `error` otherwise. */
  def lift[E, A](error: E, fn: A => Boolean): Predicate[E, A] =
    Pure(value => if (fn(value)) Valid(value) else Invalid(error))
}
