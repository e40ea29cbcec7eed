/*
 * Checks that a coin-flip guess which throws on a miss still ends with the winning message when
 * wrapped with retries, and repeats the check over five runs.
 */
package pp.util.ops

import com.typesafe.scalalogging.Logger
import org.scalatest._
import org.scalatest.concurrent.ScalaFutures
import org.scalatest.flatspec.AnyFlatSpec
import org.scalatest.matchers.should.Matchers

import scala.concurrent.duration._

class SideEffectsSpec extends AnyFlatSpec with Matchers with ScalaFutures with EitherValues {

  private val log = Logger(this.getClass)

  "Enhanced function invocation" should "eventually succeed due to retries when it fails initially" in {
    import SideEffectsTestHelper._

    val playGame: CoinFlip.Value => Either[Throwable, String] = playHeadOrTail

    log.info("Executing the test 5 times as the playGame fails sporadically")
    for (counter <- 1 to 5) {
      log.info("Run: {}", counter)
      // IllegalStateException is given as the retryable type because playHeadOrTail throws it on a
      // wrong guess.
      val eventualResult = playGame.evaluateSideEffectToFutureWithError(
        CoinFlip.Head,
        delay = 500.milliseconds,
        maxRetries = 10,
        backoffDecayFunction = Linear,
        retryOnThrowables = classOf[IllegalStateException].toRetryableExceptions)
      // Waits up to one minute and polls every second, which has to cover the repeated 500 ms
      // delays.
      whenReady(eventualResult, timeout(1.minute), interval(1.second)) {
        result => {
          result.isRight shouldBe true
          result.right.value shouldBe "Yay! you guessed right"
        }
      }
    }
  }

}
