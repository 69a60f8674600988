package iaik.smime.ess;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.SecurityProvider;

import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;

/**
 * The ESSCertIDv2 of RFC 5035: an ESSCertID whose hash algorithm is named.
 * <pre><code>
 *   ESSCertIDv2 ::=  SEQUENCE {
 *     hashAlgorithm            AlgorithmIdentifier DEFAULT {algorithm id-sha256},
 *     certHash                 Hash,
 *     issuerSerial             IssuerSerial OPTIONAL
 *   }
 * </code></pre>
 */
public class ESSCertIDv2 extends ESSCertID {

  /** The hash algorithm, SHA-256 by default. */
  private AlgorithmID hashAlgorithm = AlgorithmID.sha256;

  /**
   * Creates an empty ESSCertIDv2, to be decoded.
   */
  public ESSCertIDv2() {
  }

  /**
   * Creates the ESSCertIDv2 of the given certificate.
   *
   * @param cert the certificate
   * @param hashAlgorithm the hash algorithm, <code>null</code> for SHA-256
   * @param includeIssuerSerial whether to add the issuer name and serial number
   * @param securityProvider the SecurityProvider that hashes, or <code>null</code> for the default
   * @throws CertificateEncodingException if the certificate cannot be encoded
   * @throws NoSuchAlgorithmException if the hash algorithm is not available
   * @throws CodingException if the issuer name cannot be parsed
   */
  public ESSCertIDv2(Certificate cert, AlgorithmID hashAlgorithm, boolean includeIssuerSerial,
                     SecurityProvider securityProvider)
    throws CertificateEncodingException, NoSuchAlgorithmException, CodingException {
    // Null hashes with SHA-256, and the field keeps its SHA-256 default.
    super(cert, hashAlgorithm == null ? AlgorithmID.sha256 : hashAlgorithm, includeIssuerSerial, securityProvider);
    if (hashAlgorithm != null) {
      this.hashAlgorithm = hashAlgorithm;
    }
  }

  /**
   * Creates an ESSCertIDv2 from its encoding.
   *
   * @param obj the ASN.1 ESSCertIDv2
   * @throws CodingException if the object is no valid ESSCertIDv2
   */
  public ESSCertIDv2(ASN1Object obj) throws CodingException {
    // The field initializer has already run, so an encoding without an algorithm leaves SHA-256.
    decode(obj);
  }

  /**
   * Decodes an ESSCertIDv2.
   *
   * @param obj the ASN.1 ESSCertIDv2
   * @throws CodingException if the object is no valid ESSCertIDv2
   */
  public void decode(ASN1Object obj) throws CodingException {
    // hashAlgorithm is DEFAULT and may be absent. Only it can appear as a SEQUENCE in the first
    // position, since certHash is an OCTET STRING.
    if (obj.getComponentAt(0).isA(ASN.SEQUENCE)) {
      hashAlgorithm = new AlgorithmID(obj.getComponentAt(0));
      decode(obj, 1);
    } else {
      decode(obj, 0);
    }
  }

  /**
   * Returns the hash algorithm.
   *
   * @return the hash algorithm
   */
  public AlgorithmID getHashAlgorithm() {
    return hashAlgorithm;
  }

  /**
   * Returns this ESSCertIDv2 as an ASN1Object; SHA-256 is left out as the default.
   *
   * @return the ASN.1 ESSCertIDv2
   * @throws CodingException if the ESSCertIDv2 cannot be encoded
   */
  public ASN1Object toASN1Object() throws CodingException {
    SEQUENCE certID = new SEQUENCE();
    // DER requires a DEFAULT value to be left out. Only the OID is compared, so SHA-256 is left
    // out whatever parameters it carries.
    if (!hashAlgorithm.getAlgorithm().equals(AlgorithmID.sha256.getAlgorithm())) {
      certID.addComponent(hashAlgorithm.toASN1Object());
    }
    certID.addComponent(new OCTET_STRING(certHash));
    if (issuerSerial != null) {
      certID.addComponent(issuerSerial);
    }
    return certID;
  }

  /**
   * Returns the ESSCertIDv2 in a printable format.
   *
   * @return the ESSCertIDv2 in a printable format
   */
  public String toString() {
    // The algorithm name comes first, then the certHash and issuerSerial of the base form.
    return "hashAlgorithm: " + hashAlgorithm.getName() + "\n" + super.toString();
  }
}
