package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.SET;
import iaik.x509.X509CRL;

import java.io.IOException;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.util.Vector;

/**
 * A set of revocation information:
 * <pre>
 * RevocationInfoChoices ::= SET OF RevocationInfoChoice
 * RevocationInfoChoice ::= CHOICE {
 *   crl CertificateList,
 *   other [1] IMPLICIT OtherRevocationInfoFormat }
 * OtherRevocationInfoFormat ::= SEQUENCE {
 *   otherRevInfoFormat OBJECT IDENTIFIER,
 *   otherRevInfo ANY DEFINED BY otherRevInfoFormat }
 * </pre>
 * OCSP responses (id-ri-ocsp-response) are parsed as OCSPRevocationInfo.
 */
public class RevocationInfoChoices {

  /**
   * The revocation infos (X509CRL, OtherRevocationInfo).
   */
  private Vector revocationInfos = new Vector();

  /**
   * Creates an empty RevocationInfoChoices.
   */
  public RevocationInfoChoices() {
  }

  /**
   * Parses a RevocationInfoChoices (a SET) from the given stream.
   *
   * @param in the stream positioned at the SET
   * @exception IOException if reading fails
   * @exception CMSParsingException if a revocation info cannot be parsed
   */
  public RevocationInfoChoices(DerInputStream in) throws IOException, CMSParsingException {
    DerInputStream set = in.readSet();
    try {
      while (set.nextTag() != -1) {
        // A context-specific tag marks the "other" choice; any untagged element is taken to be a
        // CRL.
        if (set.nextIsContextSpecific()) {
          // other [1] IMPLICIT OtherRevocationInfoFormat, read as the SEQUENCE it replaces
          int tag = set.readContextSpecific(16);
          // Only [1] is a valid choice tag, so any other number rejects the whole set.
          if (tag != 1) {
            throw new CMSParsingException("Invalid revocation info choice [" + tag + "]!");
          }
          // The element's bytes are decoded separately, giving the untagged SEQUENCE of format
          // identifier and value.
          ASN1Object other = DerCoder.decode(Utils.readEncodedBytes(set));
          ObjectID format = (ObjectID) other.getComponentAt(0);
          // The format identifier decides the type: OCSP responses get their own class and every
          // other format keeps its identifier for re-encoding.
          revocationInfos.addElement(format.equals(OCSPRevocationInfo.id_ri_ocsp_response)
              ? new OCSPRevocationInfo(other.getComponentAt(1))
              : new OtherRevocationInfo(format, other.getComponentAt(1)));
        } else {
          revocationInfos.addElement(new X509CRL(Utils.readEncodedBytes(set)));
        }
      }
    } catch (CodingException ex) {
      // Both decoding failures surface as CMSParsingException, so callers catch a single type.
      throw new CMSParsingException("Error parsing revocation info: " + ex.getMessage());
    } catch (CRLException ex) {
      throw new CMSParsingException("Error parsing CRL: " + ex.getMessage());
    }
  }

  /**
   * Adds the given revocation infos (X509CRL or OtherRevocationInfo).
   *
   * @param infos the revocation infos to add
   */
  public void addRevocationInfos(CRL[] infos) {
    // Elements are stored unchecked, but toASN1Object treats everything that is not an
    // OtherRevocationInfo as X509CRL, so only those two kinds may be added.
    for (int i = 0; i < infos.length; i++) {
      revocationInfos.addElement(infos[i]);
    }
  }

  /**
   * Replaces the revocation infos by the given ones.
   *
   * @param infos the revocation infos
   */
  public void setRevocationInfos(CRL[] infos) {
    revocationInfos.removeAllElements();
    addRevocationInfos(infos);
  }

  /**
   * Removes all revocation infos.
   */
  public void removeAllRevocationInfos() {
    revocationInfos.removeAllElements();
  }

  /**
   * Whether this set is empty.
   *
   * @return true if it holds no revocation info
   */
  public boolean isEmpty() {
    return revocationInfos.isEmpty();
  }

  /**
   * Returns the X.509 CRLs.
   *
   * @return the CRLs
   */
  public X509CRL[] getX509CRLs() {
    return (X509CRL[]) get(X509CRL.class, new X509CRL[0]);
  }

  /**
   * Returns the revocation infos of other formats.
   *
   * @return the other revocation infos
   */
  public OtherRevocationInfo[] getOtherRevocationInfos() {
    return (OtherRevocationInfo[]) get(OtherRevocationInfo.class, new OtherRevocationInfo[0]);
  }

  /**
   * Returns the revocation infos of the given class.
   */
  private Object[] get(Class type, Object[] result) {
    Vector v = new Vector();
    for (int i = 0; i < revocationInfos.size(); i++) {
      if (type.isInstance(revocationInfos.elementAt(i))) {
        v.addElement(revocationInfos.elementAt(i));
      }
    }
    // Passing a typed zero-length array makes toArray return that runtime type, so the casts in
    // the callers succeed; the stored order is kept.
    return v.toArray(result);
  }

  /**
   * Whether this set holds revocation infos of other formats.
   *
   * @return true if there is an OtherRevocationInfo
   */
  public boolean containsOtherRevocationInfos() {
    return getOtherRevocationInfos().length > 0;
  }

  /**
   * Returns this set as ASN.1 SET.
   *
   * @return the SET of revocation info choices
   * @exception CodingException if the set cannot be encoded
   */
  public ASN1Object toASN1Object() throws CodingException {
    SET set = new SET();
    for (int i = 0; i < revocationInfos.size(); i++) {
      Object info = revocationInfos.elementAt(i);
      if (info instanceof OtherRevocationInfo) {
        SEQUENCE other = new SEQUENCE();
        other.addComponent(((OtherRevocationInfo) info).getOtherRevInfoFormat());
        other.addComponent(((OtherRevocationInfo) info).toASN1Object());
        // The true flag makes the [1] tag implicit, replacing the SEQUENCE tag, which matches how
        // the parsing constructor reads it back.
        set.addComponent(new CON_SPEC(1, other, true));
      } else {
        set.addComponent(((X509CRL) info).toASN1Object());
      }
    }
    return set;
  }

  public String toString() {
    return "RevocationInfos: " + getX509CRLs().length + " CRLs, " + getOtherRevocationInfos().length
        + " other\n";
  }
}
