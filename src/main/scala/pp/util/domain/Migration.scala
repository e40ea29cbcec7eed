package pp.util.domain

import cats.Monoid
import shapeless.ops.hlist.{Align, Diff, Intersection, Prepend}
import shapeless.{HList, LabelledGeneric}

/** Turns an A into a B by field name: fields B lacks are dropped, fields are reordered, added ones get empty values. */
trait Migration[A, B] {
  def apply(value: A): B
}

object Migration {

  /** The field-by-field migration, derived with shapeless. */
  trait Derived[A, B] extends Migration[A, B]

  object Derived {
    implicit def derive[A, B, ARepr <: HList, BRepr <: HList, Common <: HList, Added <: HList, Unaligned <: HList](
      implicit aGeneric: LabelledGeneric.Aux[A, ARepr],
      bGeneric: LabelledGeneric.Aux[B, BRepr],
      intersection: Intersection.Aux[ARepr, BRepr, Common],
      diff: Diff.Aux[BRepr, Common, Added],
      monoid: Monoid[Added],
      prepend: Prepend.Aux[Added, Common, Unaligned],
      align: Align[Unaligned, BRepr]): Derived[A, B] =
      value => bGeneric.from(align(prepend(monoid.empty, intersection(aGeneric.to(value)))))
  }

  implicit def genericMigration[A, B](implicit derived: Derived[A, B]): Migration[A, B] = derived
}
