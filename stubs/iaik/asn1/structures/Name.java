/* Stand-in for the outside package iaik.asn1.structures: an X.500 distinguished name. */
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.utils.RFC2253NameParserException;

import java.security.Principal;

import javax.security.auth.x500.X500Principal;

/**
 * X.500 Name, held as the JDK's X500Principal; equal by the encoding.
 */
public class Name implements ASN1Type, Principal {

  private X500Principal principal;

  /** Decodes a Name. */
  public Name(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  /** Parses a Name from its DER encoding. */
  public Name(byte[] encoded) throws CodingException {
    try {
      principal = new X500Principal(encoded);
    } catch (IllegalArgumentException e) {
      throw new CodingException("Invalid Name: " + e.getMessage());
    }
  }

  public void decode(ASN1Object obj) throws CodingException {
    try {
      principal = new X500Principal(DerCoder.encode(obj));
    } catch (IllegalArgumentException e) {
      throw new CodingException("Invalid Name: " + e.getMessage());
    }
  }

  public ASN1Object toASN1Object() throws CodingException {
    return DerCoder.decode(principal.getEncoded());
  }

  /** Returns the name as RFC 2253 string. */
  public String getRFC2253String() throws RFC2253NameParserException {
    return principal.getName(X500Principal.RFC2253);
  }

  public String getName() {
    return principal.getName();
  }

  public boolean equals(Object o) {
    return (o instanceof Name) && principal.equals(((Name) o).principal);
  }

  public int hashCode() {
    return principal.hashCode();
  }

  public String toString() {
    return principal.getName();
  }
}
