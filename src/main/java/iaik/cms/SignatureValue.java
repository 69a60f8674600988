package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.OCTET_STRING;
import iaik.utils.Util;

import java.io.IOException;
import java.io.InputStream;

/**
 * <tt>SignatureValue</tt> represents the signature value in a 
 * <tt>SignerInfo</tt> structure.
 */
public class SignatureValue {
     
  
  /**
   * The signature value as OCTET STRING.
   */
  private byte[] value;
  
  /**
   * the DER encoding for this value. If <tt>null</tt>, the value needs to be
   * encoded from the internal value.
   */
  private byte[] encoded;
  
  /**
   * Creates a new <tt>SignatureValue</tt> initialized with 
   * <tt>asn1Object</tt>.
   * 
   * @param asn1Object the ASN.1 structure to initialize this signature value.
   * 
   * @throws CodingException if the ASN.1 structure is no valid
   * signature value.
   */
  SignatureValue(ASN1Object asn1Object) throws CodingException {
    setFromASN1(asn1Object);
  }
  
  /**
   * Creates a new <tt>SignatureValue</tt> by decoding the data in
   * <tt>inputStream</tt>.
   * The data in <tt>inputStream</tt> should be the DER representation of the 
   * signature value.
   * 
   * @param inputStream an <tt>InputStream</tt> providing the DER-encoded 
   * signature value.
   * 
   * @throws CodingException if this signature value could not be decoded.
   * @throws IOException if a problem occurs while reading the signature 
   * value.
   */
  SignatureValue(InputStream inputStream) 
    throws IOException, CodingException {
    this(inputStream, false);
  }
  
  /**
   * Creates a new <tt>SignatureValue</tt> by decoding the signature value
   * contained in <tt>inputStream</tt>.
   * If <tt>cacheEncoded</tt> is set to true, the encoding
   * is kept for the purpose of caching.
   * 
   * @param inputStream an input stream providing the DER-encoded signature value.
   * @param cacheEncoded if <tt>true</tt>, a cached encoded value is stored 
   * for faster encoding afterwards.
   * 
   * @throws IOException if a problem occurs while reading the signature value.
   * @throws CodingException if this signature value could not be decoded.
   */
  SignatureValue(InputStream inputStream, boolean cacheEncoded) 
    throws IOException, CodingException {
    
    decode(inputStream, cacheEncoded);
  }
  
  /**
   * Creates a SignatureValue with the given content.
   * 
   * @param value the signature value content.
   */
  public SignatureValue(byte[] value) {
    this.value = value;
  }
  
  /**
   * Clears the cached encoding. This method should be called, if
   * this signature value is modified.
   */
  void clearEncoded() {
    this.encoded = null;
  }
  
  /**
   * Initializes this SignatureValue from an ASN.1 structure.
   * 
   * @param asn1Object the ASN.1 structure to initialize this signature value.
   * @throws CodingException if the ASN.1 structure is no valid
   * signature value.
   */
  void setFromASN1(ASN1Object asn1Object) throws CodingException {
    if (asn1Object.isA(ASN.OCTET_STRING)) {
      this.value = (byte[]) asn1Object.getValue();
    }
    else {
      throw new CodingException(
        "Invalid ASN.1 type for signature value. Must be OCTET STRING!");
    }
  }
  
  /**
   * Decodes this signature value from <tt>inputStream</tt>. 
   * 
   * @param inputStream an <tt>InputStream</tt> providing the
   * DER-encoded signature value.
   * 
   * @param cacheEncoded if <tt>true</tt>, a cached encoded value is stored 
   * for faster encoding afterwards.
   * 
   * @throws CodingException if this signature value could not be decoded.
   * @throws IOException if a problem occurs while reading the signature value.
   */
  void decode(InputStream inputStream, boolean cacheEncoded) 
    throws CodingException, IOException {
    
    // A caching stream is kept only when cacheEncoded is true; it records the raw bytes read so
    // the exact input encoding can be returned later instead of re-encoding.
    RecordingInputStream caching = null;
    DerInputStream derInputStream = null;
    int offset = 0;
    if (cacheEncoded) {
      // An existing caching stream is reused so the bytes are recorded in the caller's buffer;
      // offset marks where this value starts in it.
      if (inputStream instanceof RecordingInputStream) {
        caching = (RecordingInputStream) inputStream;
        derInputStream = caching.getDerStream();
        offset = caching.size();
      }
      else {
        // A fresh caching stream starts recording at position zero, so offset stays 0.
        caching = new RecordingInputStream(inputStream, 1024);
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
    // A constructed OCTET STRING arrives in segments and must be read through a stream and joined;
    // a primitive one can be read as a single byte array.
    if (derInputStream.nextIsConstructed()) {
      value = Util.readStream(derInputStream.readOctetString());
    } else { // primitive encoding: read the bytes directly
      value = derInputStream.readOctetStringByteArray();
    }
    if (caching != null) {
      // Copies the recorded bytes from offset up to the current position, which is the exact
      // encoding just decoded.
      encoded = caching.getBytesFrom(offset);
    }
  }
  
  
  /**
   * Returns the DER encoding for this signature value.
   * 
   * @return the DER encoding for this signature value.
   */
  public byte[] getEncoded() {
    // The cached encoding is returned as read, so a decoded value re-encodes byte for byte even
    // when its input used constructed form.
    return this.encoded == null ? DerCoder.encode(toASN1Object()) : encoded;
  }
  
  /**
   * Gets the value of this signature value.
   * 
   * @return the signature value.
   */
  public byte[] getValue() {
    return value;
  }
  
  /**
   * Returns this signature value as ASN.1 structure.
   * 
   * @return an OCTET STRING holding this signature value.
   */
  public ASN1Object toASN1Object() {
    ASN1Object asn1 = null;
    if (this.encoded != null) {
      // When the cached bytes cannot be turned back into an ASN.1 object, this falls back to a
      // plain OCTET STRING built from value.
      asn1 = Utils.selectEncoded(this.encoded, null);
    }
    if (asn1 == null) {
      // A value set through the public constructor never has a cached encoding, so it always takes
      // this path.
      asn1 = new OCTET_STRING(this.value);
    }
    return asn1;
  }
  
  public String toString() {
    return Util.toString(this.value);
  }
  
}
