/*
 * Holds shared domain types: identifier wrappers, language and country codes, role rights, sort
 * order, request metadata and mail messages. EqualByIdentifier is what the subset types in the
 * domain models extend to compare by id alone.
 */
package pp.util.domain

import java.util.UUID

import eu.timepit.refined.api.Refined
import eu.timepit.refined.string.MatchesRegex
import io.circe.Json
import org.joda.time.DateTime
import pp.util.authorization.UserContext

object Common {

  /** Identifier of a stored entity; `id` is its value. */
  trait EntityId[A] {
    def id: A
  }

  /** An entity known by its identifier. */
  trait Identifiable[A] {
    def id: A
  }

  /** Equal when of the same class with the same identifier, whatever the other fields hold. */
  trait EqualByIdentifier {
    def identifier: Any
    /**
     * Same class and same identifier make two values equal, so copies that differ only in name or
     * revision count as one in sets and distinct. The class check keeps different types that share
     * an id apart.
     */
    override def equals(other: Any): Boolean = other match {
      case that: EqualByIdentifier => that.getClass == getClass && that.identifier == identifier
      case _                       => false
    }
    /**
     * Hashing the identifier alone keeps hashCode consistent with equals.
     */
    override def hashCode(): Int = identifier.##
  }

  /** A String that matches the regular expression `R`. */
  type Matches[R] = String Refined MatchesRegex[R]

  final case class ISO639LanguageCode(code: String)

  final case class ISO3166CountryCode(code: String)

  final case class TenantId(id: UUID) extends EntityId[UUID] {
    override def toString: String = id.toString
  }

  /**
   * The field is named `val` in backticks, so id exposes it under the EntityId contract.
   */
  final case class UserId(`val`: UUID) extends EntityId[UUID] {
    def id: UUID = `val`
    override def toString: String = `val`.toString
  }

  final case class OrganisationEntityId(`val`: UUID) extends EntityId[UUID] {
    def id: UUID = `val`
    override def toString: String = `val`.toString
  }

  final case class RoleAcl(role: String, rights: Int)

  object RoleAcl {
    /**
     * Lets callers pass an Authorization role, whose enumeration name becomes the stored role
     * string.
     */
    def apply(role: pp.util.authorization.Authorization.Role, rights: Int): RoleAcl = RoleAcl(role.toString, rights)
  }

  object SortOrder extends Enumeration {
    val ASC, DESC = Value
  }

  final case class MetaData(timestamp: DateTime,
                            userContext: Option[UserContext],
                            tenantId: Option[TenantId],
                            tenantName: String,
                            ppEnv: Option[String])

  final case class MailMessage(userContext: UserContext,
                               `type`: String,
                               subject: String,
                               to: List[String],
                               cc: List[String],
                               bcc: List[String],
                               content: Json)
}
