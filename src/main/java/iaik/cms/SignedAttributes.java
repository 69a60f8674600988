package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.ObjectID;
import iaik.asn1.SET;
import iaik.asn1.structures.Attribute;

import java.io.IOException;
import java.io.InputStream;

/**
 * A <tt>Signed Attributes</tt> structure is used within a signer info
 * to transfer authenticated (signed) attributes.
 * 
 */
public class SignedAttributes extends CMSAttributes {
  
  /**
   * The cached DER encoding (tagged with <tt>[0]</tt>), or <tt>null</tt>
   * if it has to be created from the attributes.
   */
  private byte[] encoded;
  
  /**
   * Creates a new empty <tt>SignedAttributes</tt> structure.
   */
  SignedAttributes() {
    super();
  }
  
  /**
   * Creates a new <tt>SignedAttributes</tt> structure initialized with 
   * the ASN.1 object.
   * 
   * @param asn1Object an ASN.1 structure to initialize this
   * <tt>SignedAttributes</tt> structure.
   * 
   * @throws CodingException if the ASN.1 structure is no valid
   * signed attributes structure.
   */
  SignedAttributes(ASN1Object asn1Object) throws CodingException {
    super(asn1Object);
  }
  
  /**
   * Creates a new <tt>SignedAttributes</tt> structure by decoding the
   * data in <tt>inputStream</tt>. <tt>inputStream</tt> should provide 
   * the DER-encoded representation of the signed attributes, tagged
   * with the context specific tag <tt>[0]</tt>.
   * 
   * @param inputStream an <tt>InputStream</tt> providing
   * the DER-encoded signed attributes data.
   * @param cacheEncoded if <tt>true</tt>, the encoding is cached
   * for faster encoding afterwards.
   *  
   * @throws CodingException if the data in this <tt>SignedAttributes</tt>
   * structure cannot be decoded. 
   * @throws IOException if a problem occurs while reading from
   * <tt>inputStream</tt>.
   */
  SignedAttributes(InputStream inputStream, boolean cacheEncoded) throws CodingException, IOException {
    super();
   
    // Decoding goes through decode(), so a cached [0]-tagged encoding can be kept for later use by
    // getEncoded.
    decode(inputStream, cacheEncoded);
  }

  /**
   * @see CMSAttributes#addAttribute(Attribute)
   */
  public void addAttribute(Attribute attribute) {
    if (attribute != null) { //cannot add null
      // The cache is cleared before the change, so the next encoding reflects the new attribute
      // set.
      clearEncoded();
      super.addAttribute(attribute);
    } 
  }

  /**
   * @see CMSAttributes#addAttribute(Attribute, boolean)
   */
  public void addAttribute(Attribute attribute, boolean update) {
    if (attribute != null) { //cannot add null
      clearEncoded();
      super.addAttribute(attribute, update);
    }
  }

  
  public void addAttributes(Attribute[] attributes) {
    // A null or empty array leaves both the attributes and the cached encoding unchanged.
    if (attributes != null && attributes.length > 0){
      clearEncoded();
      super.addAttributes(attributes);
    } //else ignore NOP
  }
  
  /**
   * Clears this attributes' DER encoding buffer.
   * This method should be called if the attributes have changed after 
   * getting the DER encoding.
   * 
   * @see CMSAttributes#clearEncoded()
   */
  public void clearEncoded() {
    // Both this class's tagged cache and any encoding held by the superclass must be dropped; if
    // either stays, a stale encoding would be emitted.
    super.clearEncoded();
    this.encoded = null;
  }

  /**
   * Initializes this <tt>SignedAttributes</tt> structure by decoding the 
   * ASN.1 structure present in <tt>inputStream</tt>. The attributes
   * are expected to be tagged with the context specific tag <tt>[0]</tt>.
   * 
   * @param inputStream the DER-encoded set of signed attributes
   * @param cacheEncoded if true, the encoding is cached for faster
   * encoding afterwards
   * 
   * @throws CodingException if the data in the <tt>inputStream</tt>
   * cannot be decoded as valid set of attributes.
   * @throws IOException if a problem occurs while reading the input data.
   */
  void decode(InputStream inputStream, boolean cacheEncoded) throws CodingException, IOException {
    
    DerInputStream derInputStream = null;
    RecordingInputStream caching = null;
    int offset = 0;
    if (cacheEncoded) {
      if (inputStream instanceof RecordingInputStream) {
        caching = (RecordingInputStream) inputStream;
        derInputStream = caching.getDerStream();
        // The offset is one less than the current position because the recorded encoding must
        // begin at the [0] tag byte, which the caller has already consumed before passing the
        // stream on.
        offset = caching.size() - 1;
      }
      else {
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
    // 17 is the universal tag number of SET
    int tag = derInputStream.readContextSpecific(17);
    // Only context-specific tag [0] is accepted; readContextSpecific reads the implicitly tagged
    // content as a SET.
    if (tag != 0) {
      throw new CodingException("Invalid tag (" + tag + ") in signed attributes encoding! Expected 0!");
    }
    // The superclass decodes from the DER stream that has already been positioned, and false stops
    // it from caching a second time.
    super.readAttributes(derInputStream, false);
    if (caching != null) {
      // The cached bytes begin with the [0] tag, which encodeValue later relies on when it swaps
      // the first byte.
      this.encoded = caching.getBytesFrom(offset);
    }
  }
  
  /**
   * Returns the DER encoding of these signed attributes, tagged
   * with the context specific tag <tt>[0]</tt> and arranged in
   * a sorted SET.
   * 
   * @return the DER encoding of the <tt>SignedAttributes</tt>
   * structure using the implicit tag <tt>[0]</tt>.
   * 
   * @throws CodingException if the signed attributes cannot be encoded.
   */
  public byte[] getEncoded() throws CodingException {
    return encodeValue(true, true);
  }
  
  /**
   * Returns the DER encoded version of these signed attributes.
   * 
   * @param tagged if true, the encoding is tagged with the context
   * specific tag <tt>[0]</tt>; otherwise the universal SET tag is used
   * @param sortedSet if true, the attributes are arranged in a sorted SET
   * 
   * @return the DER encoded signed attributes
   * 
   * @throws CodingException if the encoded signed attributes cannot 
   * be returned
   */
  byte[] encodeValue(boolean tagged, boolean sortedSet) throws CodingException {
    byte[] encodedAttributes = null;
    
    // Without a cache, the attributes are encoded fresh, either [0]-tagged or as a plain SET,
    // sorted when sortedSet is true.
    if (this.encoded == null) {
      encodedAttributes = DerCoder.encode(
            tagged ? toTaggedASN1(sortedSet) : toAsn1SET(sortedSet));
    }
    else {
       //cached encoding is there
       if (tagged) {
         // The cached tagged bytes are returned as they are, so a decoded signature's attributes
         // keep exactly their original encoding.
         encodedAttributes = this.encoded;
       }
       else {
         // The cache is copied so that swapping the tag does not change the stored tagged
         // encoding.
         encodedAttributes = this.encoded.clone();
         // replace the [0] tag by the universal constructed SET tag (0x31)
         encodedAttributes[0] = 49;
       }
    }
    return encodedAttributes;
  }
  
  /**
   * @see CMSAttributes#insertAttributeAt(Attribute, int)
   */
  public void insertAttributeAt(Attribute attribute, int index)  {
    if (attribute != null) { //cannot add null
      clearEncoded();
      super.insertAttributeAt(attribute, index);
    }
  }

  /**
   * @see CMSAttributes#removeAttribute(ObjectID)
   */
  public Attribute removeAttribute(ObjectID type) {
    Attribute removedAttribute = super.removeAttribute(type);
    // The cache is cleared only when something was actually removed, so a no-op keeps the original
    // encoding.
    if (removedAttribute != null) {
      clearEncoded();
    }
    return removedAttribute;
  }

  /**
   * @see CMSAttributes#removeAttribute(Attribute)
   */
  public boolean removeAttribute(Attribute attribute) {
    boolean removed = super.removeAttribute(attribute);
    if (removed) {
      clearEncoded();
    }
    return removed;
  }

  /**
   * @see CMSAttributes#removeAttributes(ObjectID)
   */
  public Attribute[] removeAttributes(ObjectID attributeID) {
    Attribute[] removedAttributes = super.removeAttributes(attributeID);
    // removeAttributes is expected to return an array, never null; an empty result means nothing
    // was removed.
    if (removedAttributes.length > 0) {
      clearEncoded();
    }
    return removedAttributes;
  }
  
  /**
   * @see CMSAttributes#removeAttributes(Attribute)
   */
  public boolean removeAttributes(Attribute attribute) {
    boolean removed = super.removeAttributes(attribute);
    if (removed) {
      clearEncoded();
    }
    return removed;
  }

  /**
   * @see CMSAttributes#size()
   */
  public int size() {
    return super.size();
  }
  
  /**
   * Returns the ASN.1 structure of these signed attributes, using 
   * the tag <tt>[0]</tt> in the outer tag. The inner tag is <tt>SET</tt>.
   * 
   * @param sortedSet if true, the attributes are arranged in a sorted SET
   * 
   * @return these signed attributes as <tt>[0]</tt> IMPLICIT tagged SET
   * 
   * @throws CodingException if an exception occurs while encoding 
   * these attributes as ASN.1.
   */
  ASN1Object toTaggedASN1(boolean sortedSet) throws CodingException {
    ASN1Object asn1 = null;
    if (this.encoded != null) {
      // The cached bytes are reparsed when possible, so the attributes keep their received order
      // instead of being re-sorted.
      asn1 = Utils.selectEncoded(this.encoded, null); 
    }
    if (asn1 == null) {
       SET set = toAsn1SET(sortedSet);
       // true marks the tag as implicit: the [0] tag replaces the SET tag instead of wrapping it.
       asn1 = new CON_SPEC(0, set, true);
    }
    return asn1;
  }

}
