package iaik.smime.ess;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.SecurityProvider;

import java.security.GeneralSecurityException;
import java.security.cert.Certificate;

/**
 * The SigningCertificateV2 attribute of RFC 5035, a SigningCertificate made of ESSCertIDv2s:
 * <pre><code>
 *   SigningCertificateV2 ::=  SEQUENCE {
 *     certs        SEQUENCE OF ESSCertIDv2,
 *     policies     SEQUENCE OF PolicyInformation OPTIONAL
 *   }
 * </code></pre>
 */
public class SigningCertificateV2 extends SigningCertificate {

  /**
   * The object identifier of the signingCertificateV2 attribute.
   */
  public final static ObjectID oid = new ObjectID("1.2.840.113549.1.9.16.2.47", "signingCertificateV2");

  /**
   * Creates an empty SigningCertificateV2, to be decoded.
   */
  public SigningCertificateV2() {
  }

  /**
   * Creates a SigningCertificateV2 from certificate identifiers.
   *
   * @param certs the certificate identifiers, the signer's first
   */
  public SigningCertificateV2(ESSCertIDv2[] certs) {
    super(certs);
  }

  /**
   * Creates a SigningCertificateV2 identifying the given certificates (the signer's first) by
   * their hash, issuer and serial number.
   *
   * @param certificates the certificates
   * @param hashAlgorithm the hash algorithm, <code>null</code> for SHA-256
   * @param ignoreExpired if <code>false</code>, a certificate outside its validity fails
   * @param securityProvider the SecurityProvider that hashes, or <code>null</code> for the default
   * @throws GeneralSecurityException if a certificate is not valid or cannot be hashed
   * @throws CodingException if an issuer name cannot be parsed
   */
  public SigningCertificateV2(Certificate[] certificates, AlgorithmID hashAlgorithm, boolean ignoreExpired,
                              SecurityProvider securityProvider)
    throws GeneralSecurityException, CodingException {
    // Defaulting to SHA-256 here also guarantees createCertIDs gets a non-null algorithm, so it
    // builds ESSCertIDv2 entries rather than ESSCertIDs.
    super(createCertIDs(certificates, hashAlgorithm == null ? AlgorithmID.sha256 : hashAlgorithm,
                        ignoreExpired, securityProvider));
  }

  /**
   * Returns the certificate identifiers, the signer's first.
   *
   * @return the certificate identifiers
   */
  public ESSCertIDv2[] getESSCertIDs() {
    // The cast needs certs to be an ESSCertIDv2[] array. The constructors here guarantee that, and
    // decode asks parseSequenceOf for ESSCertIDv2 elements.
    return (ESSCertIDv2[])certs;
  }

  /**
   * Returns the object identifier of this ESSAttributeValue.
   *
   * @return the object identifier of this ESSAttributeValue.
   */
  public ObjectID getAttributeType() {
    // Overriding is needed, since otherwise the inherited method would report the
    // signingCertificate OID for a V2 value.
    return oid;
  }
}
