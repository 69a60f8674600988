package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.x509.ocsp.BasicOCSPResponse;
import iaik.x509.ocsp.OCSPResponse;

import java.io.InputStream;
import java.security.cert.Certificate;

/**
 * This class represents an OCSP response used as other revocation info. The
 * OCSPResponse has following syntax:
 * 
 * <PRE>
 *   OCSPResponse ::= SEQUENCE {
 *      responseStatus         OCSPResponseStatus,
 *      responseBytes          [0] EXPLICIT ResponseBytes OPTIONAL }
 * 
 *   OCSPResponseStatus ::= ENUMERATED {
 *      successful            (0),  -- Response has valid confirmations
 *      malformedRequest      (1),  -- Illegal confirmation request
 *      internalError         (2),  -- Internal error in issuer
 *      try-later             (3),  -- Try again later
 *                                  -- (4) is not used
 *      sigRequired           (5),  -- Must sign the request
 *      unauthorized          (6) } -- Request unauthorized
 * 
 *   ResponseBytes ::=       SEQUENCE {
 *      responseType   OBJECT IDENTIFIER,
 *      response       OCTET STRING }
 * </PRE>
 * 
 */

public class OCSPRevocationInfo extends OtherRevocationInfo {

  /** Object ID of OCSPResponses. */
  public static ObjectID id_ri_ocsp_response = new ObjectID("1.3.6.1.5.5.7.16.2",
      "id_ri_ocsp_response");

  /** the basic response. */
  private BasicOCSPResponse basicResponse;

  /**
   * Creates an OCSPRevocationInfo object from the given ASN.1 object.
   * 
   * @param data
   *          the ASN.1 object containing an OCSP response object.
   * @throws CodingException
   *           if an error occurs when parsing the ASN.1 data.
   */
  public OCSPRevocationInfo(ASN1Object data) throws CodingException {
    // The superclass only stores the data without calling decode; basicResponse is filled in
    // lazily by getBasicResponse.
    super(id_ri_ocsp_response, data);
  }

  /**
   * Creates an OCSPRevocationInfo object from the given OCSPResponse.
   * 
   * @param ocspResponse
   *          the OCSP response.
   * @throws CodingException
   *           if the $ocspResponse has an status different than successful or
   *           does not contain a BasicOCSPResponse.
   */
  public OCSPRevocationInfo(OCSPResponse ocspResponse) throws CodingException {
    // The encoding is handed to the superclass before the status check, so a response that fails
    // the check still raises its exception only after the superclass has processed it.
    super(id_ri_ocsp_response, ocspResponse.toASN1Object());
    checkResponse(ocspResponse);
    basicResponse = (BasicOCSPResponse) ocspResponse.getResponse();
  }

  /**
   * Creates an OCSPRevocationInfo object from the given InputStream.
   */
  OCSPRevocationInfo(InputStream in) throws CodingException {
    super(id_ri_ocsp_response, in);
  }

  /**
   * Creates an OCSPRevocationInfo object from the given encoding.
   */
  public OCSPRevocationInfo(byte[] encoding) throws CodingException {
    super(id_ri_ocsp_response, encoding);
  }

  /**
   * Checks the given ocsp response.
   * 
   * @throws CodingException
   *           if the OCSPResponse has an status different than successful or
   *           is not of type BasicOCSPResponse.
   */
  private void checkResponse(OCSPResponse resp) throws CodingException {
    // 0: successful
    if (resp.getResponseStatus() != 0)
      throw new CodingException("Response status must be successful!");
    // The cast in the caller relies on this check, which guarantees the response is a
    // BasicOCSPResponse.
    ObjectID respType = resp.getResponseType();
    if (!BasicOCSPResponse.responseType.equals(respType))
      throw new CodingException("Response type must be BasicOCSPResponse!");
  }

  /**
   * Parses the given ASN.1 object and initializes this OCSPRevocationInfo
   * object with it.
   * 
   * @param data
   *          the ASN.1 object containing an OCSP response object.
   * @throws CodingException
   *           if an error occurs when parsing the ASN.1 data.
   */
  public void decode(ASN1Object data) throws CodingException {
    // The superclass stores the raw data first, so the raw data is kept even if parsing below
    // fails.
    super.decode(data);

    if (!data.isA(ASN.SEQUENCE))
      throw new CodingException("Invalid OCSPResponse! Must be ASN.1 SEQUENCE");

    try {
      // Two components means a full OCSPResponse, with status and response bytes. Any other count
      // is taken to be a bare BasicOCSPResponse, which starts with tbsResponseData.
      if (data.countComponents() == 2) {
        OCSPResponse oresp = new OCSPResponse(data);
        checkResponse(oresp);
        basicResponse = (BasicOCSPResponse) oresp.getResponse();
      } else {
        BasicOCSPResponse bresp = new BasicOCSPResponse();
        bresp.decode(data);
        basicResponse = bresp;
      }
    } catch (Exception e) {
      // Every parse or check failure becomes a CodingException, and the original exception type is
      // lost.
      throw new CodingException(e.toString());
    }

  }

  /**
   * Returns the BasicOCSPResponse object encapsulated in this
   * OCSPRevocationInfo.
   * 
   * @return the BasicOCSPResponse.
   * @throws CodingException
   *           if this object is not properly initialized with valid ASN.1 data.
   */
  public BasicOCSPResponse getBasicResponse() throws CodingException {
    // Objects built from raw data are parsed here on first access, by re-decoding their own
    // encoding.
    if (basicResponse == null)
      decode(toASN1Object());
    return basicResponse;
  }

  /**
   * Revocation checks are not supported for this type and always throw.
   */
  public boolean isRevoked(Certificate cert) {
    throw new RuntimeException("Method not supported!");
  }

  public String toString() {
    if (basicResponse != null)
      return basicResponse.toString();
    return super.toString();
  }
}
