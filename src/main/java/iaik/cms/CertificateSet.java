package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.SET;
import iaik.x509.X509Certificate;
import iaik.x509.attr.AttributeCertificate;

import java.io.IOException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Vector;

/**
 * A set of certificates:
 * <pre>
 * CertificateSet ::= SET OF CertificateChoices
 * CertificateChoices ::= CHOICE {
 *   certificate Certificate,
 *   extendedCertificate [0] IMPLICIT ExtendedCertificate, -- obsolete, not supported
 *   v1AttrCert [1] IMPLICIT AttributeCertificateV1, -- obsolete, not supported
 *   v2AttrCert [2] IMPLICIT AttributeCertificateV2,
 *   other [3] IMPLICIT OtherCertificateFormat }
 * </pre>
 */
public class CertificateSet {

  /**
   * The certificates (X509Certificate, AttributeCertificate, OtherCertificate).
   */
  private Vector certificates = new Vector();

  /**
   * Creates an empty CertificateSet.
   */
  public CertificateSet() {
  }

  /**
   * Parses a CertificateSet (a SET) from the given stream.
   *
   * @param in the stream positioned at the SET
   * @exception IOException if reading fails
   * @exception CMSParsingException if a certificate cannot be parsed
   */
  public CertificateSet(DerInputStream in) throws IOException, CMSParsingException {
    // Elements are read until nextTag reports -1, the end of the SET.
    DerInputStream set = in.readSet();
    try {
      while (set.nextTag() != -1) {
        // an implicitly tagged choice is read as the SEQUENCE it replaces
        int tag = set.nextIsContextSpecific() ? set.readContextSpecific(16) : -1;
        // The element's complete encoding, handed to the matching certificate parser below.
        byte[] encoded = Utils.readEncodedBytes(set);
        // -1 marks an untagged element, a plain X.509 certificate. Tags 0 and 1 and anything above
        // 3 are rejected.
        if (tag == -1) {
          certificates.addElement(new X509Certificate(encoded));
        } else if (tag == 2) {
          certificates.addElement(new AttributeCertificate(encoded));
        } else if (tag == 3) {
          ASN1Object obj = DerCoder.decode(encoded);
          // OtherCertificateFormat holds the format identifier at index 0 and the certificate
          // value at index 1.
          certificates.addElement(new OtherCertificate((ObjectID) obj.getComponentAt(0), obj.getComponentAt(1)));
        } else {
          throw new CMSParsingException("Unsupported certificate choice [" + tag + "]!");
        }
      }
    } catch (CodingException ex) {
      // Any decoding failure aborts the whole set; no partial set is returned.
      throw new CMSParsingException("Error parsing certificate: " + ex.getMessage());
    } catch (CertificateException ex) {
      throw new CMSParsingException("Error parsing certificate: " + ex.getMessage());
    }
  }

  /**
   * Adds the given certificates.
   *
   * @param certs the certificates to add
   */
  public void addCertificates(Certificate[] certs) {
    // Order is kept and duplicates are not filtered; a null array throws NullPointerException.
    for (int i = 0; i < certs.length; i++) {
      certificates.addElement(certs[i]);
    }
  }

  /**
   * Replaces the certificates by the given ones.
   *
   * @param certs the certificates
   */
  public void setCertificates(Certificate[] certs) {
    // The set is cleared first, so a null array leaves it empty before the exception.
    certificates.removeAllElements();
    addCertificates(certs);
  }

  /**
   * Removes all certificates.
   */
  public void removeAllCertificates() {
    certificates.removeAllElements();
  }

  /**
   * Whether this set is empty.
   *
   * @return true if it holds no certificate
   */
  public boolean isEmpty() {
    return certificates.isEmpty();
  }

  /**
   * Returns all certificates.
   *
   * @return the certificates
   */
  public Certificate[] getCertificates() {
    // A new array each call; changing it does not change this set.
    Certificate[] certs = new Certificate[certificates.size()];
    certificates.copyInto(certs);
    return certs;
  }

  /**
   * Returns the certificates of the given class.
   */
  private Object[] get(Class type, Object[] result) {
    Vector v = new Vector();
    for (int i = 0; i < certificates.size(); i++) {
      // Selects by runtime class and keeps insertion order.
      if (type.isInstance(certificates.elementAt(i))) {
        v.addElement(certificates.elementAt(i));
      }
    }
    // Passing a typed zero-length array makes toArray allocate an array of that type, so the
    // callers' casts succeed.
    return v.toArray(result);
  }

  /**
   * Returns the X.509 certificates.
   *
   * @return the X.509 certificates
   */
  public X509Certificate[] getX509Certificates() {
    return (X509Certificate[]) get(X509Certificate.class, new X509Certificate[0]);
  }

  /**
   * Returns the attribute certificates.
   *
   * @return the attribute certificates
   */
  public AttributeCertificate[] getAttributeCertificates() {
    return (AttributeCertificate[]) get(AttributeCertificate.class, new AttributeCertificate[0]);
  }

  /**
   * Returns the certificates of other formats.
   *
   * @return the other certificates
   */
  public OtherCertificate[] getOtherCertificates() {
    return (OtherCertificate[]) get(OtherCertificate.class, new OtherCertificate[0]);
  }

  /**
   * Whether this set holds certificates of other formats.
   *
   * @return true if there is an OtherCertificate
   */
  public boolean containsOtherCertificates() {
    // Builds a filtered array on each call.
    return getOtherCertificates().length > 0;
  }

  /**
   * Returns the type of the attribute certificates held: 2 (v2AttrCert) if there are any,
   * 0 otherwise.
   *
   * @return the attribute certificate type
   */
  public int getAttributeCertificateType() {
    // Only v2 attribute certificates are parsed or encoded, so the result is 2 or 0.
    return getAttributeCertificates().length > 0 ? 2 : 0;
  }

  /**
   * Returns the X.509 certificate identified by the given identifier.
   *
   * @param id the certificate identifier
   * @return the certificate, or null if there is none
   */
  public X509Certificate getX509Certificate(CertificateIdentifier id) {
    X509Certificate[] certs = getX509Certificates();
    for (int i = 0; i < certs.length; i++) {
      // Only X.509 certificates are searched, and the first match in insertion order wins.
      if (id.identifiesCert(certs[i])) {
        return certs[i];
      }
    }
    return null;
  }

  /**
   * Returns this set as ASN.1 SET.
   *
   * @return the SET of certificate choices
   * @exception CodingException if a certificate cannot be encoded
   */
  public ASN1Object toASN1Object() throws CodingException {
    SET set = new SET();
    for (int i = 0; i < certificates.size(); i++) {
      Object cert = certificates.elementAt(i);
      // Encoded as format identifier plus value under implicit [3], the layout the parser expects.
      if (cert instanceof OtherCertificate) {
        SEQUENCE other = new SEQUENCE();
        other.addComponent(((OtherCertificate) cert).getOtherCertFormat());
        other.addComponent(((OtherCertificate) cert).toASN1Object());
        set.addComponent(new CON_SPEC(3, other, true));
      } else {
        try {
          // Re-decodes the certificate's own encoding so it can be embedded. Attribute
          // certificates get implicit [2], X.509 ones stay untagged.
          ASN1Object obj = DerCoder.decode(((Certificate) cert).getEncoded());
          set.addComponent(cert instanceof AttributeCertificate ? new CON_SPEC(2, obj, true) : obj);
        } catch (CertificateException ex) {
          // Encoding failures surface as CodingException, like the other ASN.1 errors here.
          throw new CodingException("Cannot encode certificate: " + ex.getMessage());
        }
      }
    }
    return set;
  }

  public String toString() {
    // Prints only counts, no certificate contents.
    return "Certificates: " + getX509Certificates().length + " X.509, " + getAttributeCertificates().length
        + " attribute, " + getOtherCertificates().length + " other\n";
  }
}
