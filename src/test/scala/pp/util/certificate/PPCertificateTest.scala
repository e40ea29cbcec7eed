/*
 * Checks that PPCertificateImpl, built from file paths under src/test/resources and a password,
 * can load both a private key and an X.509 certificate, each read returning Right.
 */
package pp.util.certificate

import java.io.File

import cats.Show
import cats.implicits._
import ciris.Secret
import org.scalatest.EitherValues
import org.scalatest.matchers.should.Matchers
import org.scalatest.wordspec.AnyWordSpec
import pp.util.configuration.SAMLCertificateConfiguration

import scala.io.Source

class PPCertificateTest extends AnyWordSpec with Matchers with EitherValues {

  "Reading key using pp certificate impl" should {

    "read a private key" in {
      PPCertificateTest.ppCertificate.getPrivateKey.isRight shouldBe true
    }

    "read a x509 certificate " in {
      PPCertificateTest.ppCertificate.getPublicKey.isRight shouldBe true
    }
  }
}

object PPCertificateTest {

  /**
   * Resolved from the working directory, so the tests find their resources only when run from the
   * project root.
   */
  private val path = System.getProperty("user.dir") + File.separator +
    "src" + File.separator + "test" + File.separator + "resources"
  private val privateKeyPath = path + File.separator + "certificate.pfx"
  private val publicKeyPath = path + File.separator + "public.crt"
  /**
   * Renders a File as its full text, for the Secret wrappers below.
   */
  implicit val show: Show[File] = Show.show[File](file => Source.fromFile(file).mkString)

  /**
   * Arguments are positional: certificate file, key store file, then password.
   */
  val certificateConfiguration: SAMLCertificateConfiguration = SAMLCertificateConfiguration(
    Secret(new File(publicKeyPath)),
    Secret(new File(privateKeyPath)),
    Secret("changeit")
  )

  val ppCertificate = new PPCertificateImpl(certificateConfiguration)
}
