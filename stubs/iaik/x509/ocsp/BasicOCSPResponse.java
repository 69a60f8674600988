/* Stand-in for the outside package iaik.x509.ocsp: a basic OCSP response, carried as its encoding. */
package iaik.x509.ocsp;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;

/**
 * A BasicOCSPResponse (RFC 6960): SEQUENCE { tbsResponseData, signatureAlgorithm, signature,
 * [0] certs OPTIONAL }, kept as parsed.
 */
public class BasicOCSPResponse {

  /** The response type of basic OCSP responses (id-pkix-ocsp-basic). */
  public static final ObjectID responseType = new ObjectID("1.3.6.1.5.5.7.48.1.1", "id-pkix-ocsp-basic");

  private ASN1Object response;

  /** Creates an empty response, to be filled by decode. */
  public BasicOCSPResponse() {
  }

  /** Parses the response from its DER encoding. */
  public BasicOCSPResponse(byte[] encoding) throws CodingException {
    decode(DerCoder.decode(encoding));
  }

  /** Takes the response from its ASN.1 form. */
  public void decode(ASN1Object obj) throws CodingException {
    // Only the outer shape is checked; IAIK's class also parses the inner fields.
    if (!obj.isA(ASN.SEQUENCE) || obj.countComponents() < 3 || obj.countComponents() > 4) {
      throw new CodingException("Invalid BasicOCSPResponse: expected SEQUENCE of 3 or 4 components");
    }
    response = obj;
  }

  /** Returns the response as ASN.1 object. */
  public ASN1Object toASN1Object() {
    return response;
  }

  /** Returns the DER encoding. */
  public byte[] getEncoded() {
    return DerCoder.encode(response);
  }
}
