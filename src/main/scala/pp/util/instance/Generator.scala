package pp.util.instance

import org.scalacheck.Arbitrary

object Generator {

  /** A random value from the Arbitrary in scope. */
  def random[A](implicit arbitrary: Arbitrary[A]): A =
    Iterator.continually(arbitrary.arbitrary.sample).collectFirst { case Some(value) => value }.get
}
