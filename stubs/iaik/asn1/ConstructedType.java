/* Stand-in for the outside package iaik.asn1: base of SEQUENCE and SET. */
package iaik.asn1;

import java.util.Vector;

/**
 * An ASN.1 type made of components.
 */
public abstract class ConstructedType extends ASN1Object {

  /** The components. */
  protected Vector content = new Vector();
  /** Encode listeners: listener, id and the component index after which it is called. */
  Vector listeners;

  protected ConstructedType() {
    constructed = true;
  }

  public int countComponents() {
    return content.size();
  }

  public ASN1Object getComponentAt(int index) throws CodingException {
    if (index < 0 || index >= content.size()) {
      throw new CodingException("No component at index " + index);
    }
    return (ASN1Object) content.elementAt(index);
  }

  public void addComponent(ASN1Object component) {
    content.addElement(component);
  }

  /** Returns the components (ASN1Object[]). */
  public Object getValue() {
    return content.toArray(new ASN1Object[0]);
  }

  /** Sets the components from an ASN1Object[]. */
  public void setValue(Object value) {
    content.clear();
    ASN1Object[] c = (ASN1Object[]) value;
    for (int i = 0; i < c.length; i++) {
      content.addElement(c[i]);
    }
  }

  /**
   * Registers a listener that the encoder calls (with the given id) after it has encoded the
   * component at the given index; components it adds are encoded next.
   */
  public void addEncodeListener(EncodeListener listener, int id, int index) {
    if (listeners == null) {
      listeners = new Vector();
    }
    listeners.addElement(new Object[] { listener, Integer.valueOf(id), Integer.valueOf(index) });
  }

  /** Indefinite when asked, or when a component has to be streamed. */
  public boolean isIndefiniteLength() {
    if (indefinite_length) {
      return true;
    }
    for (int i = 0; i < content.size(); i++) {
      if (((ASN1Object) content.elementAt(i)).isIndefiniteLength()) {
        return true;
      }
    }
    return false;
  }

  public String toString() {
    StringBuffer sb = new StringBuffer(asnType.toString()).append(" {");
    for (int i = 0; i < content.size(); i++) {
      sb.append(i > 0 ? ", " : " ").append(content.elementAt(i));
    }
    return sb.append(" }").toString();
  }
}
