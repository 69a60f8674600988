/* Stand-in for the outside package iaik.asn1: a type that converts to and from ASN.1. */
package iaik.asn1;

/**
 * A type that can be converted to and decoded from an ASN1Object.
 */
public interface ASN1Type {

  /** Decodes this object from the given ASN.1 object. */
  void decode(ASN1Object obj) throws CodingException;

  /** Returns this object as an ASN.1 object. */
  ASN1Object toASN1Object() throws CodingException;
}
