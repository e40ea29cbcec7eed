package pp.util.function

import cats.Monoid
import monix.eval.Task
import monix.execution.{CancelableFuture, Scheduler}

object ExecutionUtility {

  /** Maps every value in parallel and combines the results with the Monoid in scope. */
  def mapReduce[A, B](values: Iterable[A])(fn: A => B)(implicit monoid: Monoid[B], scheduler: Scheduler = Scheduler.global): CancelableFuture[B] =
    Task.parTraverse(values.toList)(value => Task(fn(value)))
      .map(results => monoid.combineAll(results))
      .runToFuture
}
