/* Stand-in for the outside package iaik.asn1.structures: GeneralNames (RFC 5280). */
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

import java.util.Vector;

/**
 * GeneralNames ::= SEQUENCE OF GeneralName.
 */
public class GeneralNames implements ASN1Type {

  /**
   * Filled only by the constructors and decode; unlike the IAIK class, this stub has no addName or
   * getNames.
   */
  private final Vector names = new Vector();

  public GeneralNames() {
  }

  public GeneralNames(GeneralName name) {
    names.addElement(name);
  }

  public GeneralNames(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  public void decode(ASN1Object obj) throws CodingException {
    names.removeAllElements();
    for (int i = 0; i < obj.countComponents(); i++) {
      names.addElement(new GeneralName(obj.getComponentAt(i)));
    }
  }

  public ASN1Object toASN1Object() throws CodingException {
    SEQUENCE seq = new SEQUENCE();
    for (int i = 0; i < names.size(); i++) {
      seq.addComponent(((GeneralName) names.elementAt(i)).toASN1Object());
    }
    return seq;
  }

  public boolean equals(Object o) {
    return (o instanceof GeneralNames) && names.equals(((GeneralNames) o).names);
  }

  public int hashCode() {
    return names.hashCode();
  }

  public String toString() {
    return names.toString();
  }
}
