package iaik.cms;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;

/**
 * This class represents the data structure:
 * 
 * <PRE>
 * OtherCertificate ::= ANY DEFINED BY otherCertFormat
 * </PRE>
 * 
 */
public class OtherCertificate
  extends Certificate
  implements ASN1Type {

  /**
   * The content is stored as an opaque ASN.1 value; nothing interprets it beyond the format OID.
   */
  ASN1 asn1;
  ObjectID format;

  /**
   * Creates a new OtherCertificate from the given ASN.1 object and certificate
   * format.
   * 
   * @param format
   *          the resp. object id.
   * @param asn1
   *          the ASN.1 object.
   * @throws CodingException
   *           if the $asn1 can not be parsed.
   * @throws NullPointerException
   *           if the $asn1 is null.
   */
  public OtherCertificate(ObjectID format, ASN1Object asn1)
    throws CodingException {
    // The format is dereferenced for the certificate type name before any other check, so a null
    // format throws NullPointerException first.
    super(format.getShortName());
    this.format = format;
    if (asn1 == null)
      throw new NullPointerException("OtherCert must not be null!");
    this.asn1 = new ASN1(asn1);
  }

  /**
   * Creates a new OtherCertificate by reading as much as required from the
   * InputStream supplied with the second argument.
   * 
   * @param format
   *          the resp. object ID
   * @param in
   *          the InputStream.
   * @throws CodingException
   *           if the data cannot be decoded correctly as a valid OtherCert.
   * @throws NullPointerException
   *           if the $in is null.
   */
  public OtherCertificate(ObjectID format, InputStream in)
    throws CodingException {
    super(format.getShortName());
    this.format = format;
    if (in == null)
      throw new NullPointerException("OtherCert encoding must not be null!");
    try {
      // Only as many bytes as the single ASN.1 object needs are read from the stream.
      this.asn1 = new ASN1(in);
    }
    catch (IOException e) {
      throw new CodingException(e.getMessage());
    }
  }

  /**
   * Creates a new OtherCertificate from the given byte array that represents
   * its binary encoding.
   * 
   * @param format
   *          the resp. object ID
   * @param encoding
   *          the binary representation.
   * @throws CodingException
   *           if the $encoding can not be parsed.
   * @throws NullPointerException
   *           if the $encoding is null.
   */
  public OtherCertificate(ObjectID format, byte[] encoding)
    throws CodingException {
    super(format.getShortName());
    this.format = format;
    if (encoding == null)
      throw new NullPointerException("OtherCert encoding must not be null!");
    this.asn1 = new ASN1(encoding);
  }

  public void decode(ASN1Object asn1)
    throws CodingException {
    this.asn1 = new ASN1(asn1);
  }

  public byte[] getEncoded()
    throws CertificateEncodingException {
    return this.asn1.toByteArray();
  }

  /**
   * Returns the format of this OtherCert represented by its ObjectID.
   * 
   * @return OtherCertFormat that indicates the format of this OtherCert.
   */
  public ObjectID getOtherCertFormat() {
    return this.format;
  }

  /**
   * An opaque format has no public key that can be extracted, so this always returns null.
   */
  public PublicKey getPublicKey() {
    return null;
  }

  public ASN1Object toASN1Object() {
    return this.asn1.toASN1Object();
  }

  public String toString() {
    return this.asn1.toString();
  }

  public void verify(PublicKey key)
    throws CertificateException, NoSuchAlgorithmException, InvalidKeyException,
      NoSuchProviderException, SignatureException {
    // Signature checks cannot be done on an unknown format, so both verify methods always throw.
    throw new RuntimeException("Method not supported!");
  }

  public void verify(PublicKey key, String sigProvider)
    throws CertificateException, NoSuchAlgorithmException, InvalidKeyException,
      NoSuchProviderException, SignatureException {
    throw new RuntimeException("Method not supported!");
  }

}
