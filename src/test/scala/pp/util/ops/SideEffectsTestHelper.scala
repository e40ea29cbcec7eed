/*
 * A fair coin-flip guess that fails at random.
 */
package pp.util.ops

import cats.implicits._

import scala.util.Random

object SideEffectsTestHelper {

  import CoinFlip._

  def playHeadOrTail(guess: CoinFlip.Value): Either[Throwable, String] =
    (if (new Random().nextBoolean()) Head else Tail) match {
      case outcome if outcome == guess => Either.right("Yay! you guessed right")
      // The throw runs before Either.left is applied, so a miss surfaces as an
      // IllegalStateException and never as a Left.
      case _ => Either.left(throw new IllegalStateException("Oopsie!")) // Won't be caught here, see side-effects spec
    }
}
