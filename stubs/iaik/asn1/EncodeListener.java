/* Stand-in for the outside package iaik.asn1: callback during streamed encoding. */
package iaik.asn1;

/**
 * Called by the encoder after a component of a constructed type has been encoded; it may add
 * further components, which are encoded next.
 */
public interface EncodeListener {

  /** Called with the constructed object and the id given when the listener was added. */
  void encodeCalled(ASN1Object obj, int id) throws CodingException;
}
