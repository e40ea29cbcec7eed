package pp.util.encoder

import shapeless.{::, HList, HNil, Lazy}

/** The CSV cells of a value: one cell for a plain field, one a field for an HList of fields. */
trait CsvEncoder[A] {
  def encode(value: A): List[String]
}

object CsvEncoder {

  /** An encoder of a field from its text. */
  def instance[A](fn: A => String): CsvEncoder[A] = value => List(fn(value))

  private def cell[A](value: A)(implicit encoder: CsvEncoder[A]): String = encoder.encode(value).mkString(", ")

  implicit val stringEncoder: CsvEncoder[String] = instance(identity)
  implicit val intEncoder: CsvEncoder[Int] = instance(_.toString)
  implicit val booleanEncoder: CsvEncoder[Boolean] = instance(if (_) "yes" else "no")

  implicit def optionEncoder[A](implicit encoder: CsvEncoder[A]): CsvEncoder[Option[A]] = instance(_.fold("")(cell(_)))

  implicit def iterableEncoder[C[x] <: Iterable[x], A](implicit encoder: CsvEncoder[A]): CsvEncoder[C[A]] =
    instance(_.map(cell(_)).mkString(", "))

  implicit def mapEncoder[K, V](implicit keys: CsvEncoder[K], values: CsvEncoder[V]): CsvEncoder[Map[K, V]] =
    instance(_.map { case (k, v) => s"${cell(k)}->${cell(v)}" }.mkString(", "))

  implicit val hnilEncoder: CsvEncoder[HNil] = _ => Nil

  implicit def hconsEncoder[H, T <: HList](implicit head: Lazy[CsvEncoder[H]], tail: CsvEncoder[T]): CsvEncoder[H :: T] =
    value => cell(value.head)(head.value) :: tail.encode(value.tail)
}
