package pp.util.store

import com.arangodb.model.TransactionOptions
import com.arangodb.{ArangoDB, ArangoDBException, ArangoDatabase}
import io.circe.parser.decode
import io.circe.syntax._
import io.circe.{Decoder, Encoder, Json}
import pp.util.domain.Common.{EntityId, Identifiable, TenantId}
import pp.util.domain.exception.PrivacyPerfectException
import pp.util.domain.exception.PrivacyPerfectException._
import pp.util.query.{singleQuoted => quote}
import pp.util.rest.directives.XHeaderAuthDirectives.AuthInfo
import pp.util.domain.MetaModel.DBPrefix

import scala.jdk.CollectionConverters._
import scala.util.Try

/** The value a transaction's callback hands back. */
final case class Result[R](value: R)

object RevisionDecoder {
  /** The revision of a saved document, from the `_rev` of what the save answers. */
  val revisionDecoder: Decoder[String] = Decoder.instance(_.get[String]("_rev"))
}

/** Writes to a tenant's database as one ArangoDB transaction, planned step by step and run as JavaScript. */
object ArangoSupport {

  sealed trait Step {
    def collections: List[String]
  }
  final case class Create(variable: String, collection: String, document: Json) extends Step {
    def collections: List[String] = List(collection)
  }
  final case class Update(variable: String, collection: String, selector: Json, document: Json) extends Step {
    def collections: List[String] = List(collection)
  }
  /** An edge between two variables; without them, between the two latest created documents. */
  final case class Link(relation: String, variables: Option[(String, String)]) extends Step {
    def collections: List[String] = List(relation)
  }
  final case class LinkRaw(relation: String, fromId: String, toId: String, key: Option[String] = None) extends Step {
    def collections: List[String] = List(relation)
  }
  final case class Remove(key: String, collection: String) extends Step {
    def collections: List[String] = List(collection)
  }
  final case class Execute(query: String, collections: List[String], variable: Option[String]) extends Step
  final case class ReturnResult(variable: String) extends Step {
    def collections: List[String] = Nil
  }

  def plan(tenantId: TenantId): TransactionPlan = TransactionPlan(tenantId, Vector.empty)

  private def key(entity: Identifiable[_ <: EntityId[_]]): String = entity.id.id.toString

  final case class TransactionPlan(tenantId: TenantId, steps: Vector[Step]) {

    private def add(step: Step): TransactionPlan = copy(steps = steps :+ step)

    private def nextVariable: String = s"v_${steps.count { case _: Create => true; case _ => false }}"

    def create[T <: Identifiable[_ <: EntityId[_]]](entity: T, collection: String)(implicit encoder: Encoder[T]): TransactionPlan =
      create[T](entity, collection, nextVariable)

    /** Saves the entity, keyed by its id, as `variable`. */
    def create[T <: Identifiable[_ <: EntityId[_]]](entity: T, collection: String, variable: String)(implicit encoder: Encoder[T]): TransactionPlan =
      add(Create(variable, collection, entity.asJson.mapObject(("_key", Json.fromString(key(entity))) +: _)))

    /** Updates the document of the entity's id, at the entity's revision when it has one. */
    def update[T <: Identifiable[_ <: EntityId[_]]](entity: T, collection: String, variable: String)(implicit encoder: Encoder[T]): TransactionPlan = {
      val revision = entity.id.asInstanceOf[Product].productIterator.collectFirst { case Some(rev: String) => rev }
      add(Update(variable, collection, Json.obj(("_key" -> Json.fromString(key(entity))) :: revision.map("_rev" -> Json.fromString(_)).toList: _*), entity.asJson))
    }

    def link(relation: String): TransactionPlan = add(Link(relation, None))

    def link(relation: String, from: String, to: String): TransactionPlan = add(Link(relation, Some(from -> to)))

    /** An edge between two document ids (`collection/key`). */
    def linkRaw(relation: String, fromId: String, toId: String): TransactionPlan = add(LinkRaw(relation, fromId, toId))

    def remove(key: String, collection: String): TransactionPlan = add(Remove(key, collection))

    /** Replaces the edge `key` by an edge from `fromId` to `toId` keyed `newKey`. */
    def replace(key: String, collection: String, fromId: String, toId: String, newKey: String): TransactionPlan =
      add(Remove(key, collection)).add(LinkRaw(collection, fromId, toId, Some(newKey)))

    def execute(query: String, collection: String): TransactionPlan = add(Execute(query, List(collection), None))

    /** Runs the query and keeps its results as `variable`. */
    def executeWithResult(query: String, collections: List[String], variable: String): TransactionPlan =
      add(Execute(query, collections, Some(variable)))

    /** The transaction answers the value of `variable`. */
    def result(variable: String): TransactionPlan = add(ReturnResult(variable))

    /** The variables the steps declare, in order. */
    def declared: Vector[String] = steps.collect {
      case Create(variable, _, _)              => variable
      case Update(variable, _, _, _)           => variable
      case Execute(_, _, Some(variable))       => variable
    }

    /** Left when a variable is declared twice or used undeclared, or an implicit link lacks two creates before it. */
    def validate: Either[PrivacyPerfectException, Transaction] = {
      val duplicates = declared.diff(declared.distinct)
      val errors = steps.zipWithIndex.flatMap {
        case (Link(_, Some((from, to))), _) => List(from, to).filterNot(declared.contains).map(v => s"Unknown variable $v")
        case (Link(_, None), index) if steps.take(index).count(_.isInstanceOf[Create]) < 2 => List("A link needs two creates before it")
        case (ReturnResult(variable), _) if !declared.contains(variable) => List(s"Unknown variable $variable")
        case _ => Nil
      } ++ duplicates.map(v => s"Duplicate variable $v")
      if (errors.isEmpty) Right(Transaction(this)) else Left(new InvalidTransactionException(errors.mkString(", ")))
    }

    def validateAndRun[A, R](callback: A => Result[R], database: ArangoDatabase)(implicit decoder: Decoder[A]): Either[PrivacyPerfectException, R] =
      for {
        transaction <- validate
        result <- transaction.run(database)
        value <- decode[A](result).left.map(error => new DatabaseException(s"Unexpected transaction result: $result", error))
      } yield callback(value).value

    def validateAndRun(database: ArangoDatabase): Either[PrivacyPerfectException, Unit] =
      validate.flatMap(_.run(database)).map(_ => ())

    /** Runs the transaction only when the precondition query answers true. */
    def checkPreConditionAndRun[A, R](callback: A => Result[R], precondition: String, database: ArangoDatabase)
                                     (implicit decoder: Decoder[A]): Either[PrivacyPerfectException, R] =
      Try(database.query(precondition, classOf[java.lang.Boolean]).asListRemaining.asScala.headOption.exists(_.booleanValue))
        .toEither.left.map(ArangoSupport.toPrivacyPerfectException)
        .flatMap { holds =>
          if (holds) validateAndRun(callback, database)
          else Left(new PreConditionException("Entity you are trying to delete is in use."))
        }
  }

  /** A validated plan. */
  final case class Transaction(transactionPlan: TransactionPlan) {

    private lazy val parameters: Map[String, String] = transactionPlan.steps.collect {
      case Create(variable, _, document)    => variable -> document.noSpaces
      case Update(variable, _, _, document) => variable -> document.noSpaces
    }.toMap + ("options" -> Json.obj("ignoreRevs" -> Json.False).noSpaces)

    private def statement(step: Step, index: Int): String = step match {
      case Create(variable, collection, _) =>
        s"$variable = db.$collection.save(JSON.parse(params['$variable']), JSON.parse(params['options']));"
      case Update(variable, collection, selector, _) =>
        s"$variable = db.$collection.update(JSON.parse(${quote(selector.noSpaces)}), JSON.parse(params['$variable']), JSON.parse(params['options']));"
      case Link(relation, variables) =>
        val (from, to) = variables.getOrElse {
          val created = transactionPlan.steps.take(index).collect { case Create(variable, _, _) => variable }
          (created.last, created.init.last)
        }
        s"db.$relation.save($from._id, $to._id, {_key: ($from._key + '_' + $to._key), label: '$relation'});"
      case LinkRaw(relation, fromId, toId, key) =>
        val edgeKey = key.getOrElse(fromId.split('/').last + "_" + toId.split('/').last)
        s"db.$relation.save(${quote(fromId)}, ${quote(toId)}, {_key: ${quote(edgeKey)}, label: '$relation'});"
      case Remove(key, collection) => s"db.$collection.remove(${quote(key)});"
      case Execute(query, _, variable) => variable.fold("")(_ + " = ") + s"db._query(${quote(query)}).toArray();"
      case ReturnResult(variable) => s"return $variable;"
    }

    /** The transaction's action: the variables, the database handle and a statement a step. */
    def toJavascript: String = {
      val variables = transactionPlan.declared
      (Vector("function (params) {") ++ (if (variables.nonEmpty) Vector(s"var ${variables.mkString(",")}") else Vector.empty) ++
        Vector("var db = require('internal').db;") ++ transactionPlan.steps.zipWithIndex.map { case (s, i) => statement(s, i) } ++
        Vector("}")).mkString("\n")
    }

    /** Runs the plan as one transaction; the answer is the JSON of the result variable (null without one). */
    def run(database: ArangoDatabase): Either[PrivacyPerfectException, String] = Try {
      val collections = transactionPlan.steps.flatMap(_.collections).distinct
      val options = new TransactionOptions().params(parameters.asJava).writeCollections(collections: _*)
      Option(database.transaction(toJavascript, classOf[String], options)).getOrElse("null")
    }.toEither.left.map(toPrivacyPerfectException)
  }

  /** Runs `work` on the database of the current request's tenant (AuthInfo), with the driver's errors mapped. */
  def inTenantDatabase[A](arangoDB: ArangoDB)(work: ArangoDatabase => A): Either[PrivacyPerfectException, A] =
    AuthInfo.getLocalAuthInfo.toRight(new DatabaseException("No tenant for this request")).flatMap { authInfo =>
      Try(work(arangoDB.db(DBPrefix + authInfo.tenantId.toString))).toEither.left.map(toPrivacyPerfectException)
    }

  /** The driver's error as the library's: 1202 not found, 1200 a revision conflict. */
  def toPrivacyPerfectException(error: Throwable): PrivacyPerfectException = error match {
    case e: ArangoDBException if e.getErrorNum == 1202 => new ObjectNotFoundException(e.getMessage, e)
    case e: ArangoDBException if e.getErrorNum == 1200 => new RevisionConflictException(e.getMessage, e)
    case e: PrivacyPerfectException                    => e
    case e                                             => new DatabaseException(e.getMessage, e)
  }
}
