/* Stand-in for the outside package iaik.asn1: ASN.1 type tags and SEQUENCE OF / SET OF helpers. */
package iaik.asn1;

import java.lang.reflect.Array;
import java.util.Vector;

/**
 * An ASN.1 type: tag number and tag class.
 */
public class ASN {

  /** Tag classes. */
  public static final int UNIVERSAL = 0x00;
  public static final int CONTEXT_SPECIFIC = 0x80;

  public static final ASN INTEGER = new ASN(2, "INTEGER");
  public static final ASN OCTET_STRING = new ASN(4, "OCTET STRING");
  public static final ASN NULL = new ASN(5, "NULL");
  public static final ASN ObjectID = new ASN(6, "OBJECT IDENTIFIER");
  public static final ASN SEQUENCE = new ASN(16, "SEQUENCE");
  public static final ASN SET = new ASN(17, "SET");
  public static final ASN UTCTime = new ASN(23, "UTCTime");
  public static final ASN GeneralizedTime = new ASN(24, "GeneralizedTime");
  /** Any context specific type. */
  public static final ASN CON_SPEC = new ASN(0, "CONTEXT SPECIFIC", CONTEXT_SPECIFIC);

  private final int tag;
  private final int tagClass;
  private final String name;

  /** Creates a universal type. */
  public ASN(int tag, String name) {
    this(tag, name, UNIVERSAL);
  }

  /** Creates a type of the given tag class. */
  public ASN(int tag, String name, int tagClass) {
    this.tag = tag;
    this.name = name;
    this.tagClass = tagClass;
  }

  /** Returns the tag number. */
  public int getTag() {
    return tag;
  }

  /** Returns the tag class. */
  public int getTagClass() {
    return tagClass;
  }

  /** Returns the name of the type. */
  public String getName() {
    return name;
  }

  public boolean equals(Object o) {
    return (o instanceof ASN) && ((ASN) o).tag == tag && ((ASN) o).tagClass == tagClass;
  }

  public int hashCode() {
    return tag | tagClass;
  }

  public String toString() {
    return name;
  }

  /** Creates a SEQUENCE OF the given objects. */
  public static SEQUENCE createSequenceOf(ASN1Type[] objects) throws CodingException {
    SEQUENCE seq = new SEQUENCE();
    for (int i = 0; i < objects.length; i++) {
      seq.addComponent(objects[i].toASN1Object());
    }
    return seq;
  }

  /** Creates a SEQUENCE OF the ASN1Type objects of the given Vector. */
  public static SEQUENCE createSequenceOf(Vector objects) throws CodingException {
    return createSequenceOf((ASN1Type[]) objects.toArray(new ASN1Type[0]));
  }

  /** Creates a SET OF the given objects, encoded in their order. */
  public static SET createSetOf(ASN1Type[] objects) throws CodingException {
    return createSetOf(objects, false);
  }

  /** Creates a SET OF the given objects, sorted when asked. */
  public static SET createSetOf(ASN1Type[] objects, boolean sort) throws CodingException {
    SET set = new SET(sort);
    for (int i = 0; i < objects.length; i++) {
      set.addComponent(objects[i].toASN1Object());
    }
    return set;
  }

  /** Creates a SET OF the ASN1Type objects of the given Vector. */
  public static SET createSetOf(Vector objects) throws CodingException {
    return createSetOf((ASN1Type[]) objects.toArray(new ASN1Type[0]));
  }

  /**
   * Parses the components of a SEQUENCE OF / SET OF into an array of the given ASN1Type class;
   * the class needs a public no-arg constructor.
   */
  public static Object[] parseSequenceOf(ASN1Object obj, Class cls) throws CodingException {
    int n = obj.countComponents();
    Object[] ret = (Object[]) Array.newInstance(cls, n);
    for (int i = 0; i < n; i++) {
      ASN1Type t;
      try {
        t = (ASN1Type) cls.getDeclaredConstructor().newInstance();
      } catch (ReflectiveOperationException e) {
        throw new CodingException("Cannot create " + cls.getName() + ": " + e);
      }
      t.decode(obj.getComponentAt(i));
      ret[i] = t;
    }
    return ret;
  }
}
