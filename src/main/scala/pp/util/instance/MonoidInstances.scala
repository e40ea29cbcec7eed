package pp.util.instance

import cats.{Monoid, Semigroup}

object MonoidInstances {

  implicit def listMonoid[A]: Monoid[List[A]] = new Monoid[List[A]] {
    override def empty: List[A] = List.empty
    override def combine(x: List[A], y: List[A]): List[A] = x ++ y
  }

  /** Pairs combined per key, the values of one key with their Semigroup (word counts, for one). */
  implicit def traversableTuplesMonoid[K, V](implicit semigroup: Semigroup[V]): Monoid[List[(K, V)]] = new Monoid[List[(K, V)]] {
    override def empty: List[(K, V)] = List.empty
    override def combine(x: List[(K, V)], y: List[(K, V)]): List[(K, V)] =
      (x ++ y).foldLeft(Map.empty[K, V]) { case (acc, (key, value)) =>
        acc.updated(key, acc.get(key).fold(value)(semigroup.combine(_, value)))
      }.toList
  }
}
