package pp.util

import monix.eval.Task
import monix.execution.Scheduler
import pp.util.domain.Migration
import pp.util.encoder.CsvEncoder
import shapeless.ops.hlist.Align
import shapeless.ops.record.{Keys, Merger, ToMap}
import shapeless.ops.hlist.ToTraversable
import shapeless.{Generic, HList, LabelledGeneric}

import scala.concurrent.Future
import scala.concurrent.duration.FiniteDuration

package object ops {

  implicit class ProductOps[A](val product: A) extends AnyVal {

    /** Each field as a quoted CSV cell. */
    def toCSV[R <: HList](implicit generic: Generic.Aux[A, R], encoder: CsvEncoder[R]): List[String] =
      encoder.encode(generic.to(product)).map(cell => "\"" + cell + "\"")

    def toMap[R <: HList](implicit generic: LabelledGeneric.Aux[A, R], toMap: ToMap.Aux[R, Symbol, Any]): Map[String, Any] =
      toMap(generic.to(product)).map { case (key, value) => key.name -> value }

    def fieldNames[R <: HList, K <: HList](implicit generic: LabelledGeneric.Aux[A, R], keys: Keys.Aux[R, K],
                                          toList: ToTraversable.Aux[K, List, Symbol]): List[String] =
      keys().toList.map(_.name)

    def migrateTo[B](implicit migration: Migration[A, B]): B = migration(product)

    /** This value with the fields that `other` has too taken from `other`. */
    def overwriteWith[B, R <: HList, S <: HList, M <: HList](other: B)(implicit generic: LabelledGeneric.Aux[A, R],
                                                                      otherGeneric: LabelledGeneric.Aux[B, S],
                                                                      merger: Merger.Aux[R, S, M],
                                                                      align: Align[M, R]): A =
      generic.from(align(merger(generic.to(product), otherGeneric.to(other))))
  }

  /** How the delay between retries grows. */
  sealed trait BackoffDecayFunction {
    def nextDelay(initial: FiniteDuration, attempt: Int): FiniteDuration
  }

  /** The delay grows by the initial delay at each retry. */
  case object Linear extends BackoffDecayFunction {
    override def nextDelay(initial: FiniteDuration, attempt: Int): FiniteDuration = initial * attempt.toLong
  }

  /** The throwables on which a side effect is tried again. */
  final case class RetryableExceptions(classes: Set[Class[_ <: Throwable]]) {
    def contains(error: Throwable): Boolean = classes.exists(_.isInstance(error))
  }

  implicit class RetryableThrowableClass(val throwableClass: Class[_ <: Throwable]) extends AnyVal {
    def toRetryableExceptions: RetryableExceptions = RetryableExceptions(Set(throwableClass))
  }

  implicit class SideEffects[A, B](val sideEffect: A => Either[Throwable, B]) extends AnyVal {

    /**
     * Runs the side effect, retrying up to `maxRetries` times when it fails or throws with a retryable throwable,
     * waiting longer each time as the backoff function says.
     */
    def evaluateSideEffectToFutureWithError(input: A, delay: FiniteDuration, maxRetries: Int,
                                            backoffDecayFunction: BackoffDecayFunction,
                                            retryOnThrowables: RetryableExceptions)
                                           (implicit scheduler: Scheduler = Scheduler.global): Future[Either[Throwable, B]] = {
      def attempt(number: Int): Task[Either[Throwable, B]] =
        Task(sideEffect(input)).onErrorHandle(Left(_)).flatMap {
          case Left(error) if retryOnThrowables.contains(error) && number <= maxRetries =>
            attempt(number + 1).delayExecution(backoffDecayFunction.nextDelay(delay, number))
          case result => Task.now(result)
        }
      attempt(1).runToFuture
    }
  }
}
