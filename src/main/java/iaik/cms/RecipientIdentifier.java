package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;

/**
 * Identifies the certificate of a KeyTransRecipientInfo's recipient by issuer and serial number
 * or by subject key identifier.
 */
public class RecipientIdentifier extends CertificateIdentifierChoice {

  /**
   * Parses a RecipientIdentifier from the given ASN.1 object.
   *
   * @param asn1 the RecipientIdentifier as ASN.1 object
   * @exception CodingException if the ASN.1 object cannot be parsed
   */
  public RecipientIdentifier(ASN1Object asn1) throws CodingException {
    // All parsing and encoding is left to CertificateIdentifierChoice. This type only names the
    // choice as used in KeyTransRecipientInfo.
    super(asn1);
  }

  /**
   * Creates a RecipientIdentifier for the given certificate identifier.
   *
   * @param certId an IssuerAndSerialNumber or SubjectKeyID
   */
  public RecipientIdentifier(CertificateIdentifier certId) {
    super(certId);
  }
}
