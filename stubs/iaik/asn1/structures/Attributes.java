/* Stand-in for the outside package iaik.asn1.structures: a set of attributes. */
package iaik.asn1.structures;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SET;

import java.util.Vector;

/**
 * Attributes ::= SET OF Attribute.
 */
public class Attributes {

  /** The attributes. */
  protected Vector attributes_ = new Vector();

  public Attributes() {
  }

  public Attributes(Attribute[] attributes) {
    addAttributes(attributes);
  }

  /** Adds the attribute, replacing an attribute of the same type. */
  public void addAttribute(Attribute attribute) {
    addAttribute(attribute, true);
  }

  /** Adds the attribute; with update an attribute of the same type is replaced. */
  public void addAttribute(Attribute attribute, boolean update) {
    if (update) {
      for (int i = 0; i < attributes_.size(); i++) {
        if (((Attribute) attributes_.elementAt(i)).getType().equals(attribute.getType())) {
          attributes_.setElementAt(attribute, i);
          return;
        }
      }
    }
    attributes_.addElement(attribute);
  }

  /** Adds the attributes. */
  public void addAttributes(Attribute[] attributes) {
    for (int i = 0; attributes != null && i < attributes.length; i++) {
      addAttribute(attributes[i]);
    }
  }

  /** Inserts an attribute at the given index. */
  public void insertAttributeAt(Attribute attribute, int index) {
    attributes_.insertElementAt(attribute, index);
  }

  /** Returns the first attribute of the given type, or null. */
  public Attribute getAttribute(ObjectID type) {
    for (int i = 0; i < attributes_.size(); i++) {
      Attribute a = (Attribute) attributes_.elementAt(i);
      if (a.getType().equals(type)) {
        return a;
      }
    }
    return null;
  }

  private Attribute[] getAttributes(ObjectID type) {
    Vector v = new Vector();
    for (int i = 0; i < attributes_.size(); i++) {
      if (((Attribute) attributes_.elementAt(i)).getType().equals(type)) {
        v.addElement(attributes_.elementAt(i));
      }
    }
    return (Attribute[]) v.toArray(new Attribute[0]);
  }

  /** Returns all attributes. */
  public Attribute[] toArray() {
    return (Attribute[]) attributes_.toArray(new Attribute[0]);
  }

  /** Removes and returns the first attribute of the given type. */
  public Attribute removeAttribute(ObjectID type) {
    Attribute a = getAttribute(type);
    if (a != null) {
      attributes_.removeElement(a);
    }
    return a;
  }

  /** Removes the given attribute. */
  public boolean removeAttribute(Attribute attribute) {
    return attributes_.removeElement(attribute);
  }

  /** Removes and returns all attributes of the given type. */
  public Attribute[] removeAttributes(ObjectID type) {
    Attribute[] a = getAttributes(type);
    for (int i = 0; i < a.length; i++) {
      attributes_.removeElement(a[i]);
    }
    return a;
  }

  /** Removes all attributes equal to the given one. */
  public boolean removeAttributes(Attribute attribute) {
    boolean removed = false;
    while (attributes_.removeElement(attribute)) {
      removed = true;
    }
    return removed;
  }

  /** Removes all attributes. */
  public void clearAll() {
    attributes_.removeAllElements();
  }

  /** Returns the attributes as SET, sorted if asked. */
  public SET toAsn1SET(boolean sort) throws CodingException {
    SET set = new SET(sort);
    for (int i = 0; i < attributes_.size(); i++) {
      set.addComponent(((Attribute) attributes_.elementAt(i)).toASN1Object());
    }
    return set;
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < attributes_.size(); i++) {
      sb.append(i > 0 ? "\n" : "").append(attributes_.elementAt(i));
    }
    return sb.toString();
  }
}
