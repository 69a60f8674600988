package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.x509.X509Certificate;

/**
 * Identifies a certificate, by issuer and serial number or by subject key identifier.
 */
public abstract class CertificateIdentifier implements KeyIdentifier {

  /**
   * Checks whether this identifier identifies the given certificate.
   *
   * @param cert the certificate to check
   * @return true if the certificate is the one identified
   */
  public abstract boolean identifiesCert(X509Certificate cert);

  /**
   * Returns the ASN.1 representation of this identifier.
   *
   * @return the ASN.1 object
   */
  public abstract ASN1Object toASN1Object();
}
