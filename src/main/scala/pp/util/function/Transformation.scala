package pp.util.function

import cats.Semigroup
import cats.data.NonEmptyList

/** A step from A to B that chains with other steps. */
final case class Transformation[A, B](run: A => B) {
  def apply(value: A): B = run(value)

  def andThen[C](next: Transformation[B, C]): Transformation[A, C] = Transformation(run andThen next.run)
}

object Transformation {
  /** Checks a valid value with the predicate; an invalid one passes on unchanged. */
  def apply[A](predicate: Predicate[NonEmptyList[String], A])(implicit semigroup: Semigroup[NonEmptyList[String]]): Transformation[Validated[A], Validated[A]] =
    Transformation((validated: Validated[A]) => validated.andThen(predicate(_)))
}
