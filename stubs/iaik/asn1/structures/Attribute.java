/* Stand-in for the outside package iaik.asn1.structures: an attribute (type and values). */
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.SET;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Attribute ::= SEQUENCE { type OBJECT IDENTIFIER, values SET OF AttributeValue }. Value
 * classes are registered per type and created when an attribute is decoded.
 */
public class Attribute implements ASN1Type {

  private static final HashMap REGISTRY = new HashMap();

  private ObjectID type;
  private AttributeValue[] values = new AttributeValue[0];

  public Attribute() {
  }

  /** Creates an attribute with the given type and ASN.1 values. */
  public Attribute(ObjectID type, ASN1Object[] values) {
    this.type = type;
    if (values != null) {
      this.values = new AttributeValue[values.length];
      for (int i = 0; i < values.length; i++) {
        this.values[i] = createValue(type, values[i]);
      }
    }
  }

  /** Creates an attribute with one value. */
  public Attribute(AttributeValue value) throws CodingException {
    type = value.getAttributeType();
    values = new AttributeValue[] { value };
  }

  /** Registers the AttributeValue class for an attribute type. */
  public static void register(ObjectID type, Class cls) {
    REGISTRY.put(type, cls);
  }

  /** Creates an (empty) AttributeValue of the class registered for the type. */
  public static AttributeValue create(ObjectID type) throws InstantiationException {
    Class cls = (Class) REGISTRY.get(type);
    if (cls == null) {
      throw new InstantiationException("No AttributeValue registered for " + type.getName());
    }
    try {
      return (AttributeValue) cls.getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException e) {
      throw new InstantiationException(e.toString());
    }
  }

  private static AttributeValue createValue(ObjectID type, ASN1Object obj) {
    AttributeValue v;
    try {
      v = create(type);
      v.decode(obj);
    } catch (Exception e) {
      v = new UnknownAttributeValue(type);
      ((UnknownAttributeValue) v).decode(obj);
    }
    return v;
  }

  /** Returns the attribute type. */
  public ObjectID getType() {
    return type;
  }

  /** Returns the values (the internal array). */
  public AttributeValue[] getAttributeValues() throws CodingException {
    return values;
  }

  /** Returns the first value, or null. */
  public AttributeValue getAttributeValue() throws CodingException {
    AttributeValue[] v = getAttributeValues();
    return (v.length > 0) ? v[0] : null;
  }

  /** Returns the values as ASN.1 objects. */
  public ASN1Object[] getValue() {
    ASN1Object[] ret = new ASN1Object[values.length];
    try {
      for (int i = 0; i < values.length; i++) {
        ret[i] = values[i].toASN1Object();
      }
    } catch (CodingException e) {
      throw new RuntimeException("ASN.1 component error: " + e.getMessage());
    }
    return ret;
  }

  /** Adds a value of this attribute's type. */
  public void addAttributeValue(AttributeValue value) throws CodingException {
    if (type == null) {
      type = value.getAttributeType();
    } else if (!type.equals(value.getAttributeType())) {
      throw new IllegalArgumentException("Value of type " + value.getAttributeType()
          + " does not belong to attribute " + type);
    }
    if (values.length > 0 && !value.multipleAllowed()) {
      throw new IllegalArgumentException("Only one value allowed for " + type.getName());
    }
    values = Arrays.copyOf(values, values.length + 1);
    values[values.length - 1] = value;
  }

  /** Sets the only value. */
  public void setAttributeValue(AttributeValue value) throws CodingException {
    type = value.getAttributeType();
    values = new AttributeValue[] { value };
  }

  public void decode(ASN1Object obj) throws CodingException {
    type = (ObjectID) obj.getComponentAt(0);
    ASN1Object set = obj.getComponentAt(1);
    values = new AttributeValue[set.countComponents()];
    for (int i = 0; i < values.length; i++) {
      values[i] = createValue(type, set.getComponentAt(i));
    }
  }

  public ASN1Object toASN1Object() {
    return toASN1Object(true);
  }

  /** Returns the attribute; der sorts the values. */
  public ASN1Object toASN1Object(boolean der) {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(type);
    SET set = new SET(der);
    ASN1Object[] v = getValue();
    for (int i = 0; i < v.length; i++) {
      set.addComponent(v[i]);
    }
    seq.addComponent(set);
    return seq;
  }

  /** Equal when type and encoded values are equal. */
  public boolean equals(Object o) {
    return (o instanceof Attribute)
        && Arrays.equals(DerCoder.encode(toASN1Object()), DerCoder.encode(((Attribute) o).toASN1Object()));
  }

  public int hashCode() {
    return type.hashCode();
  }

  public String toString() {
    StringBuffer sb = new StringBuffer(type.getName()).append(":");
    for (int i = 0; i < values.length; i++) {
      sb.append("\n").append(values[i]);
    }
    return sb.toString();
  }
}
