/* Stand-in for the outside package iaik.x509.ocsp: an OCSP response, carried as its encoding. */
package iaik.x509.ocsp;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Arrays;

/**
 * An OCSPResponse (RFC 6960): SEQUENCE { responseStatus ENUMERATED, responseBytes [0] EXPLICIT
 * SEQUENCE { responseType, response OCTET STRING } OPTIONAL }.
 */
public class OCSPResponse {

  private ASN1Object asn1;
  private int responseStatus;
  private ObjectID responseType;
  private BasicOCSPResponse response;

  /** Parses the response from its ASN.1 form. */
  public OCSPResponse(ASN1Object obj) throws CodingException {
    if (!obj.isA(ASN.SEQUENCE) || obj.countComponents() < 1) {
      throw new CodingException("Invalid OCSPResponse: expected SEQUENCE");
    }
    byte[] status = DerCoder.encode(obj.getComponentAt(0));
    if (status[0] != 0x0a || status[1] < 1 || status[1] != status.length - 2) {
      throw new CodingException("Invalid OCSPResponse: expected ENUMERATED responseStatus");
    }
    responseStatus = new BigInteger(Arrays.copyOfRange(status, 2, status.length)).intValue();
    if (obj.countComponents() > 1) {
      ASN1Object bytes = (ASN1Object) ((CON_SPEC) obj.getComponentAt(1)).getValue();
      responseType = (ObjectID) bytes.getComponentAt(0);
      if (responseType.equals(BasicOCSPResponse.responseType)) {
        response = new BasicOCSPResponse((byte[]) bytes.getComponentAt(1).getValue());
      }
    }
    asn1 = obj;
  }

  /** Parses the response from its DER encoding. */
  public OCSPResponse(byte[] encoding) throws CodingException {
    this(DerCoder.decode(encoding));
  }

  /** Reads the response from the stream. */
  public OCSPResponse(InputStream is) throws IOException, CodingException {
    this(DerCoder.decode(is));
  }

  /** Returns the response status (0: successful). */
  public int getResponseStatus() {
    return responseStatus;
  }

  /** Returns the response type, or null if the response has no response bytes. */
  public ObjectID getResponseType() {
    return responseType;
  }

  /** Returns the response: a BasicOCSPResponse, or null for other or missing types. */
  public Object getResponse() {
    return response;
  }

  /** Returns the response as ASN.1 object. */
  public ASN1Object toASN1Object() {
    return asn1;
  }

  /** Returns the DER encoding. */
  public byte[] getEncoded() {
    return DerCoder.encode(asn1);
  }
}
