package pp.util.instance

import cats.Monoid
import shapeless.labelled.{FieldType, field}
import shapeless.{::, HList, HNil, Lazy}

/** Monoids of labelled HLists: the empty value of each field, as a migration needs for the fields it adds. */
trait ShapelessMonoidInstances {

  implicit val hnilMonoid: Monoid[HNil] = new Monoid[HNil] {
    override def empty: HNil = HNil
    override def combine(x: HNil, y: HNil): HNil = HNil
  }

  implicit def hconsMonoid[K, H, T <: HList](implicit head: Lazy[Monoid[H]], tail: Monoid[T]): Monoid[FieldType[K, H] :: T] =
    new Monoid[FieldType[K, H] :: T] {
      override def empty: FieldType[K, H] :: T = field[K](head.value.empty) :: tail.empty
      override def combine(x: FieldType[K, H] :: T, y: FieldType[K, H] :: T): FieldType[K, H] :: T =
        field[K](head.value.combine(x.head, y.head)) :: tail.combine(x.tail, y.tail)
    }
}

object ShapelessMonoidInstances extends ShapelessMonoidInstances
