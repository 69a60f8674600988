/*
 * Holds a list of CMS attributes and builds it from DER input in one of two ways: it decodes each
 * attribute into generic values, or, when recording is requested, it also keeps the exact encoded
 * bytes of each attribute, its type and every value. Values are first decoded as unknown values.
 * resolveValue later turns one into a typed value through createAttributeValue, which loads and
 * registers an implementing class from a fixed OID-to-class-name table the first time it is
 * needed. The recording path cuts bytes out of a RecordingInputStream by noting its size before
 * and after each read.
 */
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.ObjectID;
import iaik.asn1.SET;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.asn1.structures.Attributes;
import iaik.asn1.structures.UnknownAttributeValue;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

class CMSAttributes extends Attributes {

  /**
   * Maps attribute type OIDs to class names, which are loaded by name only when a value of that
   * type is resolved and no implementation is registered yet.
   */
  private static HashMap ATTRIBUTE_CLASSES = new HashMap(20);

  static {
    ATTRIBUTE_CLASSES.put(ObjectID.contentType, "iaik.cms.attributes.CMSContentType");
    ATTRIBUTE_CLASSES.put(ObjectID.messageDigest, "iaik.cms.attributes.CMSMessageDigest");
    ATTRIBUTE_CLASSES.put(ObjectID.signingTime, "iaik.cms.attributes.SigningTime");
    ATTRIBUTE_CLASSES.put(ObjectID.countersignature, "iaik.cms.attributes.CounterSignature");

    ATTRIBUTE_CLASSES.put(ObjectID.smimeCapabilities, "iaik.smime.attributes.SMIMECapabilities");
    ATTRIBUTE_CLASSES.put(ObjectID.encrypKeyPref, "iaik.smime.attributes.SMIMEEncryptionKeyPreference");
    ATTRIBUTE_CLASSES.put(ObjectID.timeStampToken, "iaik.smime.attributes.SignatureTimeStampToken");
    ATTRIBUTE_CLASSES.put(new ObjectID("1.3.6.1.4.1.311.16.4", "MSOE Encryption CertID"), "iaik.smime.attributes.MSOEEncryptionKeyPreference");
    ATTRIBUTE_CLASSES.put(ObjectID.contentHint, "iaik.smime.ess.ContentHints");
    ATTRIBUTE_CLASSES.put(ObjectID.contentIdentifier, "iaik.smime.ess.ContentIdentifier");
    ATTRIBUTE_CLASSES.put(ObjectID.contentReference, "iaik.smime.ess.ContentReference");
    ATTRIBUTE_CLASSES.put(ObjectID.equivalentLabels, "iaik.smime.ess.EquivalentLabels");
    ATTRIBUTE_CLASSES.put(ObjectID.securityLabel, "iaik.smime.ess.ESSSecurityLabel");
    ATTRIBUTE_CLASSES.put(ObjectID.mlExpandHistory, "iaik.smime.ess.MLExpansionHistory");
    ATTRIBUTE_CLASSES.put(ObjectID.msgSigDigest, "iaik.smime.ess.MsgSigDigest");
    ATTRIBUTE_CLASSES.put(ObjectID.receiptRequest, "iaik.smime.ess.ReceiptRequest");
    ATTRIBUTE_CLASSES.put(ObjectID.signingCertificate, "iaik.smime.ess.SigningCertificate");
    ATTRIBUTE_CLASSES.put(new ObjectID("1.2.840.113549.1.9.16.2.47", "signingCertificateV2"), "iaik.smime.ess.SigningCertificateV2");
  }

  CMSAttributes() {
    super();
  }

  CMSAttributes(ASN1Object encoded) throws CodingException {
    // the attributes are decoded immediately
    Attribute[] decoded = parseAttributes(encoded);
    for (int i = 0; i < decoded.length; i++) {
      attributes_.addElement(decoded[i]);
    }
  }

  CMSAttributes(InputStream in) throws CodingException, IOException {
    // Reads without recording, so the attributes keep no original encodings.
    readAttributes(in, false);
  }

  CMSAttributes(InputStream in, boolean recodable) throws CodingException, IOException {
    // With recodable set, each attribute and each of its values keeps the exact bytes it was read
    // from.
    readAttributes(in, recodable);
  }

  CMSAttributes(Attribute[] attributes) {
    super(attributes);
  }

  public void clearAll() {
    super.clearAll();
    clearEncoded();
  }

  /**
   * Only CMSAttribute entries hold recorded encodings to drop; other Attribute entries are left
   * untouched.
   */
  void clearEncoded() {
    for (Enumeration e = attributes_.elements(); e.hasMoreElements();) {
      Attribute a = (Attribute) e.nextElement();
      if (a instanceof CMSAttribute) {
        ((CMSAttribute) a).clearEncoded(true);
      }
    }
  }

  /**
   * The already registered implementation is tried first, and any exception from that attempt
   * triggers the table lookup. After a successful load the class is registered, so later calls for
   * the same OID succeed on the first try. An OID missing from the table, or a class name that
   * cannot be found, gives InstantiationException.
   */
  static AttributeValue createAttributeValue(ObjectID id) throws InstantiationException {
       AttributeValue value = null;
       try {
         value = Attribute.create(id);
       } catch (Exception e) {
         // look up the implementing class and register it
         String className = (String) ATTRIBUTE_CLASSES.get(id);
         if (className == null) {
           throw new InstantiationException("No Attribute implementation for " + id.getName());
         }
         try {

           Class c = Class.forName(className);
           if (c != null) {
             Attribute.register(id, c);
             value = Attribute.create(id);
           }
           else {
             throw new InstantiationException("No Attribute implementation for " + id.getName());
           }
         } catch (ClassNotFoundException ex) {
           throw new InstantiationException(ex.toString());
         }
       }
       return value;
  }

    /**
   * Read the attributes from the <CODE>InputStream</CODE>.
   * @param src The <CODE>InputStream</CODE>.
   * @param recordBytes (passed to readAttributeArray).
   * @exception CodingException If the coding of the attributes is not
   * valid (not conform to the ASN.1 coding rules).
   * @exception IOException If error reading the attributes.
   */
  void readAttributes(InputStream src, boolean recordBytes)
      throws CodingException, IOException {
    Attribute[] a = readAttributeArray(src, recordBytes);
    for (int i = 0; i < a.length; i++) {
      attributes_.addElement(a[i]);
    }
  }

  /**
   * Expects a SEQUENCE whose first component is the type OID and whose second is a SET of values,
   * and decodes each value as an unknown value of that type.
   */
  static CMSAttribute parseAttribute(ASN1Object obj) throws CodingException {
    ObjectID type = (ObjectID) obj.getComponentAt(0);
    SET values = (SET) obj.getComponentAt(1);

    AttributeValue[] attributeValues = new AttributeValue[values.countComponents()];
    for(int i = 0; i < values.countComponents(); i++) {
       attributeValues[i] = decodeValue(type, values.getComponentAt(i));
    }

    CMSAttribute attribute;
    // The first value creates the attribute and the rest are appended in set order; an empty SET
    // still yields an attribute that carries just the type.
    if (attributeValues.length != 0) {
      attribute = new CMSAttribute(attributeValues[0]);
      for (int i = 1; i < attributeValues.length; i++) {
        attribute.addAttributeValue(attributeValues[i]);
      }
    } else {
      attribute = new CMSAttribute(type, null);
    }
    return attribute;
  }

  /**
   * Without recordBytes the next element is decoded whole. With it, the attribute is read piece by
   * piece, so the bytes of its type OID, of each value and of the whole attribute can be cut out
   * of the recorder's buffer by position.
   */
  static Attribute parseAttribute(RecordingInputStream recorder, InputStream in, boolean recordBytes) throws IOException, CodingException {

    CMSAttribute ret;

    if (!recordBytes) {
      ret =  parseAttribute(DerCoder.decode(in));
    }
    else {
      int attrBegin = 0;
      DerInputStream derIn = null;
      // A private recorder starts at this attribute, so the encoding begins at offset 0. With a
      // caller's recorder, the start is one byte before its current size, which keeps a byte that
      // was recorded before this call; for example, size 37 on entry gives attrBegin 36.
      if (recorder == null) {
        recorder = new RecordingInputStream(in);
        derIn = new DerInputStream(recorder);
      } else {
        derIn = new DerInputStream(in);
        attrBegin = recorder.size() - 1;
      }
      DerInputStream inData = derIn.readSequence();

      // The size is taken after the SEQUENCE header has been read, so the slice taken after
      // readObjectID holds only the OID's encoding.
      int valueBegin = recorder.size();
      ObjectID type = inData.readObjectID();
      CMSObjectID typeObjectIdentifier = new CMSObjectID(type, recorder.getBytesFrom(valueBegin));
      DerInputStream valuesInput = inData.readSet();
      ret = new CMSAttribute(typeObjectIdentifier, null);

      // ignore tag from set, as we handle each value separately
      valueBegin = recorder.size();
      // Each value's bytes run from valueBegin to the current size, and valueBegin then moves to
      // the end. For example, with valueBegin 20 and a 12-byte value, the slice covers offsets 20
      // to 31 and the next value starts at 32.
      while (valuesInput.nextTag() != -1) {
        ASN1Object obj = DerCoder.decode(valuesInput);

        AttributeValue value = decodeValue(typeObjectIdentifier, obj);
        byte[] encoded = recorder.getBytesFrom(valueBegin);
        EncodedAttributeValue av = new EncodedAttributeValue(value);
        av.setAttributeType(typeObjectIdentifier);
        av.setEncoded(encoded);
        ret.addAttributeValue(av);
        valueBegin = recorder.size();
      }

      ret.setEncoded(recorder.getBytesFrom(attrBegin));

    }

    return ret;
  }


  /**
   * Always yields an UnknownAttributeValue; a decoding error propagates as CodingException.
   */
  static AttributeValue decodeValue(ObjectID type, ASN1Object obj) throws CodingException  {
    UnknownAttributeValue ret = new UnknownAttributeValue(type);
    ret.decode(obj);
    return ret;
  }

  /**
   * Returns a typed value when an implementation can be created and otherwise the unknown value
   * unchanged; a CodingException from decoding the typed value still propagates.
   */
  static AttributeValue resolveValue(UnknownAttributeValue uav) throws CodingException {
    ObjectID type = uav.getAttributeType();

    AttributeValue ret = uav;

    try {
      ret = createAttributeValue(type);
      ret.decode(uav.toASN1Object());
    }
    catch(InstantiationException e) {
      // no class available
    }
    return ret;
  }

  static Attribute[] parseAttributes(ASN1Object obj) throws CodingException {
    if (obj == null) {
      throw new NullPointerException("Cannot parse null attributes!");
    }

    Attribute[] attributes = new Attribute[obj.countComponents()];
    for(int i = 0; i < attributes.length; i++) {
      attributes[i] = parseAttribute(obj.getComponentAt(i));
    }
    return attributes;
  }

  /**
   * Expects a SET of attributes and reads until no tag remains, so an empty SET yields an empty
   * array.
   */
  static Attribute[] readAttributeArray(InputStream in, boolean recordBytes)
     throws IOException, CodingException {

    DerInputStream derIn;

    RecordingInputStream recorder = null;

    // A recording stream has to have its DER stream set beforehand, or derIn is null.
    if (in instanceof RecordingInputStream) {
      // The caller's recorder is passed to every parseAttribute call, so all recorded offsets
      // refer to its buffer.
      recorder = (RecordingInputStream) in;
      derIn = recorder.getDerStream();
    }
    else if (in instanceof DerInputStream) {
      derIn = (DerInputStream) in;
    }
    else {
      derIn = new DerInputStream(in);
    }

    DerInputStream setIn = derIn.readSet();

    Vector attributeList = new Vector();
    while (setIn.nextTag() > -1) {
      attributeList.add(parseAttribute(recorder, setIn, recordBytes));
    }

    Attribute[] ret = new Attribute[attributeList.size()];
    attributeList.copyInto(ret);
    return ret;
  }

  public int size() {
    return attributes_.size();
  }

}
