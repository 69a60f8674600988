package iaik.smime.ess;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SET;
import iaik.utils.CryptoUtils;

import java.math.BigInteger;

/**
 * The ESSSecurityLabel attribute of section 3 of RFC 2634:
 * <pre><code>
 *   ESSSecurityLabel ::= SET {
 *     security-policy-identifier SecurityPolicyIdentifier,
 *     security-classification SecurityClassification OPTIONAL,
 *     privacy-mark ESSPrivacyMark OPTIONAL,
 *     security-categories SecurityCategories OPTIONAL }
 * </code></pre>
 * The privacy mark and the security categories are kept as they were decoded.
 */
public class ESSSecurityLabel extends ESSAttributeValue {

  /**
   * The object identifier of the securityLabel attribute.
   */
  public final static ObjectID oid = ObjectID.securityLabel;

  private ObjectID securityPolicyIdentifier;

  /** The classification, -1 if absent. */
  private int securityClassification = -1;

  private ASN1Object privacyMark;

  private ASN1Object securityCategories;

  /**
   * Creates an empty ESSSecurityLabel, to be decoded.
   */
  public ESSSecurityLabel() {
  }

  /**
   * Creates an ESSSecurityLabel for the given security policy.
   *
   * @param securityPolicyIdentifier the security policy
   */
  public ESSSecurityLabel(ObjectID securityPolicyIdentifier) {
    // The policy identifier may be null here; encoding then fails until one is set by decode.
    this.securityPolicyIdentifier = securityPolicyIdentifier;
  }

  /**
   * Decodes an ESSSecurityLabel; the components are told apart by their types.
   *
   * @param obj the ASN.1 ESSSecurityLabel
   * @throws CodingException if the object is no valid ESSSecurityLabel
   */
  public void decode(ASN1Object obj) throws CodingException {
    for (int i = 0; i < obj.countComponents(); i++) {
      ASN1Object c = obj.getComponentAt(i);
      // Components are matched by ASN.1 type, not by position. If a type occurs twice, the later
      // component replaces the earlier one, and any type other than OID, INTEGER or SET is taken
      // as the privacy mark.
      if (c.isA(ASN.ObjectID)) {
        securityPolicyIdentifier = (ObjectID)c;
      } else if (c.isA(ASN.INTEGER)) {
        // BigInteger.intValue keeps only the low 32 bits, so a classification outside the int
        // range turns into another int, possibly a negative one.
        securityClassification = ((BigInteger)c.getValue()).intValue();
      } else if (c.isA(ASN.SET)) {
        securityCategories = c;
      } else {
        privacyMark = c;
      }
    }
    // The policy identifier is the only mandatory component, so an empty SET fails here.
    if (securityPolicyIdentifier == null) {
      throw new CodingException("Invalid ESSSecurityLabel. Missing security policy identifier!");
    }
  }

  /**
   * Returns the security classification, -1 if absent.
   *
   * @return the security classification
   */
  public int getSecurityClassification() {
    return securityClassification;
  }

  /**
   * Sets the security classification (e.g. 0 unmarked ... 5 top-secret).
   *
   * @param securityClassification the classification, -1 for none
   */
  public void setSecurityClassification(int securityClassification) {
    this.securityClassification = securityClassification;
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
   * Returns this ESSSecurityLabel as an ASN1Object.
   *
   * @return the ASN.1 ESSSecurityLabel
   * @throws CodingException if the policy identifier is missing
   */
  public ASN1Object toASN1Object() throws CodingException {
    if (securityPolicyIdentifier == null) {
      throw new CodingException("Invalid ESSSecurityLabel. Missing security policy identifier!");
    }
    SET label = new SET(true);
    label.addComponent(securityPolicyIdentifier);
    // Any negative value counts as absent, so -1 (or -5) writes no INTEGER at all.
    if (securityClassification >= 0) {
      label.addComponent(new INTEGER(securityClassification));
    }
    if (privacyMark != null) {
      label.addComponent(privacyMark);
    }
    if (securityCategories != null) {
      label.addComponent(securityCategories);
    }
    return label;
  }

  /**
   * Two labels are equal if their DER encodings are.
   *
   * @param o the object to compare with
   * @return true if equal
   */
  public boolean equals(Object o) {
    if (!(o instanceof ESSSecurityLabel)) {
      return false;
    }
    try {
      // A label without a policy identifier makes toASN1Object throw, so it is unequal to every
      // label, including itself.
      return CryptoUtils.equalsBlock(DerCoder.encode(toASN1Object()),
                                     DerCoder.encode(((ESSSecurityLabel)o).toASN1Object()));
    } catch (CodingException ex) {
      return false;
    }
  }

  /**
   * Returns the ESSSecurityLabel in a printable format.
   *
   * @return the ESSSecurityLabel in a printable format
   */
  public String toString() {
    // The security categories are left out of this text.
    return "securityPolicyIdentifier: " + securityPolicyIdentifier
      + (securityClassification >= 0 ? "\nsecurityClassification: " + securityClassification : "")
      + (privacyMark != null ? "\nprivacyMark: " + privacyMark : "");
  }
}
