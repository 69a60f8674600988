package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.x509.X509Certificate;

import java.math.BigInteger;

import javax.security.auth.x500.X500Principal;

/**
 * Identifies a certificate by its issuer name and serial number:
 * <pre>
 * IssuerAndSerialNumber ::= SEQUENCE {
 *   issuer Name,
 *   serialNumber CertificateSerialNumber }
 * </pre>
 */
public class IssuerAndSerialNumber extends CertificateIdentifier {

  /**
   * The issuer name.
   */
  private X500Principal issuer;

  /**
   * The serial number.
   */
  private BigInteger serialNumber;

  /**
   * Creates an IssuerAndSerialNumber identifying the given certificate.
   *
   * @param cert the certificate
   */
  public IssuerAndSerialNumber(X509Certificate cert) {
    issuer = cert.getIssuerX500Principal();
    serialNumber = cert.getSerialNumber();
  }

  /**
   * Creates an IssuerAndSerialNumber from its ASN.1 representation.
   *
   * @param obj the IssuerAndSerialNumber SEQUENCE
   * @exception CodingException if the structure is invalid
   */
  public IssuerAndSerialNumber(ASN1Object obj) throws CodingException {
    try {
      // The issuer is rebuilt from its DER encoding, so matching uses X500Principal.equals.
      issuer = new X500Principal(DerCoder.encode(obj.getComponentAt(0)));
      serialNumber = (BigInteger) obj.getComponentAt(1).getValue();
    } catch (RuntimeException ex) {
      throw new CodingException("Invalid IssuerAndSerialNumber: " + ex.getMessage());
    }
  }

  public int getKeyIdType() {
    // 0 is the issuer-and-serial-number type of KeyIdentifier.
    return 0;
  }

  public boolean identifiesCert(X509Certificate cert) {
    // Both the issuer and the serial number must match.
    return issuer.equals(cert.getIssuerX500Principal()) && serialNumber.equals(cert.getSerialNumber());
  }

  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    try {
      // The issuer is decoded back from its DER form. Because toASN1Object does not declare
      // CodingException, a failure here is thrown as a runtime exception.
      seq.addComponent(DerCoder.decode(issuer.getEncoded()));
    } catch (CodingException ex) {
      throw new CMSRuntimeException("Cannot encode issuer: " + ex.getMessage());
    }
    seq.addComponent(new INTEGER(serialNumber));
    return seq;
  }

  public boolean equals(Object obj) {
    return obj instanceof IssuerAndSerialNumber && issuer.equals(((IssuerAndSerialNumber) obj).issuer)
        && serialNumber.equals(((IssuerAndSerialNumber) obj).serialNumber);
  }

  public int hashCode() {
    // Both fields take part, as they do in equals.
    return issuer.hashCode() ^ serialNumber.hashCode();
  }

  public String toString() {
    return "Issuer: " + issuer.getName() + "\nSerial number: " + serialNumber;
  }
}
