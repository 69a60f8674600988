package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;

import java.io.IOException;
import java.io.InputStream;

/**
 * This class represents either the signer's issuer and serial number
 * or the subject key identifier. It is used within a 
 * <tt>SignerInfo</tt> to identify a signer's certificate.
 */
public class SignerIdentifier extends CertificateIdentifierChoice {
   
  /**
   * the DER encoding for this value. If <tt>null</tt>, the value needs to be
   * encoded from the internal value.
   */
  private byte[] encoded;

  /**
   * @see CertificateIdentifierChoice#CertificateIdentifierChoice(ASN1Object)
   */
  public SignerIdentifier(ASN1Object asn1) throws CodingException {
    super(asn1);
  }
  
  /**
   * Creates a new SignerIdentifier initialized with
   * the given certificate identifier.
   * 
   * @param signer the certificate identifier of the signer
   */
  public SignerIdentifier(CertificateIdentifier signer) {
    super(signer);
  }

  /**
   * @see CertificateIdentifierChoice#CertificateIdentifierChoice(InputStream)
   */
  public SignerIdentifier(InputStream inputStream) throws IOException, CodingException {
    super(inputStream);
  }
  
  /**
   * Creates a <tt>SignerIdentifier</tt> by decoding the data contained
   * in <tt>inputStream</tt>. If <tt>cacheEncoded</tt> is set to true, the
   * encoding is kept for the purpose of caching.
   * 
   * @param inputStream an input stream providing the DER-encoded signer identifier.
   * @param cacheEncoded if <tt>true</tt>, a cached encoded value is stored 
   * for faster encoding afterwards.
   * 
   * @throws IOException if a problem occurs while reading the signer identifier.
   * @throws CodingException if this signer identifier could not be decoded.
   */
  SignerIdentifier(InputStream inputStream, boolean cacheEncoded) 
    throws IOException, CodingException {
    super();
   
    decode(inputStream, cacheEncoded);
  }
  
  /**
   * Clears the cached encoding. This method should be called, if
   * this signer identifier is modified.
   */
  public void clearEncoded() {
    this.encoded = null;
  }

  /**
   * Decodes the signer identifier contained in <tt>inputStream</tt>.
   * 
   * @param inputStream an <tt>InputStream</tt> providing the
   * DER-encoded signer identifier.
   * 
   * @throws CodingException if the signer identifier could not be decoded.
   * @throws IOException if a problem occurs while reading the signer identifier.
   */
  public void decode(InputStream inputStream) 
    throws CodingException, IOException {
    
    decode(inputStream, false);
  }
  
  /**
   * Decodes the signer identifier contained in <tt>inputStream</tt>.
   * If <tt>cacheEncoded</tt> is set to true, the encoding
   * is kept for the purpose of caching.
   * 
   * @param inputStream an <tt>InputStream</tt> providing the
   * DER-encoded signer identifier.
   * 
   * @param cacheEncoded if <tt>true</tt>, a cached encoded value is stored 
   * for faster encoding afterwards.
   * 
   * @throws CodingException if the signer identifier could not be decoded.
   * @throws IOException if a problem occurs while reading the signer identifier.
   */
  public void decode(InputStream inputStream, boolean cacheEncoded) 
    throws CodingException, IOException {
    
    // Works the same way as the other cached decoders: it reuses a caller's caching stream or
    // creates one with a 200-byte initial buffer.
    RecordingInputStream caching = null;
    DerInputStream derInputStream = null;
    int offset = 0;
    if (cacheEncoded) {
      if (inputStream instanceof RecordingInputStream) {
        caching = (RecordingInputStream) inputStream;
        derInputStream = caching.getDerStream();
        offset = caching.size();
      }
      else {
        caching = new RecordingInputStream(inputStream, 200);
        derInputStream = new DerInputStream(caching);
      }
    }
    else {
      if (inputStream instanceof DerInputStream) {
        derInputStream = (DerInputStream) inputStream;
      }
      else {
        derInputStream = new DerInputStream(inputStream);
      }
    }
    // The superclass does the parsing; the bytes recorded meanwhile from offset on make up the
    // cached encoding.
    super.decode(derInputStream);
    this.encoded = (caching != null) ? caching.getBytesFrom(offset) : null;
  }
  
  public CertificateIdentifier getCertificateIdentifier() {
    return super.getCertificateIdentifier();
  }
  
  /**
   * @see CertificateIdentifierChoice#getEncoded()
   */
  public byte[] getEncoded() {
    // The cached encoding is returned as received, so a decoded identifier re-encodes byte for
    // byte.
    return this.encoded == null ? DerCoder.encode(toASN1Object()) : encoded;
  }
  
  /**
   * @see CertificateIdentifierChoice#toASN1Object()
   */
  public ASN1Object toASN1Object() {
    ASN1Object asn1Object = null;
    if (this.encoded != null) {
      // When the cached bytes cannot be parsed, this falls back to building the structure from the
      // decoded identifier.
      asn1Object = Utils.selectEncoded(this.encoded, null);
    }
    if (asn1Object == null) {
      asn1Object = super.toASN1Object();
    }
    return asn1Object;
  }
}
