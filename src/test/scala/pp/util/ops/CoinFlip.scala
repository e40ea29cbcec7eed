/*
 * Two-valued enumeration giving the faces a coin flip can show.
 */
package pp.util.ops

object CoinFlip extends Enumeration {
  val Head, Tail = Value
}
