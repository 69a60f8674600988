package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.x509.X509Certificate;

import java.security.InvalidKeyException;
import java.security.Key;

import javax.crypto.SecretKey;

/**
 * This abstract class represents any form of an OtherRecipientInfo.
 * It serves as basis class for all other OtherRecipientInfo implementation classes.
 *
 * @see  OtherRecipientInfo
 */
public abstract class OtherRecipientInfoValue implements ASN1Type
{

    /**
     * Read by OtherRecipientInfo's value constructor to fill in the RecipientInfo fields.
     */
    protected AlgorithmID keyEncryptionAlgorithm_;
    /**
     * Also replaced by setSecurityProvider. OtherRecipientInfo calls that method to keep its own
     * copy in sync.
     */
    protected SecurityProvider securityProvider_;

    /**
     * Decodes the provided ASN.1 object.
     *
     * @param   asn an ASN.1 object holding info about the <tt>OtherRecipientInfoValue</tt>.
     *
     * @exception   CodingException if the provided ASN.1 object is not a valid OtherRecipientInfoValue.
     */
    public abstract void decode(ASN1Object asn)
        throws CodingException;

    /**
     * Decrypts the (encrypted) content-encryption key.
     *
     * @param   privateKey   The private key to use for decryption.
     * @param   ki  A KeyIdentifier to identify the reciepient.
     * @param   alg  The cryptographic algorithm. This is the non-raw implementation name for
     * the algorithm. For example, "TripleDES", "RC2_CBC" or "RSA_ES". If null, the raw implementation
     * name as provided in the EnvelopedData is used.
     *
     * @return The decrypted symmetric (session) key.
     *
     * @exception CMSException The content-encryption key cannot be decrypted.
     * @exception InvalidKeyException The private key to decrypt the key content-encryption key is invalid
     * for this <tt>OtherRecipientInfo</tt>.
     */
    public abstract SecretKey decryptKey(Key privateKey, KeyIdentifier ki, String alg)
        throws CMSException, InvalidKeyException;

    /**
     * Encrypts the given key.
     *
     * @param   key  content-encryption key to encrypt.
     *
     * @exception   CMSException if this recipient info is not initialized properly.
     */
    public abstract void encryptKey(SecretKey key)
        throws CMSException;

    /**
     * Returns the encrypted key value.
     *
     * @param   ki  A KeyIdentifier to identify the reciepient.
     *
     * @return the encrypted key.
     *
     * @exception   CMSException if this recipient info is not initialized properly.
     */
    public abstract byte[] getEncryptedKey(KeyIdentifier ki)
        throws CMSException;

    /**
     * This may be null if the implementation never sets it. OtherRecipientInfo copies it as it is.
     */
    public AlgorithmID getKeyEncryptionAlgorithm()
    {
        return keyEncryptionAlgorithm_;
    } // getKeyEncryptionAlgorithm

    /**
     * This throws NullPointerException if getType returns null.
     */
    public String getName()
    {
        return getType().getName();
    } // getName


    /**
     * Returns all recipient identifiers for this OtherRecipientInfoValue.
     *
     * @return recipient identifiers assigned to this OtherRecipientInfoValue.
     */
    public abstract KeyIdentifier[] getRecipientIdentifiers();

    public SecurityProvider getSecurityProvider()
    {
        return (securityProvider_);
    } // getSecurityProvider

    /**
     * Must return a non-null OID. OtherRecipientInfo rejects values whose type is null and uses
     * this OID as the encoded oriType.
     */
    public abstract ObjectID getType();

    /**
     * Checks whether this encrypted key was generated for the passed recipient.
     *
     * @param   ki  A KeyIdentifier to identify the reciepient.
     *
     * @return whether this encrypted key was generated for the passed recipient.
     */
    public abstract boolean isRecipientInfoFor(KeyIdentifier ki);

    /**
     * Checks whether this RecipientInfo was generated for the passed recipient certificate.
     *
     * @param   cert  X.509 certificate of recipient.
     *
     * @return the CertificateIdentifier for which this RecipientInfo was created or null
     * if this RecipientInfo is not for this certificate.
     */
    public abstract CertificateIdentifier isRecipientInfoFor(X509Certificate cert);

    public void setSecurityProvider(SecurityProvider securityProvider)
    {
        this.securityProvider_ = securityProvider;
    } // setSecurityProvider


    public abstract ASN1Object toASN1Object()
        throws CodingException;

} // OtherRecipientInfoValue
