/*
 * Reads the pp and arango settings from the typesafe configuration, each lazily on first use, and
 * offers them through one shared object.
 */
package pp.util

import com.typesafe.config.{Config, ConfigFactory}

/** The settings the library reads: `pp.*` and `arango.*` of the typesafe configuration. */
trait PPConfig {
  private lazy val ppConfig: Config = ConfigFactory.load()

  /**
   * Each getter throws a ConfigException when its key is absent or of the wrong type, and because
   * it is lazy it does so on first read rather than when the trait is mixed in.
   */
  lazy val ppEnv: String = ppConfig.getString("pp.env")
  lazy val sharedSecret: String = ppConfig.getString("pp.shared-secret")
  lazy val authHeaderName: String = ppConfig.getString("pp.auth-header-name")
  lazy val serviceUUID: String = ppConfig.getString("pp.service-uuid")

  lazy val databaseHost: String = ppConfig.getString("arango.database-host")
  lazy val databasePort: Int = ppConfig.getInt("arango.database-port")
  lazy val userName: String = ppConfig.getString("arango.database-user")
  lazy val password: String = ppConfig.getString("arango.database-password")

  lazy val swiftAuthenticationUrl: String = ppConfig.getString("pp.swift.authentication-url")
  lazy val swiftUser: String = ppConfig.getString("pp.swift.user")
  lazy val swiftPassword: String = ppConfig.getString("pp.swift.password")
}

object PPConfig extends PPConfig
