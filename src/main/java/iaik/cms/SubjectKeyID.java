package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.OCTET_STRING;
import iaik.utils.Util;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionException;
import iaik.x509.extensions.SubjectKeyIdentifier;

import java.util.Arrays;

/**
 * Identifies a certificate by the value of its SubjectKeyIdentifier extension.
 */
public class SubjectKeyID extends CertificateIdentifier {

  /**
   * The key identifier.
   */
  private byte[] keyIdentifier;

  /**
   * Creates a SubjectKeyID from the given key identifier.
   *
   * @param keyIdentifier the subject key identifier value
   */
  public SubjectKeyID(byte[] keyIdentifier) {
    // The array is stored as given, not copied.
    this.keyIdentifier = keyIdentifier;
  }

  /**
   * Creates a SubjectKeyID from the SubjectKeyIdentifier extension of the given certificate.
   *
   * @param cert the certificate
   * @exception X509ExtensionException if the certificate has no such extension or it cannot
   *              be parsed
   */
  public SubjectKeyID(X509Certificate cert) throws X509ExtensionException {
    SubjectKeyIdentifier ski = (SubjectKeyIdentifier) cert.getExtension(SubjectKeyIdentifier.oid);
    if (ski == null) {
      throw new X509ExtensionException("Certificate has no SubjectKeyIdentifier extension!");
    }
    keyIdentifier = ski.get();
  }

  /**
   * Type 1 makes a SignerInfo for this identifier use version 3.
   */
  public int getKeyIdType() {
    return 1;
  }

  /**
   * A certificate without a SubjectKeyIdentifier extension never matches; its exception is turned
   * into false.
   */
  public boolean identifiesCert(X509Certificate cert) {
    try {
      return equals(new SubjectKeyID(cert));
    } catch (X509ExtensionException ex) {
      return false;
    }
  }

  /**
   * Returns the key identifier as OCTET STRING (untagged).
   */
  public ASN1Object toASN1Object() {
    return new OCTET_STRING(keyIdentifier);
  }

  /**
   * Compares key identifier bytes, not array references; hashCode uses the same bytes, so both
   * stay consistent.
   */
  public boolean equals(Object obj) {
    return obj instanceof SubjectKeyID && Arrays.equals(keyIdentifier, ((SubjectKeyID) obj).keyIdentifier);
  }

  public int hashCode() {
    return Arrays.hashCode(keyIdentifier);
  }

  public String toString() {
    return "SubjectKeyID: " + Util.toString(keyIdentifier);
  }
}
