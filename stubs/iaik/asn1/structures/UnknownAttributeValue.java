/* Stand-in for the outside package iaik.asn1.structures: an attribute value of an unknown type. */
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;

/**
 * Attribute value of a type without an implementing class; keeps the ASN.1 value as it is.
 */
public class UnknownAttributeValue extends AttributeValue {

  private final ObjectID type;
  private ASN1Object value;

  public UnknownAttributeValue(ObjectID type) {
    this.type = type;
  }

  public ObjectID getAttributeType() {
    return type;
  }

  /** Returns the ASN.1 value. */
  public ASN1Object getValue() {
    return value;
  }

  public void decode(ASN1Object obj) {
    value = obj;
  }

  public ASN1Object toASN1Object() {
    return value;
  }

  /** Several values are allowed, since the type is unknown. */
  public boolean multipleAllowed() {
    return true;
  }

  public String toString() {
    return String.valueOf(value);
  }
}
