package iaik.smime.ess;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.PolicyInformation;
import iaik.cms.SecurityProvider;
import iaik.utils.CryptoUtils;

import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

/**
 * The SigningCertificate attribute of section 5.4 of RFC 2634:
 * <pre><code>
 *   SigningCertificate ::=  SEQUENCE {
 *     certs        SEQUENCE OF ESSCertID,
 *     policies     SEQUENCE OF PolicyInformation OPTIONAL
 *   }
 * </code></pre>
 * The first ESSCertID identifies the signer's certificate.
 */
public class SigningCertificate extends ESSAttributeValue {

  /**
   * The object identifier of the signingCertificate attribute.
   */
  public final static ObjectID oid = ObjectID.signingCertificate;

  /** The certificate identifiers. */
  ESSCertID[] certs;

  /** The policies, or null. */
  private PolicyInformation[] policies;

  /**
   * Creates an empty SigningCertificate, to be decoded.
   */
  public SigningCertificate() {
  }

  /**
   * Creates a SigningCertificate from certificate identifiers.
   *
   * @param certs the certificate identifiers, the signer's first
   */
  public SigningCertificate(ESSCertID[] certs) {
    // The array is stored, not copied. Its first entry must identify the signer.
    this.certs = certs;
  }

  /**
   * Creates a SigningCertificate identifying the given certificates (the signer's first) by
   * their SHA-1 hash, issuer and serial number.
   *
   * @param certificates the certificates
   * @param ignoreExpired if <code>false</code>, a certificate outside its validity fails
   * @param securityProvider the SecurityProvider that hashes, or <code>null</code> for the default
   * @throws GeneralSecurityException if a certificate is not valid or cannot be hashed
   * @throws CodingException if an issuer name cannot be parsed
   */
  public SigningCertificate(Certificate[] certificates, boolean ignoreExpired, SecurityProvider securityProvider)
    throws GeneralSecurityException, CodingException {
    certs = createCertIDs(certificates, null, ignoreExpired, securityProvider);
  }

  /**
   * Creates ESSCertIDs, or ESSCertIDv2s if a hash algorithm is given.
   */
  static ESSCertID[] createCertIDs(Certificate[] certificates, AlgorithmID hashAlgorithm, boolean ignoreExpired,
                                   SecurityProvider securityProvider)
    throws GeneralSecurityException, CodingException {
    // With a hash algorithm, the array itself is an ESSCertIDv2[], so that
    // SigningCertificateV2.getESSCertIDs can cast it. An ESSCertID[] holding v2 entries would fail
    // that cast.
    ESSCertID[] certIDs = hashAlgorithm == null ? new ESSCertID[certificates.length] : new ESSCertIDv2[certificates.length];
    for (int i = 0; i < certificates.length; i++) {
      // The cast means validity checking works only for X.509 certificates. An expired or
      // not-yet-valid one aborts the whole array with a GeneralSecurityException.
      if (!ignoreExpired) {
        ((X509Certificate)certificates[i]).checkValidity();
      }
      certIDs[i] = hashAlgorithm == null ? new ESSCertID(certificates[i], true, securityProvider)
                                         : new ESSCertIDv2(certificates[i], hashAlgorithm, true, securityProvider);
    }
    return certIDs;
  }

  /**
   * Decodes a SigningCertificate.
   *
   * @param obj the ASN.1 SigningCertificate
   * @throws CodingException if the object is no valid SigningCertificate
   */
  public void decode(ASN1Object obj) throws CodingException {
    // The element class comes from the runtime class, so SigningCertificateV2 decodes ESSCertIDv2
    // entries without overriding decode. Component 0 is certs; policies follow only if present.
    certs = (ESSCertID[])ASN.parseSequenceOf(obj.getComponentAt(0),
                                             (this instanceof SigningCertificateV2) ? ESSCertIDv2.class : ESSCertID.class);
    if (obj.countComponents() > 1) {
      policies = (PolicyInformation[])ASN.parseSequenceOf(obj.getComponentAt(1), PolicyInformation.class);
    }
  }

  /**
   * Returns the certificate identifiers, the signer's first.
   *
   * @return the certificate identifiers
   */
  public ESSCertID[] getESSCertIDs() {
    return certs;
  }

  /**
   * Sets the policies.
   *
   * @param policies the policies, <code>null</code> for none
   */
  public void setPolicies(PolicyInformation[] policies) {
    this.policies = policies;
  }

  /**
   * Returns the object identifier of this ESSAttributeValue.
   *
   * @return the object identifier of this ESSAttributeValue.
   */
  public ObjectID getAttributeType() {
    return oid;
  }

  /**
   * Returns this attribute value as an ASN1Object.
   *
   * @return the ASN.1 SigningCertificate
   * @throws CodingException if it cannot be encoded
   */
  public ASN1Object toASN1Object() throws CodingException {
    // The signer's ESSCertID is mandatory, so an empty array cannot be encoded.
    if ((certs == null) || (certs.length == 0)) {
      throw new CodingException("Missing certificate identifiers!");
    }
    SEQUENCE signingCertificate = new SEQUENCE();
    signingCertificate.addComponent(ASN.createSequenceOf(certs));
    // An empty policies array is treated like null and leaves the optional field out.
    if ((policies != null) && (policies.length > 0)) {
      signingCertificate.addComponent(ASN.createSequenceOf(policies));
    }
    return signingCertificate;
  }

  /**
   * Two values of the same class are equal if their DER encodings are.
   *
   * @param o the object to compare with
   * @return true if equal
   */
  public boolean equals(Object o) {
    // Comparing classes keeps a SigningCertificate from equalling a SigningCertificateV2, even
    // with the same encoding.
    if ((o == null) || (o.getClass() != getClass())) {
      return false;
    }
    try {
      // A value that cannot be encoded, for example one with no certs, equals nothing, itself
      // included.
      return CryptoUtils.equalsBlock(DerCoder.encode(toASN1Object()),
                                     DerCoder.encode(((SigningCertificate)o).toASN1Object()));
    } catch (CodingException ex) {
      return false;
    }
  }

  /**
   * Returns this attribute value in a printable format.
   *
   * @return this attribute value in a printable format
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < certs.length; i++) {
      sb.append(i > 0 ? "\n" : "").append("certID ").append(i + 1).append(": ").append(certs[i]);
    }
    if (policies != null) {
      for (int i = 0; i < policies.length; i++) {
        sb.append("\npolicy ").append(i + 1).append(": ").append(policies[i]);
      }
    }
    return sb.toString();
  }
}
