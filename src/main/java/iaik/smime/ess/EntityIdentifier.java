package iaik.smime.ess;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;
import iaik.cms.IssuerAndSerialNumber;
import iaik.utils.Util;

import java.util.Arrays;

/**
 * The EntityIdentifier of RFC 2634, identifying a mail list by a certificate:
 * <pre><code>
 *   EntityIdentifier ::= CHOICE {
 *     issuerAndSerialNumber  IssuerAndSerialNumber,
 *     subjectKeyIdentifier   SubjectKeyIdentifier
 *   }
 *
 *   SubjectKeyIdentifier ::= OCTET STRING
 * </code></pre>
 */
public class EntityIdentifier {

  /** The issuer and serial number, if this alternative is chosen. */
  private IssuerAndSerialNumber issuerAndSerialNumber;

  /** The subject key identifier, if this alternative is chosen. */
  private byte[] subjectKeyIdentifier;

  /**
   * Creates an EntityIdentifier from an issuer and serial number.
   *
   * @param issuerAndSerialNumber the issuer and serial number
   */
  public EntityIdentifier(IssuerAndSerialNumber issuerAndSerialNumber) {
    this.issuerAndSerialNumber = issuerAndSerialNumber;
  }

  /**
   * Creates an EntityIdentifier from a subject key identifier.
   *
   * @param subjectKeyIdentifier the subject key identifier
   */
  public EntityIdentifier(byte[] subjectKeyIdentifier) {
    // The array is stored, not copied, so later changes by the caller show through in the
    // encoding.
    this.subjectKeyIdentifier = subjectKeyIdentifier;
  }

  /**
   * Decodes an EntityIdentifier.
   *
   * @param obj the ASN.1 EntityIdentifier
   * @throws CodingException if the object is no valid EntityIdentifier
   */
  public EntityIdentifier(ASN1Object obj) throws CodingException {
    // Only the subjectKeyIdentifier alternative is an OCTET STRING, and every other type is handed
    // to IssuerAndSerialNumber.
    if (obj.isA(ASN.OCTET_STRING)) {
      subjectKeyIdentifier = (byte[])obj.getValue();
    } else {
      issuerAndSerialNumber = new IssuerAndSerialNumber(obj);
    }
  }

  /**
   * Returns this EntityIdentifier as an ASN1Object.
   *
   * @return the ASN.1 EntityIdentifier
   * @throws CodingException if the issuer and serial number cannot be encoded
   */
  public ASN1Object toASN1Object() throws CodingException {
    // Every constructor sets exactly one alternative, and the key identifier is checked first.
    if (subjectKeyIdentifier != null) {
      return new OCTET_STRING(subjectKeyIdentifier);
    }
    return issuerAndSerialNumber.toASN1Object();
  }

  /**
   * Two EntityIdentifiers are equal if they choose the same alternative with the same value.
   *
   * @param o the object to compare with
   * @return true if equal
   */
  public boolean equals(Object o) {
    if (!(o instanceof EntityIdentifier)) {
      return false;
    }
    EntityIdentifier other = (EntityIdentifier)o;
    // If only one side has a key identifier, Arrays.equals against null gives false, so the two
    // alternatives never match.
    if (subjectKeyIdentifier != null) {
      return Arrays.equals(subjectKeyIdentifier, other.subjectKeyIdentifier);
    }
    // This requires the other side to use the issuer-and-serial alternative as well.
    return other.subjectKeyIdentifier == null && issuerAndSerialNumber.equals(other.issuerAndSerialNumber);
  }

  /**
   * Returns a hash code for this EntityIdentifier.
   *
   * @return the hash code
   */
  public int hashCode() {
    // The hash follows the same alternative as equals, so equal identifiers hash alike.
    return subjectKeyIdentifier != null ? Arrays.hashCode(subjectKeyIdentifier) : issuerAndSerialNumber.hashCode();
  }

  /**
   * Returns the EntityIdentifier in a printable format.
   *
   * @return the EntityIdentifier in a printable format
   */
  public String toString() {
    return subjectKeyIdentifier != null ? "subjectKeyIdentifier: " + Util.toString(subjectKeyIdentifier)
                                        : "issuerAndSerialNumber: " + issuerAndSerialNumber;
  }
}
