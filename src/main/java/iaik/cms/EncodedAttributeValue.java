package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AttributeValue;
import iaik.asn1.structures.UnknownAttributeValue;

/**
 * Wraps an attribute value and keeps the encoding it was parsed from, so that it is written back
 * unchanged.
 */
public class EncodedAttributeValue extends AttributeValue {

  private AttributeValue value;

  private ObjectID type;

  private byte[] encoded;

  /**
   * Wraps the given attribute value.
   *
   * @param value the attribute value
   */
  public EncodedAttributeValue(AttributeValue value) {
    this.value = value;
  }

  /**
   * Sets the attribute type.
   */
  void setAttributeType(ObjectID type) {
    this.type = type;
  }

  /**
   * Sets the kept encoding; null drops it.
   */
  void setEncoded(byte[] encoded) {
    this.encoded = encoded;
  }

  /**
   * Returns the attribute type.
   */
  public ObjectID getAttributeType() {
    return (type != null) ? type : value.getAttributeType();
  }

  /**
   * Returns the wrapped value, resolved to its class if its type is known.
   *
   * @return the attribute value
   * @exception CodingException if the value cannot be decoded into its class
   */
  public AttributeValue getValue() throws CodingException {
    // Resolved only once: the resolved object replaces the wrapped one, so later calls return it
    // directly. If resolving throws, the value stays unresolved.
    if (value instanceof UnknownAttributeValue) {
      value = CMSAttributes.resolveValue((UnknownAttributeValue) value);
    }
    return value;
  }

  /**
   * Decodes the wrapped value from the given ASN.1 object and drops the kept encoding.
   */
  public void decode(ASN1Object obj) throws CodingException {
    // The kept encoding is dropped first, so toASN1Object encodes the newly decoded value instead
    // of returning the old bytes. It stays dropped even if decode throws.
    encoded = null;
    value.decode(obj);
  }

  /**
   * Returns the kept encoding, or the wrapped value as ASN.1 object.
   */
  public ASN1Object toASN1Object() throws CodingException {
    ASN1Object obj = null;
    if (encoded != null) {
      obj = Utils.selectEncoded(encoded, null);
    }
    // If the kept encoding yields no object, the wrapped value is encoded instead.
    return (obj == null) ? value.toASN1Object() : obj;
  }

  /**
   * Whether the wrapped value's type allows several values.
   */
  public boolean multipleAllowed() {
    return value.multipleAllowed();
  }

  public String toString() {
    return value.toString();
  }
}
