/*
 * Loads the SAML signing material named by a SAMLCertificateConfiguration: a private key from a
 * PKCS#12 file and an X.509 certificate from another file. Each getter opens its file anew and
 * closes it through Using. Any failure, including I/O, a wrong password or a missing key, comes
 * back as a Left instead of being thrown.
 */
package pp.util.certificate

import java.io.FileInputStream
import java.security.cert.{CertificateFactory, X509Certificate}
import java.security.{KeyStore, PrivateKey}

import pp.util.configuration.SAMLCertificateConfiguration

import scala.jdk.CollectionConverters._
import scala.util.Using

/** Reads the SAML private key and certificate that the configuration points at. */
class PPCertificateImpl(configuration: SAMLCertificateConfiguration) {

  /** The first private key of the PKCS#12 key store. */
  def getPrivateKey: Either[Throwable, PrivateKey] = Using(new FileInputStream(configuration.privateKey.value)) { input =>
    val password = configuration.password.value.toCharArray
    val keyStore = KeyStore.getInstance("PKCS12")
    keyStore.load(input, password)
    // The first alias that is a key entry wins, and a store with none becomes a Left holding an
    // IllegalStateException; the same password opens both the store and the key.
    keyStore.aliases().asScala.find(keyStore.isKeyEntry)
      .map(alias => keyStore.getKey(alias, password).asInstanceOf[PrivateKey])
      .getOrElse(throw new IllegalStateException("The key store holds no private key"))
  }.toEither

  def getPublicKey: Either[Throwable, X509Certificate] = Using(new FileInputStream(configuration.publicCertificate.value)) { input =>
    CertificateFactory.getInstance("X.509").generateCertificate(input).asInstanceOf[X509Certificate]
  }.toEither
}
