package pp.util.configuration

import java.io.File

import ciris.Secret

/** Where the SAML certificate (X.509) and private key (PKCS#12) are, and the key store's password. */
final case class SAMLCertificateConfiguration(publicCertificate: Secret[File], privateKey: Secret[File], password: Secret[String])
