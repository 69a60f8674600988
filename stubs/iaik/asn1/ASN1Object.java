/* Stand-in for the outside package iaik.asn1: base class of all ASN.1 values. */
package iaik.asn1;

/**
 * An ASN.1 value of some type. Primitive types carry their content octets through
 * encodeContent / decodeContent; constructed types hold components.
 */
public abstract class ASN1Object {

  /** The ASN.1 type of this object. */
  protected ASN asnType;
  /** Whether this object is encoded with the constructed bit set. */
  protected boolean constructed;
  /** Whether this object is encoded with indefinite length. */
  protected boolean indefinite_length;

  protected ASN1Object() {
  }

  /** Returns the ASN.1 type. */
  public ASN getAsnType() {
    return asnType;
  }

  /** Whether this object is of the given type. */
  public boolean isA(ASN type) {
    return asnType.equals(type);
  }

  /** Whether this object is a constructed type. */
  public boolean isConstructed() {
    return constructed;
  }

  /** Returns the value of this object. */
  public abstract Object getValue();

  /** Sets the value of this object. */
  public abstract void setValue(Object value);

  /** Returns the number of components (0 for primitive types). */
  public int countComponents() {
    return 0;
  }

  /** Returns the component at the given index (constructed types only). */
  public ASN1Object getComponentAt(int index) throws CodingException {
    throw new CodingException(asnType + " has no components");
  }

  /** Adds a component (constructed types only). */
  public void addComponent(ASN1Object component) {
    throw new IllegalArgumentException(asnType + " has no components");
  }

  /** Whether this object has to be encoded with indefinite length. */
  public boolean isIndefiniteLength() {
    return indefinite_length;
  }

  /** The content octets of a primitive encoding. */
  byte[] encodeContent() throws CodingException {
    throw new CodingException("No primitive encoding for " + asnType);
  }

  /** Sets the value from the content octets of a primitive encoding. */
  void decodeContent(byte[] content) throws CodingException {
    throw new CodingException("No primitive decoding for " + asnType);
  }

  public String toString() {
    return asnType + ": " + getValue();
  }
}
