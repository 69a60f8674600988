/*
 * Generates fresh 2048-bit RSA keys for a CA, a user and a second signer when the class loads, and
 * issues the two end certificates under the CA. certificate and crl sign with Bouncy Castle
 * builders and wrap the DER result in the iaik types. Field order matters: CA_KEYS and CA_CERT
 * must be initialized before the issued certificates and before certificate falls back to CA_KEYS.
 */
package iaik.cms;

import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Keys, certificates and CRLs made at test time: a CA, and a user and a second signer issued by it.
 */
public final class TestPki {

  /**
   * A shared serial counter, read and advanced only inside the synchronized certificate method;
   * the CA gets 1, the user 2 and the other signer 3, in field order.
   */
  private static long serial = 1;

  public static final KeyPair CA_KEYS = rsaKeyPair();
  public static final X509Certificate CA_CERT =
      certificate("CN=Test CA,O=Test", CA_KEYS.getPublic(), null, null, true);
  public static final KeyPair USER_KEYS = rsaKeyPair();
  public static final X509Certificate USER_CERT =
      certificate("CN=Test User,O=Test", USER_KEYS.getPublic(), CA_CERT, CA_KEYS.getPrivate(), false);
  public static final KeyPair OTHER_KEYS = rsaKeyPair();
  public static final X509Certificate OTHER_CERT =
      certificate("CN=Other User,O=Test", OTHER_KEYS.getPublic(), CA_CERT, CA_KEYS.getPrivate(), false);

  private TestPki() {
  }

  public static KeyPair rsaKeyPair() {
    try {
      KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
      generator.initialize(2048);
      return generator.generateKeyPair();
    } catch (Exception ex) {
      throw new IllegalStateException(ex);
    }
  }

  /**
   * Issues a certificate with subject and authority key identifiers; self-signed when issuer is null.
   */
  public static synchronized X509Certificate certificate(String subject, PublicKey key,
      X509Certificate issuer, PrivateKey issuerKey, boolean ca) {
    try {
      // Converting the issuer's encoded subject keeps the issuer name byte-identical to the CA
      // certificate's subject.
      X500Name issuerName = issuer == null ? new X500Name(subject)
          : X500Name.getInstance(issuer.getSubjectX500Principal().getEncoded());
      Date now = new Date();
      // Validity runs from one hour (3600000 ms) before now to 365 days (365 × 86400000 ms) after
      // it.
      X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuerName,
          BigInteger.valueOf(serial++), new Date(now.getTime() - 3600000L),
          new Date(now.getTime() + 365L * 86400000L), new X500Name(subject), key);
      JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
      builder.addExtension(Extension.subjectKeyIdentifier, false, utils.createSubjectKeyIdentifier(key));
      builder.addExtension(Extension.authorityKeyIdentifier, false,
          utils.createAuthorityKeyIdentifier(issuer == null ? key : issuer.getPublicKey()));
      builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
      ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA")
          .build(issuerKey == null ? CA_KEYS.getPrivate() : issuerKey);
      return new X509Certificate(builder.build(signer).getEncoded());
    } catch (Exception ex) {
      throw new IllegalStateException(ex);
    }
  }

  /**
   * A CRL of the test CA that revokes the given serial numbers.
   */
  public static X509CRL crl(BigInteger... revoked) {
    try {
      Date now = new Date();
      X509v2CRLBuilder builder = new X509v2CRLBuilder(
          X500Name.getInstance(CA_CERT.getSubjectX500Principal().getEncoded()), now);
      // The next update is one day (86400000 ms) after this update.
      builder.setNextUpdate(new Date(now.getTime() + 86400000L));
      for (BigInteger serialNumber : revoked) {
        // Each given serial is revoked at the current time with reason code 0.
        builder.addCRLEntry(serialNumber, now, 0);
      }
      ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").build(CA_KEYS.getPrivate());
      return new X509CRL(builder.build(signer).getEncoded());
    } catch (Exception ex) {
      throw new IllegalStateException(ex);
    }
  }
}
