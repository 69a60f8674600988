/* Stand-in for the outside package iaik.asn1.structures: PolicyInformation (RFC 5280). */
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

/**
 * PolicyInformation ::= SEQUENCE { policyIdentifier OBJECT IDENTIFIER, policyQualifiers
 * SEQUENCE OF PolicyQualifierInfo OPTIONAL }; the qualifiers are kept as they are.
 */
public class PolicyInformation implements ASN1Type {

  private ObjectID policyIdentifier;
  private ASN1Object policyQualifiers;

  public PolicyInformation() {
  }

  public PolicyInformation(ObjectID policyIdentifier) {
    this.policyIdentifier = policyIdentifier;
  }

  public void decode(ASN1Object obj) throws CodingException {
    policyIdentifier = (ObjectID) obj.getComponentAt(0);
    policyQualifiers = (obj.countComponents() > 1) ? obj.getComponentAt(1) : null;
  }

  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(policyIdentifier);
    if (policyQualifiers != null) {
      seq.addComponent(policyQualifiers);
    }
    return seq;
  }

  public String toString() {
    return policyIdentifier.getName();
  }
}
