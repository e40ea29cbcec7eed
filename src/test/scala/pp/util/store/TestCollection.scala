/*
 * Declares an abstract test base type that implements Common.Identifiable over UUID.
 */
package pp.util.store

import java.util.UUID

import pp.util.domain.Common

/**
 * Being an abstract case class with no fields, it cannot be created directly, and its generated
 * equality treats any two instances as equal.
 */
abstract case class TestCollection() extends Common.Identifiable[UUID]
