package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

// The CHOICE of issuerAndSerialNumber and [0] subjectKeyIdentifier (SignerIdentifier, RecipientIdentifier).
class CertificateIdentifierChoice {

  /**
   * The chosen certificate identifier.
   */
  private CertificateIdentifier certId;

  protected CertificateIdentifierChoice() {
  }

  /**
   * Parses the identifier from the given ASN.1 object.
   */
  protected CertificateIdentifierChoice(ASN1Object asn1) throws CodingException {
    try {
      // Re-encodes the object and parses the bytes, so objects and streams share one decode path.
      decode(new DerInputStream(new ByteArrayInputStream(DerCoder.encode(asn1))));
    } catch (IOException ex) {
      // An IOException from the in-memory stream is rethrown as CodingException.
      throw new CodingException(ex.getMessage());
    }
  }

  protected CertificateIdentifierChoice(CertificateIdentifier certId) {
    this.certId = certId;
  }

  /**
   * Parses the identifier from the given stream.
   */
  protected CertificateIdentifierChoice(InputStream is) throws IOException, CodingException {
    decode(is instanceof DerInputStream ? (DerInputStream) is : new DerInputStream(is));
  }

  /**
   * Reads the identifier: [0] IMPLICIT OCTET STRING or an IssuerAndSerialNumber SEQUENCE.
   */
  protected void decode(DerInputStream in) throws IOException, CodingException {
    if (in.nextIsContextSpecific()) {
      // The implicit [0] tag stands in for OCTET STRING (universal tag 4), so it is read as one.
      in.readContextSpecific(4);
      certId = new SubjectKeyID(in.readOctetStringByteArray());
    } else {
      // Any untagged element is taken as an IssuerAndSerialNumber SEQUENCE.
      certId = new IssuerAndSerialNumber(DerCoder.decode(in));
    }
  }

  public CertificateIdentifier getCertificateIdentifier() {
    return certId;
  }

  public ASN1Object toASN1Object() {
    ASN1Object obj = certId.toASN1Object();
    // Only the subject key identifier gets the implicit [0] tag, mirroring decode.
    return certId instanceof SubjectKeyID ? new CON_SPEC(0, obj, true) : obj;
  }

  public byte[] getEncoded() {
    return DerCoder.encode(toASN1Object());
  }
}
