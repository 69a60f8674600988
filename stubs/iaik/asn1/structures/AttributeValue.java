/* Stand-in for the outside package iaik.asn1.structures: the value of an attribute. */
package iaik.asn1.structures;

import iaik.asn1.ASN1Type;
import iaik.asn1.ObjectID;

/**
 * The value of an attribute of a known type.
 */
public abstract class AttributeValue implements ASN1Type {

  /** Returns the attribute type this value belongs to. */
  public abstract ObjectID getAttributeType();

  /** Whether an attribute may have more than one value of this type. */
  public boolean multipleAllowed() {
    return false;
  }
}
