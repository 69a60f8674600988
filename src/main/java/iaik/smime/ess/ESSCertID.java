package iaik.smime.ess;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.GeneralName;
import iaik.cms.SecurityProvider;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;

import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

/**
 * The ESSCertID of section 5.4 of RFC 2634, identifying a certificate by its SHA-1 hash:
 * <pre><code>
 *   ESSCertID ::=  SEQUENCE {
 *     certHash                 Hash,
 *     issuerSerial             IssuerSerial OPTIONAL
 *   }
 *
 *   IssuerSerial ::= SEQUENCE {
 *     issuer                   GeneralNames,
 *     serialNumber             CertificateSerialNumber
 *   }
 * </code></pre>
 */
public class ESSCertID implements ASN1Type {

  /** The hash of the certificate. */
  byte[] certHash;

  /** The IssuerSerial, or null. */
  ASN1Object issuerSerial;

  /**
   * Creates an empty ESSCertID, to be decoded.
   */
  public ESSCertID() {
  }

  /**
   * Creates the ESSCertID of the given certificate.
   *
   * @param cert the certificate
   * @param includeIssuerSerial whether to add the issuer name and serial number
   * @param securityProvider the SecurityProvider that hashes, or <code>null</code> for the default
   * @throws CertificateEncodingException if the certificate cannot be encoded
   * @throws NoSuchAlgorithmException if SHA-1 is not available
   * @throws CodingException if the issuer name cannot be parsed
   */
  public ESSCertID(Certificate cert, boolean includeIssuerSerial, SecurityProvider securityProvider)
    throws CertificateEncodingException, NoSuchAlgorithmException, CodingException {
    // SHA-1 is the hash that the ESSCertID form uses.
    this(cert, AlgorithmID.sha1, includeIssuerSerial, securityProvider);
  }

  ESSCertID(Certificate cert, AlgorithmID hashAlgorithm, boolean includeIssuerSerial,
            SecurityProvider securityProvider)
    throws CertificateEncodingException, NoSuchAlgorithmException, CodingException {
    if (securityProvider == null) {
      // Null selects the default SecurityProvider.
      securityProvider = SecurityProvider.getSecurityProvider();
    }
    // The hash covers the certificate's complete DER encoding.
    certHash = securityProvider.getHash(hashAlgorithm, cert.getEncoded());
    if (includeIssuerSerial) {
      // Asking for issuerSerial with a certificate that is not X.509 throws ClassCastException.
      X509Certificate x509 = (X509Certificate)cert;
      // GeneralNames with the issuer as directoryName ([4], explicit since Name is a CHOICE)
      SEQUENCE issuer = new SEQUENCE();
      // The issuer is decoded from its own encoding rather than rebuilt, so its bytes match the
      // certificate's issuer exactly.
      issuer.addComponent(new CON_SPEC(GeneralName.directoryName, DerCoder.decode(x509.getIssuerX500Principal().getEncoded()), false));
      SEQUENCE seq = new SEQUENCE();
      seq.addComponent(issuer);
      seq.addComponent(new INTEGER(x509.getSerialNumber()));
      issuerSerial = seq;
    }
  }

  /**
   * Creates an ESSCertID from its encoding.
   *
   * @param obj the ASN.1 ESSCertID
   * @throws CodingException if the object is no valid ESSCertID
   */
  public ESSCertID(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  /**
   * Decodes an ESSCertID.
   *
   * @param obj the ASN.1 ESSCertID
   * @throws CodingException if the object is no valid ESSCertID
   */
  public void decode(ASN1Object obj) throws CodingException {
    decode(obj, 0);
  }

  /**
   * Reads certHash and the optional issuerSerial, starting at the given component.
   */
  void decode(ASN1Object obj, int start) throws CodingException {
    // certHash must come first, at the given start; there is no default for it.
    if (!obj.getComponentAt(start).isA(ASN.OCTET_STRING)) {
      throw new CodingException("Invalid ESSCertID. Expected certHash OCTET STRING!");
    }
    certHash = (byte[])obj.getComponentAt(start).getValue();
    // The component after certHash is kept as issuerSerial as it stands; components after that are
    // not read.
    if (obj.countComponents() > start + 1) {
      issuerSerial = obj.getComponentAt(start + 1);
    }
  }

  /**
   * Returns the hash of the certificate.
   *
   * @return the certificate hash
   */
  public byte[] getCertHash() {
    // The internal array itself is returned, so changing it changes this ESSCertID.
    return certHash;
  }

  /**
   * Returns this ESSCertID as an ASN1Object.
   *
   * @return the ASN.1 ESSCertID
   * @throws CodingException if the ESSCertID cannot be encoded
   */
  public ASN1Object toASN1Object() throws CodingException {
    SEQUENCE certID = new SEQUENCE();
    certID.addComponent(new OCTET_STRING(certHash));
    if (issuerSerial != null) {
      certID.addComponent(issuerSerial);
    }
    return certID;
  }

  /**
   * Two ESSCertIDs are equal if their DER encodings are.
   *
   * @param o the object to compare with
   * @return true if equal
   */
  public boolean equals(Object o) {
    // Classes must match exactly, so an ESSCertID never equals an ESSCertIDv2, even one with the
    // same hash.
    if ((o == null) || (o.getClass() != getClass())) {
      return false;
    }
    try {
      // Comparing DER encodings covers the hash, the issuerSerial and, for v2, the algorithm. An
      // encoding error counts as unequal.
      return CryptoUtils.equalsBlock(DerCoder.encode(toASN1Object()),
                                     DerCoder.encode(((ESSCertID)o).toASN1Object()));
    } catch (CodingException ex) {
      return false;
    }
  }

  /**
   * Returns a hash code for this ESSCertID.
   *
   * @return the hash code
   */
  public int hashCode() {
    // Based on certHash only. This agrees with equals, because equal encodings have equal hashes.
    return Util.calculateHashCode(certHash);
  }

  /**
   * Returns the ESSCertID in a printable format.
   *
   * @return the ESSCertID in a printable format
   */
  public String toString() {
    return "certHash: " + Util.toString(certHash) + (issuerSerial != null ? "\nissuerSerial: " + issuerSerial : "");
  }
}
