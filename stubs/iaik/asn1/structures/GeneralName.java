/* Stand-in for the outside package iaik.asn1.structures: a GeneralName (RFC 5280). */
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;

import java.nio.charset.StandardCharsets;

/**
 * GeneralName: a CHOICE of name forms, told apart by the context specific tag. Value of
 * rfc822Name, dNSName and uniformResourceIdentifier: String; directoryName: Name;
 * registeredID: ObjectID; other forms: the ASN1Object.
 */
public class GeneralName implements ASN1Type {

  public static final int otherName = 0;
  public static final int rfc822Name = 1;
  public static final int dNSName = 2;
  public static final int x400Address = 3;
  public static final int directoryName = 4;
  public static final int ediPartyName = 5;
  public static final int uniformResourceIdentifier = 6;
  public static final int iPAddress = 7;
  public static final int registeredID = 8;

  private int type;
  private Object value;

  public GeneralName() {
  }

  public GeneralName(int type, Object value) {
    this.type = type;
    this.value = value;
  }

  public GeneralName(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  public void decode(ASN1Object obj) throws CodingException {
    if (!(obj instanceof CON_SPEC)) {
      obj = iaik.asn1.DerCoder.decode(iaik.asn1.DerCoder.encode(obj));
    }
    CON_SPEC c = (CON_SPEC) obj;
    type = c.getAsnType().getTag();
    ASN1Object v = (ASN1Object) c.getValue();
    switch (type) {
      case rfc822Name:
      case dNSName:
      case uniformResourceIdentifier:
        c.forceImplicitlyTagged(iaik.asn1.ASN.OCTET_STRING);
        value = new String((byte[]) ((ASN1Object) c.getValue()).getValue(), StandardCharsets.US_ASCII);
        break;
      case directoryName:
        value = new Name(v);
        break;
      case registeredID:
        c.forceImplicitlyTagged(iaik.asn1.ASN.ObjectID);
        value = c.getValue();
        break;
      default:
        value = c;
    }
  }

  public ASN1Object toASN1Object() throws CodingException {
    switch (type) {
      case rfc822Name:
      case dNSName:
      case uniformResourceIdentifier:
        // IA5String content, implicitly tagged
        return new CON_SPEC(type, new OCTET_STRING(((String) value).getBytes(StandardCharsets.US_ASCII)), true);
      case directoryName:
        return new CON_SPEC(type, ((Name) value).toASN1Object(), false);
      case registeredID:
        return new CON_SPEC(type, (ObjectID) value, true);
      default:
        return (ASN1Object) value;
    }
  }

  public boolean equals(Object o) {
    return (o instanceof GeneralName) && ((GeneralName) o).type == type
        && String.valueOf(value).equals(String.valueOf(((GeneralName) o).value));
  }

  public int hashCode() {
    return type ^ String.valueOf(value).hashCode();
  }

  public String toString() {
    return value.toString();
  }
}
