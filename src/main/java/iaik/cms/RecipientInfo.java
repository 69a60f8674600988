package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.SET;
import iaik.asn1.structures.AlgorithmID;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.util.Enumeration;
import java.util.Vector;

import javax.crypto.SecretKey;

/**
 * The parent of the recipient types of an (Auth)EnvelopedData:
 *
 * <PRE>
 * RecipientInfo ::= CHOICE {
 *   ktri KeyTransRecipientInfo,
 *   kari [1] KeyAgreeRecipientInfo,
 *   kekri [2] KEKRecipientInfo,
 *   pwri [3] PasswordRecipientInfo,
 *   ori [4] OtherRecipientInfo }
 * </PRE>
 */
public abstract class RecipientInfo implements ASN1Type {

  /** Type of a KeyTransRecipientInfo. */
  public static final int KEY_TRANSPORT = 0;

  /** Type of a KeyAgreeRecipientInfo. */
  public static final int KEY_AGREEMENT = 1;

  /** Type of a PasswordRecipientInfo. */
  public static final int PASSWORD = 3;

  /** Type of an OtherRecipientInfo. */
  public static final int OTHER = 4;

  /** The version of this recipient info. */
  protected int version_;

  /** The algorithm that encrypts the content-encryption key. */
  protected AlgorithmID keyEncryptionAlgorithm_;

  /** The security provider of this recipient info, may be null. */
  protected SecurityProvider securityProvider_;

  /**
   * Decrypts the encrypted content-encryption key for the recipient.
   *
   * @param key the key of the recipient that decrypts the content-encryption key
   * @param recipientIdentifier identifies the recipient, may be null
   * @param cekAlgName the (raw implementation) name of the content-encryption algorithm
   * @return the content-encryption key
   * @exception CMSException if the key cannot be decrypted
   * @exception InvalidKeyException if the given key does not fit
   */
  public abstract SecretKey decryptKey(Key key, KeyIdentifier recipientIdentifier, String cekAlgName)
      throws CMSException, InvalidKeyException;

  /**
   * Encrypts the content-encryption key for the recipient.
   *
   * @param cek the content-encryption key
   * @exception CMSException if the key cannot be encrypted
   */
  public abstract void encryptKey(SecretKey cek) throws CMSException;

  /**
   * Returns the encrypted content-encryption key for the given recipient.
   *
   * @param recipientIdentifier identifies the recipient
   * @return the encrypted key
   * @exception CMSException if there is no key for the recipient
   */
  public abstract byte[] getEncryptedKey(KeyIdentifier recipientIdentifier) throws CMSException;

  /**
   * Returns the identifiers of the recipients of this recipient info.
   *
   * @return the recipient identifiers
   */
  public abstract KeyIdentifier[] getRecipientIdentifiers();

  /**
   * Tells whether this recipient info is for the recipient with the given identifier.
   *
   * @param recipientIdentifier the recipient identifier
   * @return true if this recipient info is for the given recipient
   */
  public abstract boolean isRecipientInfoFor(KeyIdentifier recipientIdentifier);

  /**
   * Tells whether this recipient info is for the owner of the given certificate.
   *
   * @param recipientCertificate the certificate of the recipient
   * @return the identifier of the certificate's owner as used here, or null
   */
  public abstract CertificateIdentifier isRecipientInfoFor(X509Certificate recipientCertificate);

  public abstract ASN1Object toASN1Object() throws CodingException;

  /**
   * Returns the type of this recipient info: KEY_TRANSPORT, KEY_AGREEMENT, PASSWORD or OTHER.
   *
   * @return the type of this recipient info
   */
  public int getRecipientInfoType() {
    // Any other subclass is reported as OTHER, and createRecipientInfos then encodes it under tag
    // 4.
    if (this instanceof KeyTransRecipientInfo) {
      return KEY_TRANSPORT;
    }
    if (this instanceof KeyAgreeRecipientInfo) {
      return KEY_AGREEMENT;
    }
    return (this instanceof PasswordRecipientInfo) ? PASSWORD : OTHER;
  }

  /**
   * Returns the security provider of this recipient info.
   *
   * @return the security provider, null if none is set
   */
  public SecurityProvider getSecurityProvider() {
    return securityProvider_;
  }

  /**
   * Sets the security provider of this recipient info.
   *
   * @param securityProvider the security provider
   */
  public void setSecurityProvider(SecurityProvider securityProvider) {
    securityProvider_ = securityProvider;
  }

  /**
   * Reads the SET of RecipientInfos from the given stream.
   *
   * @param in the stream positioned at the SET
   * @param securityProvider the security provider for the recipient infos, may be null
   * @return the recipient infos
   * @exception CMSParsingException if a recipient info cannot be parsed
   * @exception IOException if reading fails
   */
  public static RecipientInfo[] parseRecipientInfos(DerInputStream in, SecurityProvider securityProvider)
      throws CMSParsingException, IOException {
    try {
      // The whole SET is decoded into memory at once.
      ASN1Object set = DerCoder.decode(in);
      RecipientInfo[] infos = new RecipientInfo[set.countComponents()];
      for (int i = 0; i < infos.length; i++) {
        ASN1Object ri = set.getComponentAt(i);
        // Key transport is the only untagged choice. All others carry an implicit tag over a
        // SEQUENCE, which is forced before their value is read.
        if (ri.isA(ASN.SEQUENCE)) {
          infos[i] = new KeyTransRecipientInfo(ri);
        } else {
          CON_SPEC tagged = (CON_SPEC) ri;
          tagged.forceImplicitlyTagged(ASN.SEQUENCE);
          ASN1Object value = (ASN1Object) tagged.getValue();
          // The tag values equal the type constants. Tag 2 (KEKRecipientInfo) has no constant, so
          // it falls to the default and is rejected.
          switch (tagged.getAsnType().getTag()) {
          case KEY_AGREEMENT:
            infos[i] = new KeyAgreeRecipientInfo(value);
            break;
          case PASSWORD:
            // PasswordRecipientInfo gets the provider while it is built. The others get it only
            // afterwards, once their constructors have run.
            infos[i] = new PasswordRecipientInfo(value, securityProvider);
            break;
          case OTHER:
            infos[i] = new OtherRecipientInfo(value);
            break;
          default:
            throw new CMSParsingException("Unsupported RecipientInfo type: " + tagged.getAsnType().getTag());
          }
        }
        // A null provider is not set, so each info keeps a null provider.
        if (securityProvider != null) {
          infos[i].setSecurityProvider(securityProvider);
        }
      }
      return infos;
    } catch (CodingException ex) {
      // Only the message of the coding error is kept.
      throw new CMSParsingException("Cannot parse RecipientInfos: " + ex.getMessage());
    }
  }

  /**
   * Creates the SET of RecipientInfos from the given recipient infos.
   *
   * @param recipientInfos the RecipientInfo objects
   * @return the SET of RecipientInfos
   * @exception CodingException if a recipient info cannot be encoded
   */
  public static SET createRecipientInfos(Vector recipientInfos) throws CodingException {
    SET set = new SET();
    Enumeration e = recipientInfos.elements();
    while (e.hasMoreElements()) {
      // The Vector must hold only RecipientInfo objects, or the cast fails. An empty Vector gives
      // an empty SET.
      RecipientInfo ri = (RecipientInfo) e.nextElement();
      int type = ri.getRecipientInfoType();
      // This mirrors parsing: key transport is written untagged, and every other type is
      // implicitly tagged with its type number.
      set.addComponent(type == KEY_TRANSPORT ? ri.toASN1Object() : new CON_SPEC(type, ri.toASN1Object(), true));
    }
    return set;
  }
}
