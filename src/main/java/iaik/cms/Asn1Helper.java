/*
 * Wraps raw DER bytes as an already-encoded ASN.1 object, and reads one encoded ASN.1 element from
 * a stream, both by delegating to the ASN.1 library.
 */
package iaik.cms;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.EncodedASN1Object;

import java.io.IOException;
import java.io.InputStream;

class Asn1Helper {
  static ASN1Object toEncodedObject(byte[] encoded) {
    return new EncodedASN1Object(encoded);
  }

  static byte[] readEncodedBytes(InputStream in) throws CodingException, IOException {
    return ASN1.readEncoded(in);
  }
}
