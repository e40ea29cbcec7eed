/*
 * Part of the ArangoDB stand-in (see ArangoDBStandIn.scala): the AQL that the library's queries and its tests
 * send. FOR … IN (collections, arrays and 1..1 INBOUND/OUTBOUND traversals), FILTER, LET, SORT, LIMIT,
 * COLLECT WITH COUNT INTO and RETURN; literals, bind parameters, attribute access, `[* FILTER …]`, operators,
 * subqueries, LENGTH, CONTAINS, LIKE and the user functions registered from JavaScript.
 */
package stubs.arangodb

import io.circe.Json

/** What a query reads: the documents of a collection, its edges, and the user functions. */
trait AqlSource {
  def documents(collection: String): Option[Vector[Json]]
  def document(id: String): Option[Json]
  def callFunction(name: String, args: List[Json]): Json
}

object Aql {

  final case class AqlError(message: String) extends Exception(message)

  private final case class Ctx(vars: Map[String, Json], bind: Map[String, Json], source: AqlSource)
  private type Expr = Ctx => Json
  private type Op = (Ctx, Vector[Map[String, Json]]) => Vector[Map[String, Json]]

  private sealed trait Token
  private final case class Word(text: String) extends Token
  private final case class Str(text: String) extends Token
  private final case class Num(value: BigDecimal) extends Token
  private final case class Bind(name: String) extends Token
  private final case class Sym(text: String) extends Token

  def run(query: String, bindVars: Map[String, Json], source: AqlSource): Vector[Json] = {
    val parser = new Parser(tokenize(query))
    val body = parser.query()
    if (!parser.atEnd) throw AqlError(s"unexpected ${parser.peek} in query")
    body(Ctx(Map.empty, bindVars, source))
  }

  // ---- tokens ----

  private def tokenize(text: String): Vector[Token] = {
    val tokens = Vector.newBuilder[Token]
    var i = 0
    def at(offset: Int) = if (i + offset < text.length) text(i + offset) else '\u0000'
    while (i < text.length) {
      val c = text(i)
      if (c.isWhitespace) i += 1
      else if (c == '/' && at(1) == '/') { while (i < text.length && text(i) != '\n') i += 1 }
      else if (c == '\'' || c == '"') {
        val out = new StringBuilder
        i += 1
        while (i < text.length && text(i) != c) {
          if (text(i) == '\\' && i + 1 < text.length) {
            text(i + 1) match {
              case 'n' => out += '\n'
              case 't' => out += '\t'
              case 'r' => out += '\r'
              case 'u' => out += Integer.parseInt(text.substring(i + 2, i + 6), 16).toChar; i += 4
              case '\\' | '\'' | '"' => out += text(i + 1)
              case _ => // a backslash before any other character is dropped
                out += text(i + 1)
            }
            i += 2
          } else { out += text(i); i += 1 }
        }
        i += 1
        tokens += Str(out.toString)
      }
      else if (c.isDigit) {
        val start = i
        while (i < text.length && (text(i).isDigit || (text(i) == '.' && at(1) != '.' && at(1).isDigit))) i += 1
        tokens += Num(BigDecimal(text.substring(start, i)))
      }
      else if (c == '@') {
        val start = i + 1
        i += 1
        while (i < text.length && (text(i).isLetterOrDigit || text(i) == '_' || text(i) == '@')) i += 1
        tokens += Bind(text.substring(start, i))
      }
      else if (c.isLetter || c == '_') {
        val start = i
        while (i < text.length && (text(i).isLetterOrDigit || text(i) == '_' || (text(i) == ':' && at(1) == ':') || (text(i) == ':' && i > 0 && text(i - 1) == ':'))) i += 1
        tokens += Word(text.substring(start, i))
      }
      else {
        val two = text.substring(i, math.min(i + 2, text.length))
        if (Set("==", "!=", "<=", ">=", "&&", "||", "..", "[*")(two)) { tokens += Sym(two); i += 2 }
        else { tokens += Sym(c.toString); i += 1 }
      }
    }
    tokens.result()
  }

  // ---- values ----

  def number(value: Double): Json =
    if (value.isWhole && math.abs(value) < 9e15) Json.fromLong(value.toLong) else Json.fromDoubleOrNull(value)

  private def truthy(json: Json): Boolean = json.fold(false, identity, _.toDouble != 0, _.nonEmpty, _ => true, _ => true)

  private def typeRank(json: Json): Int = json.fold(0, _ => 1, _ => 2, _ => 3, _ => 4, _ => 5)

  def compare(a: Json, b: Json): Int = (typeRank(a), typeRank(b)) match {
    case (ra, rb) if ra != rb => ra.compare(rb)
    case (1, _) => a.asBoolean.get.compare(b.asBoolean.get)
    case (2, _) => a.asNumber.get.toDouble.compare(b.asNumber.get.toDouble)
    case (3, _) => a.asString.get.compare(b.asString.get)
    case (4, _) =>
      a.asArray.get.zipAll(b.asArray.get, Json.Null, Json.Null).iterator.map { case (x, y) => compare(x, y) }.find(_ != 0).getOrElse(0)
    case (5, _) => compare(Json.fromValues(a.asObject.get.values), Json.fromValues(b.asObject.get.values))
    case _ => 0
  }

  private def toNumber(json: Json): Double =
    json.fold(0, if (_) 1 else 0, _.toDouble, s => s.trim.toDoubleOption.getOrElse(0), _ => 0, _ => 0)

  private def text(json: Json): String = json.asString.getOrElse(json.fold("", _.toString, n => number(n.toDouble).noSpaces, identity, _ => json.noSpaces, _ => json.noSpaces))

  private def like(value: String, pattern: String, caseInsensitive: Boolean): Boolean = {
    val regex = new StringBuilder
    var i = 0
    while (i < pattern.length) {
      pattern(i) match {
        case '\\' if i + 1 < pattern.length => regex ++= java.util.regex.Pattern.quote(pattern(i + 1).toString); i += 1
        case '%' => regex ++= ".*"
        case '_' => regex ++= "."
        case c => regex ++= java.util.regex.Pattern.quote(c.toString)
      }
      i += 1
    }
    val flags = java.util.regex.Pattern.DOTALL | (if (caseInsensitive) java.util.regex.Pattern.CASE_INSENSITIVE | java.util.regex.Pattern.UNICODE_CASE else 0)
    java.util.regex.Pattern.compile(regex.toString, flags).matcher(value).matches()
  }

  private def builtin(name: String, args: List[Json]): Option[Json] = (name.toUpperCase, args) match {
    case ("LENGTH" | "COUNT", List(value)) =>
      Some(Json.fromInt(value.fold(0, _ => 1, n => number(n.toDouble).noSpaces.length, _.length, _.size, _.size)))
    case ("CONTAINS", value :: search :: rest) =>
      val index = text(value).indexOf(text(search))
      Some(if (rest.headOption.exists(truthy)) Json.fromInt(index) else Json.fromBoolean(index >= 0))
    case ("LIKE", value :: pattern :: rest) =>
      Some(Json.fromBoolean(like(text(value), text(pattern), rest.headOption.exists(truthy))))
    case _ => None
  }

  // ---- parser ----

  private final class Parser(tokens: Vector[Token]) {
    private var pos = 0

    def atEnd: Boolean = pos >= tokens.length
    def peek: Token = if (atEnd) Sym("<end>") else tokens(pos)
    private def next(): Token = { val t = peek; pos += 1; t }
    private def isKeyword(word: String, offset: Int = 0): Boolean =
      tokens.lift(pos + offset).exists { case Word(w) => w.equalsIgnoreCase(word); case _ => false }
    private def isSym(sym: String): Boolean = peek == Sym(sym)
    private def keyword(word: String): Unit = if (isKeyword(word)) pos += 1 else throw AqlError(s"expected $word, found $peek")
    private def sym(s: String): Unit = if (isSym(s)) pos += 1 else throw AqlError(s"expected $s, found $peek")
    private def name(): String = next() match {
      case Word(w) => w
      case Str(s)  => s
      case other   => throw AqlError(s"expected a name, found $other")
    }

    private val operationWords = Set("FOR", "FILTER", "LET", "SORT", "LIMIT", "COLLECT", "RETURN")

    def startsQuery: Boolean = operationWords.exists(isKeyword(_))

    /** Operations up to RETURN, as a function of the outer context to the returned values. */
    def query(): Ctx => Vector[Json] = {
      var ops = Vector.empty[Op]
      while (!isKeyword("RETURN")) {
        if (isKeyword("FOR")) ops :+= forOp()
        else if (isKeyword("FILTER")) { pos += 1; val cond = expr(); ops :+= ((ctx, rows) => rows.filter(r => truthy(cond(ctx.copy(vars = r))))) }
        else if (isKeyword("LET")) {
          pos += 1; val variable = name(); sym("="); val value = expr()
          ops :+= ((ctx, rows) => rows.map(r => r.updated(variable, value(ctx.copy(vars = r)))))
        }
        else if (isKeyword("SORT")) ops :+= sortOp()
        else if (isKeyword("LIMIT")) {
          pos += 1; val first = expr(); val second = if (isSym(",")) { pos += 1; Some(expr()) } else None
          ops :+= { (ctx, rows) =>
            val (offset, count) = second.fold((0, toNumber(first(ctx)).toInt))(c => (toNumber(first(ctx)).toInt, toNumber(c(ctx)).toInt))
            rows.slice(offset, offset + count)
          }
        }
        else if (isKeyword("COLLECT")) {
          pos += 1; keyword("WITH"); keyword("COUNT"); keyword("INTO"); val variable = name()
          ops :+= ((ctx, rows) => Vector(ctx.vars.updated(variable, Json.fromInt(rows.size))))
        }
        else throw AqlError(s"unexpected $peek in query")
      }
      keyword("RETURN")
      val distinct = if (isKeyword("DISTINCT")) { pos += 1; true } else false
      val result = expr()
      ctx => {
        val rows = ops.foldLeft(Vector(ctx.vars))((rows, op) => op(ctx, rows))
        val values = rows.map(r => result(ctx.copy(vars = r)))
        if (distinct) values.distinct else values
      }
    }

    private def forOp(): Op = {
      keyword("FOR")
      val variable = name()
      keyword("IN")
      val traversal = peek.isInstanceOf[Num] && tokens.lift(pos + 1).contains(Sym(".."))
      if (traversal) {
        val min = next().asInstanceOf[Num].value.toInt; sym(".."); val max = next().asInstanceOf[Num].value.toInt
        val direction = name().toUpperCase
        val start = expr()
        val edges = name()
        if (min != 1 || max != 1) throw AqlError("only 1..1 traversals are supported")
        (ctx, rows) => rows.flatMap { r =>
          val startValue = start(ctx.copy(vars = r))
          val startId = startValue.asString.orElse(startValue.hcursor.get[String]("_id").toOption).getOrElse("")
          val all = ctx.source.documents(edges).getOrElse(throw AqlError(s"collection or view not found: $edges"))
          def field(edge: Json, key: String) = edge.hcursor.get[String](key).getOrElse("")
          val neighbours = all.flatMap { edge =>
            val out = if (direction != "INBOUND" && field(edge, "_from") == startId) List(field(edge, "_to")) else Nil
            val in = if (direction != "OUTBOUND" && field(edge, "_to") == startId) List(field(edge, "_from")) else Nil
            out ++ in
          }
          // a vertex that an edge points at but that does not exist is null, as ArangoDB gives it
          neighbours.map(id => r.updated(variable, ctx.source.document(id).getOrElse(Json.Null)))
        }
      } else {
        val values = expr()
        (ctx, rows) => rows.flatMap(r => values(ctx.copy(vars = r)).asArray.getOrElse(Vector.empty).map(v => r.updated(variable, v)))
      }
    }

    private def sortOp(): Op = {
      keyword("SORT")
      var keys = Vector.empty[(Expr, Boolean)]
      do {
        if (isSym(",")) pos += 1
        val key = expr()
        val descending = if (isKeyword("DESC")) { pos += 1; true } else { if (isKeyword("ASC")) pos += 1; false }
        keys :+= (key -> descending)
      } while (isSym(","))
      (ctx, rows) => rows.sortWith { (a, b) =>
        keys.iterator.map { case (key, descending) =>
          val c = compare(key(ctx.copy(vars = a)), key(ctx.copy(vars = b)))
          if (descending) -c else c
        }.find(_ != 0).exists(_ < 0)
      }
    }

    def expr(): Expr = {
      val condition = or()
      if (isSym("?")) {
        pos += 1; val whenTrue = expr(); sym(":"); val whenFalse = expr()
        ctx => if (truthy(condition(ctx))) whenTrue(ctx) else whenFalse(ctx)
      } else condition
    }

    private def or(): Expr = {
      var left = and()
      while (isKeyword("OR") || isSym("||")) { pos += 1; val l = left; val r = and(); left = ctx => { val v = l(ctx); if (truthy(v)) v else r(ctx) } }
      left
    }

    private def and(): Expr = {
      var left = not()
      while (isKeyword("AND") || isSym("&&")) { pos += 1; val l = left; val r = not(); left = ctx => { val v = l(ctx); if (!truthy(v)) v else r(ctx) } }
      left
    }

    private def not(): Expr =
      if ((isKeyword("NOT") && !isKeyword("IN", 1)) || isSym("!")) { pos += 1; val inner = not(); ctx => Json.fromBoolean(!truthy(inner(ctx))) }
      else comparison()

    private def comparison(): Expr = {
      val left = additive()
      def inList(value: Json, list: Json) = list.asArray.exists(_.exists(compare(_, value) == 0))
      val operator =
        if (isKeyword("NOT") && isKeyword("IN", 1)) { pos += 2; Some("NOT IN") }
        else if ((isKeyword("ANY") || isKeyword("ALL")) && isKeyword("IN", 1)) { val q = name().toUpperCase; pos += 1; Some(s"$q IN") }
        else if (isKeyword("IN")) { pos += 1; Some("IN") }
        else if (isKeyword("LIKE")) { pos += 1; Some("LIKE") }
        else peek match {
          case Sym(s @ ("==" | "!=" | "<" | "<=" | ">" | ">=")) => pos += 1; Some(s)
          case _ => None
        }
      operator.fold(left) { op =>
        val right = additive()
        ctx => {
          val (a, b) = (left(ctx), right(ctx))
          Json.fromBoolean(op match {
            case "==" => compare(a, b) == 0
            case "!=" => compare(a, b) != 0
            case "<" => compare(a, b) < 0
            case "<=" => compare(a, b) <= 0
            case ">" => compare(a, b) > 0
            case ">=" => compare(a, b) >= 0
            case "IN" => inList(a, b)
            case "NOT IN" => !inList(a, b)
            case "ANY IN" => a.asArray.exists(_.exists(inList(_, b)))
            case "ALL IN" => a.asArray.exists(_.forall(inList(_, b)))
            case "LIKE" => like(text(a), text(b), caseInsensitive = false)
          })
        }
      }
    }

    private def additive(): Expr = {
      var left = multiplicative()
      while (isSym("+") || isSym("-")) {
        val op = next(); val l = left; val r = multiplicative()
        left = ctx => number(if (op == Sym("+")) toNumber(l(ctx)) + toNumber(r(ctx)) else toNumber(l(ctx)) - toNumber(r(ctx)))
      }
      left
    }

    private def multiplicative(): Expr = {
      var left = unary()
      while (isSym("*") || isSym("/") || isSym("%")) {
        val op = next(); val l = left; val r = unary()
        left = ctx => {
          val (a, b) = (toNumber(l(ctx)), toNumber(r(ctx)))
          op match {
            case Sym("*") => number(a * b)
            case _ if b == 0 => Json.Null
            case Sym("/") => number(a / b)
            case _ => number(a % b)
          }
        }
      }
      left
    }

    private def unary(): Expr =
      if (isSym("-")) { pos += 1; val inner = unary(); ctx => number(-toNumber(inner(ctx))) }
      else if (isSym("+")) { pos += 1; unary() }
      else postfix(primary())

    private def postfix(base: Expr): Expr = {
      var current = base
      var continue = true
      while (continue) {
        if (isSym(".") ) {
          pos += 1; val attribute = name(); val c = current
          current = ctx => c(ctx).asObject.flatMap(_(attribute)).getOrElse(Json.Null)
        } else if (isSym("[*")) {
          pos += 1
          val filter = if (isKeyword("FILTER")) { pos += 1; Some(expr()) } else None
          sym("]")
          val c = current
          current = ctx => Json.fromValues(c(ctx).asArray.getOrElse(Vector.empty)
            .filter(element => filter.forall(f => truthy(f(ctx.copy(vars = ctx.vars.updated("CURRENT", element)))))))
        } else if (isSym("[")) {
          pos += 1; val index = expr(); sym("]"); val c = current
          current = ctx => {
            val (value, i) = (c(ctx), index(ctx))
            i.asString.flatMap(k => value.asObject.flatMap(_(k)))
              .orElse(value.asArray.flatMap { a => val n = toNumber(i).toInt; a.lift(if (n < 0) a.size + n else n) })
              .getOrElse(Json.Null)
          }
        } else continue = false
      }
      current
    }

    private def primary(): Expr = next() match {
      case Str(s) => _ => Json.fromString(s)
      case Num(n) => _ => number(n.toDouble)
      case Bind(b) => ctx => ctx.bind.getOrElse(b, throw AqlError(s"bind parameter '$b' was not declared"))
      case Sym("(") =>
        if (startsQuery) { val sub = query(); sym(")"); ctx => Json.fromValues(sub(ctx)) }
        else { val inner = expr(); sym(")"); inner }
      case Sym("[") =>
        var items = Vector.empty[Expr]
        while (!isSym("]")) { if (isSym(",")) pos += 1 else items :+= expr() }
        pos += 1
        ctx => Json.fromValues(items.map(_(ctx)))
      case Sym("{") =>
        var fields = Vector.empty[(Expr, Expr)]
        while (!isSym("}")) {
          if (isSym(",")) pos += 1
          else {
            val key: Expr = if (isSym("[")) { pos += 1; val k = expr(); sym("]"); k } else { val k = name(); _ => Json.fromString(k) }
            sym(":")
            fields :+= (key -> expr())
          }
        }
        pos += 1
        ctx => Json.fromFields(fields.map { case (k, v) => text(k(ctx)) -> v(ctx) })
      case Word(w) if w.equalsIgnoreCase("true") => _ => Json.True
      case Word(w) if w.equalsIgnoreCase("false") => _ => Json.False
      case Word(w) if w.equalsIgnoreCase("null") => _ => Json.Null
      case Word(w) if isSym("(") =>
        pos += 1
        var args = Vector.empty[Expr]
        while (!isSym(")")) {
          if (isSym(",")) pos += 1
          else if (startsQuery) { val sub = query(); args :+= (ctx => Json.fromValues(sub(ctx))) }
          else args :+= expr()
        }
        pos += 1
        ctx => {
          val values = args.map(_(ctx)).toList
          builtin(w, values).getOrElse(if (w.contains("::")) ctx.source.callFunction(w.toUpperCase, values) else throw AqlError(s"unknown function '$w()'"))
        }
      case Word(w) =>
        ctx => ctx.vars.get(w)
          .orElse(ctx.source.documents(w).map(Json.fromValues))
          .getOrElse(throw AqlError(s"collection or view not found: $w"))
      case other => throw AqlError(s"unexpected $other")
    }
  }

}
