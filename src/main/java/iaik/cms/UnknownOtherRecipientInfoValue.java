package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.x509.X509Certificate;

import java.security.Key;

import javax.crypto.SecretKey;

/**
 * The value of an OtherRecipientInfo of a type with no registered implementation. It keeps the
 * value as parsed, so that it re-encodes unchanged; it cannot encrypt or decrypt keys.
 */
public class UnknownOtherRecipientInfoValue extends OtherRecipientInfoValue {

  /** The type of this value. */
  private ObjectID type;

  /** The value as parsed. */
  private ASN1Object value;

  /**
   * Creates an UnknownOtherRecipientInfoValue of the given type.
   *
   * @param type the oriType
   */
  public UnknownOtherRecipientInfoValue(ObjectID type) {
    this.type = type;
  }

  public void decode(ASN1Object asn) {
    value = asn;
  }

  /**
   * Always throws, since no implementation knows how to handle this type.
   */
  public SecretKey decryptKey(Key privateKey, KeyIdentifier ki, String alg) throws CMSException {
    throw new CMSException("Cannot decrypt key of unknown OtherRecipientInfo " + type.getName());
  }

  public void encryptKey(SecretKey key) throws CMSException {
    throw new CMSException("Cannot encrypt key for unknown OtherRecipientInfo " + type.getName());
  }

  public byte[] getEncryptedKey(KeyIdentifier ki) throws CMSException {
    throw new CMSException("Unknown OtherRecipientInfo " + type.getName());
  }

  /**
   * An empty array, so lookups by recipient never match this value.
   */
  public KeyIdentifier[] getRecipientIdentifiers() {
    return new KeyIdentifier[0];
  }

  public ObjectID getType() {
    return type;
  }

  /**
   * Never matches, because the value's content is not understood.
   */
  public boolean isRecipientInfoFor(KeyIdentifier ki) {
    return false;
  }

  public CertificateIdentifier isRecipientInfoFor(X509Certificate cert) {
    return null;
  }

  /**
   * Returns the parsed object itself, so it re-encodes unchanged; returns null before decode.
   */
  public ASN1Object toASN1Object() {
    return value;
  }

  public String toString() {
    return "oriValue: " + value;
  }
}
