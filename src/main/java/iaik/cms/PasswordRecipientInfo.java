package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.SecretKey;

/**
 * This class represents a password recipient.
 */
public class PasswordRecipientInfo extends RecipientInfo
{

    /**
     * This only takes effect when set here and when DebugCMS debug mode is also on, because the
     * static block ANDs the two.
     */
    private static boolean debug = false;

    /**
     * The key derivation algorithm (KEK derivation algorithm).
     */
    AlgorithmID keyDerivationAlgorithm;

    /**
     * The encrypted symmetric key.
     */
    byte[] encryptedKey;

    /**
     * The key encryption key (KEK).
     */
    Key keyEncryptionKey;

    /**
     * The AlgorithmParameters used for en-/decryption.
     */
    AlgorithmParameters algorithmParameters;

    static
    {
        debug = (DebugCMS.getDebugMode() && debug);
    } // static


    /**
     * Creates a new (empty) PasswordRecipientInfo. The recipient info can be
     * filled with data from an ASN.1 object by decode.
     *
     * @see #decode
     */
    public PasswordRecipientInfo()
    {
        // A PasswordRecipientInfo always starts with version 0. decode later overwrites it with
        // the encoded version.
        this.version_ = 0;
    } // PasswordRecipientInfo


    /**
     * Creates a new PasswordRecipientInfo from a ASN.1 object.
     *
     * @param   asn1Object    ASN.1 object to be decoded.
     *
     * @exception   CodingException   if the ASN.1 object does not start correctly.
     */
    public PasswordRecipientInfo(ASN1Object asn1Object)
        throws CodingException
    {
        this();

        decode(asn1Object);
    } // PasswordRecipientInfo


    /**
     * Creates a new PasswordRecipientInfo from a ASN.1 object.
     *
     * @param   asn1Object    ASN.1 object to be decoded.
     * @param   securityProvider    Provider of algorithm implementations.
     *
     * @exception   CodingException   if the ASN.1 object does not start correctly.
     */
    public PasswordRecipientInfo(ASN1Object asn1Object, SecurityProvider securityProvider)
        throws CodingException
    {
        this();

        // The provider must be set before decode, because decode uses it to build the
        // AlgorithmParameters.
        this.securityProvider_ = securityProvider;
        decode(asn1Object);
    } // PasswordRecipientInfo


    /**
     * Creates a new PasswordRecipientInfo from the given algorithms and
     * an encrypted key value.
     *
     * @param   keyDerivationAlgorithm  AlgorithmID holding the key encryption key derivation algorithm or null.
     * @param   keyEncryptionAlgorithm  AlgorithmID holding the key encryption algorithm.
     * @param   encryptedKey    Encrypted form of the symmetric key.
     */
    public PasswordRecipientInfo(AlgorithmID keyDerivationAlgorithm, AlgorithmID keyEncryptionAlgorithm,
            byte[] encryptedKey)
    {
        this();

        if (keyDerivationAlgorithm != null) {
            this.keyDerivationAlgorithm =
                (AlgorithmID)keyDerivationAlgorithm.clone();
        }
        // This throws NullPointerException if keyEncryptionAlgorithm is null. The derivation
        // algorithm is optional and is cloned only when present.
        this.keyEncryptionAlgorithm_ = (AlgorithmID)keyEncryptionAlgorithm.clone();
        // The array is stored by reference, not copied.
        this.encryptedKey = encryptedKey;
    } // PasswordRecipientInfo


    /**
     * Creates a new PasswordRecipientInfo from a key encryption algorithm and
     * a key encryption key.
     *
     * @param   keyEncryptionAlgorithm   AlgorithmID holding the key encryption algorithm.
     * @param   keyEncryptionKey    Key used for encrypting the symmetric content-encryption key.
     */
    public PasswordRecipientInfo(AlgorithmID keyEncryptionAlgorithm, Key keyEncryptionKey)
    {
        // No algorithm parameters are supplied. encryptKey then passes null parameters to wrapKey.
        this(keyEncryptionAlgorithm, keyEncryptionKey, null);
    } // PasswordRecipientInfo


    /**
     * Creates a new PasswordRecipientInfo from a key encryption algorithm,
     * a key encryption key and algorithm parameters.
     *
     * @param   keyEncryptionAlgorithm   AlgorithmID holding the key encryption algorithm.
     * @param   keyEncryptionKey    Key used for encrypting the symmetric content-encryption key.
     * @param   algorithmParameters  AlgorithmParameters.
     */
    public PasswordRecipientInfo(AlgorithmID keyEncryptionAlgorithm, Key keyEncryptionKey,
            AlgorithmParameters algorithmParameters)
    {
        this();

        this.keyEncryptionAlgorithm_ = (AlgorithmID)keyEncryptionAlgorithm.clone();
        this.keyEncryptionKey = keyEncryptionKey;
        this.algorithmParameters = algorithmParameters;
    } // PasswordRecipientInfo


    /**
     * Creates a new PasswordRecipientInfo from a key encryption algorithm and
     * an encrypted key value.
     *
     * @param   keyEncryptionAlgorithm   AlgorithmID holding the key encryption algorithm.
     * @param   encryptedKey    Encrypted form of the symmetric key.
     */
    public PasswordRecipientInfo(AlgorithmID keyEncryptionAlgorithm, byte[] encryptedKey)
    {
        this();

        this.keyEncryptionAlgorithm_ = (AlgorithmID)keyEncryptionAlgorithm.clone();
        this.encryptedKey = encryptedKey;
    } // PasswordRecipientInfo


    /**
     * Creates a new PasswordRecipientInfo from a password and an algorithm.
     *
     * @param   password    The password chars.
     * @param   keyDerivationAlgorithm  AlgorithmID holding the key encryption key derivation algorithm. This
     * algorithm is used to derive the key encryption key.
     * @param   keyDerivationSpec  AlgorithmParameterSpec for key encryption key derivation algorithm. (Salt!)
     * @param   keyEncryptionAlgorithm  AlgorithmID holding the key encryption algorithm. This algorithm
     * is used for encrypting the secret content-encryption key.
     * @param   keyEncryptionParameters  The AlgorithmParameters for the key encryption algorithm.
     * @exception NoSuchAlgorithmException if the underlying PBE-KDF is not supported by the
     * currently used security provider.
     * @exception   InvalidAlgorithmParameterException if the key derivation AlgorithmParameters (or
     * AlgorithmParameterSpec) are not suited to the provided AlgorithmID.
     */
    public PasswordRecipientInfo(char[] password, AlgorithmID keyDerivationAlgorithm, AlgorithmParameterSpec keyDerivationSpec,
            AlgorithmID keyEncryptionAlgorithm, AlgorithmParameters keyEncryptionParameters)
        throws NoSuchAlgorithmException, InvalidAlgorithmParameterException
    {
        this(password, keyDerivationAlgorithm, keyDerivationSpec, keyEncryptionAlgorithm, keyEncryptionParameters, null);
    } // PasswordRecipientInfo


    /**
     * Creates a new PasswordRecipientInfo from a password and an algorithm.
     *
     * @param   password    The password chars.
     * @param   keyDerivationAlgorithm  AlgorithmID holding the key encryption key derivation algorithm. This
     * algorithm is used to derive the key encryption key.
     * @param   keyDerivationSpec  AlgorithmParameterSpec for key encryption key derivation algorithm. (Salt!)
     * @param   keyEncryptionAlgorithm  AlgorithmID holding the key encryption algorithm. This algorithm
     * is used for encrypting the secret content-encryption key.
     * @param   keyEncryptionParameters  The AlgorithmParameters for the key encryption algorithm.
     * @param   securityProvider    The SecurityProvider to be used for algorithms. If null, the default
     * security provider as returned by SecurityProvider.getSecurityProvider is used.
     * @exception NoSuchAlgorithmException if the underlying PBE-KDF is not supported by the
     * currently used security provider.
     * @exception   InvalidAlgorithmParameterException if the key derivation AlgorithmParameters (or
     * AlgorithmParameterSpec) are not suited to the provided AlgorithmID.
     */
    public PasswordRecipientInfo(char[] password, AlgorithmID keyDerivationAlgorithm, AlgorithmParameterSpec keyDerivationSpec,
            AlgorithmID keyEncryptionAlgorithm, AlgorithmParameters keyEncryptionParameters,
            SecurityProvider securityProvider) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException
    {
        this();

        this.securityProvider_ = securityProvider;
        SecurityProvider securityProviderToUse = this.securityProvider_;
        if (securityProviderToUse == null) {
            securityProviderToUse = SecurityProvider.getSecurityProvider();
        }
        // Unlike the other constructors, this one requires a non-null derivation algorithm.
        this.keyDerivationAlgorithm = (AlgorithmID)keyDerivationAlgorithm.clone();
        this.keyEncryptionAlgorithm_ = (AlgorithmID)keyEncryptionAlgorithm.clone();
        this.algorithmParameters = keyEncryptionParameters;

        // derive key encryption key
        keyEncryptionKey = securityProviderToUse.deriveKey(password, this.keyDerivationAlgorithm, keyDerivationSpec);

    } // PasswordRecipientInfo


    public void decode(ASN1Object asn1)
        throws CodingException
    {
        SecurityProvider currentSecurityProvider = this.securityProvider_;
        if (currentSecurityProvider == null) {
            currentSecurityProvider = SecurityProvider.getSecurityProvider();
        }

        // Layout: version, [0] keyDerivationAlgorithm (optional), keyEncryptionAlgorithm,
        // encryptedKey. Four components means the optional derivation algorithm is present.
        version_ = ((BigInteger)asn1.getComponentAt(0).getValue()).intValue();

        int index = 1;
        if (asn1.countComponents() == 4) {
            CON_SPEC conSpecKdf = (CON_SPEC)asn1.getComponentAt(index++);
            // The [0] tag is implicit, so the contents are reinterpreted as a SEQUENCE before
            // being parsed as an AlgorithmID.
            conSpecKdf.forceImplicitlyTagged(ASN.SEQUENCE);
            keyDerivationAlgorithm = new AlgorithmID((ASN1Object)conSpecKdf.getValue());
        }

        keyEncryptionAlgorithm_ = new AlgorithmID(asn1.getComponentAt(index++));
        // index now points to the last component, 2 or 3 depending on whether the derivation
        // algorithm is present.
        encryptedKey = (byte[])asn1.getComponentAt(index).getValue();

        // create AlgorithmParameters
        try {
            // A failure is ignored, which leaves any parameters set earlier in place rather than
            // clearing them.
            algorithmParameters = currentSecurityProvider.getAlgorithmParameters(this.keyEncryptionAlgorithm_);
        } catch (Exception ex) {
            if (debug) {
                System.out.println("Cannot create AlgorithmParameters for " + this.keyEncryptionAlgorithm_.getAlgorithm().getName());
            }
            // if the user already set the AlgorithmParameters, we use them
        }

    } // decode


    public SecretKey decryptKey(Key privateKey, KeyIdentifier ki, String alg)
        throws CMSException, InvalidKeyException
    {
        SecretKey symmetricKey = null;

        SecurityProvider securityProviderToUse = this.securityProvider_;
        if (securityProviderToUse == null) {
            securityProviderToUse = SecurityProvider.getSecurityProvider();
        }

        try {
            String wrappedAlgorithm = alg;
            // For example, a raw name "PWRI-KEKWrapAES" gives indexOfWrap 8 and indexOfAlg 12, so
            // the wrapped algorithm is "AES". A name without "Wrap" gives indexOfWrap -1 and
            // indexOfAlg 3.
            if (wrappedAlgorithm == null || wrappedAlgorithm.equalsIgnoreCase("RAW")) {

                // We have to parse the raw implementation name:
                // the wrapped algorithm name is the part following "Wrap"

                String rawImplName = keyEncryptionAlgorithm_.getRawImplementationName();
                int indexOfWrap = rawImplName.indexOf("Wrap");
                int indexOfAlg = indexOfWrap + 4;
                // The name is kept as the caller's alg, which may be null or "RAW", when no
                // algorithm follows "Wrap".
                if (indexOfAlg == 3 || indexOfAlg >= rawImplName.length()) {
                    // "Wrap" is either not part of the name or nothing follows it,
                    // we cannot determine the name of the actual algorithm
                    wrappedAlgorithm = alg;
                } else {
                    wrappedAlgorithm = rawImplName.substring(indexOfAlg);
                }
            }

            // The ki parameter is never used. Every failure, including an InvalidKeyException from
            // the provider, is rethrown as CMSException.
            symmetricKey = securityProviderToUse.unwrapKey(
                    encryptedKey, keyEncryptionAlgorithm_, privateKey, algorithmParameters, wrappedAlgorithm);
        } catch (Exception ex) {
            throw new CMSException("Unable to decrypt encrypted content-encryption key: "
                    + ex.getMessage());
        }
        return symmetricKey;
    } // decryptKey


    /**
     * Decrypts the (encrypted) content-encryption key.
     *
     * @param   password    The recipients shared secret for passwort based key encryption.
     *
     * @return The decrypted symmetric (session) key.
     *
     * @exception CMSException The content-encryption key cannot be decrypted.
     * @exception InvalidKeyException The private key to decrypt the key content-encryption key is invalid for this RecipientInfo-type.
     * @exception NoSuchAlgorithmException Gets thrown, if decryption of the symmetric key failed because the algorithm used for encryption is not supported.
     * @exception   InvalidAlgorithmParameterException if the AlgorithmParameterSpec used for key derivation is not suited to the provided AlgorithmID.
     */
    public SecretKey decryptKey(char[] password)
        throws CMSException, InvalidKeyException, NoSuchAlgorithmException, InvalidAlgorithmParameterException
    {
        // This uses the stored derivation algorithm with a null spec, so the parameters encoded in
        // that AlgorithmID must be enough to derive the key.
        return (decryptKey(password, this.keyDerivationAlgorithm, null, null));
    } // decryptKey


    /**
     * Decrypts the (encrypted) content-encryption key.
     *
     * @param   password    The recipients shared secret for passwort based key encryption.
     * @param   kdfAlgID    The Key Derivation Function AlgorithmID
     * @param   kdfSpec     The Key Derivation Function AlgorithmParameterSpec for the @see AlgorithmID <code>kdfAlgID</code>
     * @param   alg  The cryptographic algorithm. This is the non-raw implementation name for the algorithm. For example, "TripleDES", "RC2_CBC" or "RSA_ES". Use "RAW" if you are unsure.
     *
     * @return The decrypted symmetric (session) key.
     * @exception CMSException The content-encryption key cannot be decrypted.
     * @exception InvalidKeyException The private key to decrypt the key content-encryption key is invalid for this RecipientInfo-type.
     * @exception NoSuchAlgorithmException Gets thrown, if decryption of the symmetric key failed because the algorithm used for encryption is not supported.
     * @exception   InvalidAlgorithmParameterException if the AlgorithmParameterSpec used for key derivation is not suited to the provided AlgorithmID.
     */
    public SecretKey decryptKey(char[] password, AlgorithmID kdfAlgID, AlgorithmParameterSpec kdfSpec, String alg)
        throws CMSException, InvalidKeyException, NoSuchAlgorithmException, InvalidAlgorithmParameterException
    {
        SecurityProvider securityProviderToUse = this.securityProvider_;
        if (securityProviderToUse == null) {
            securityProviderToUse = SecurityProvider.getSecurityProvider();
        }

        // The derived KEK replaces the stored one. Later encryptKey calls use this key.
        this.keyEncryptionKey = securityProviderToUse.deriveKey(password, kdfAlgID, kdfSpec);
        return decryptKey(keyEncryptionKey, null, alg);
    } // decryptKey


    /**
     * Decrypts the (encrypted) content-encryption key.
     *
     * @param   password    The recipients shared secret for passwort based key encryption.
     * @param   alg  The cryptographic algorithm. This is the non-raw implementation name for the algorithm. For example, "TripleDES", "RC2_CBC" or "RSA_ES". Use "RAW" if you are unsure.
     *
     * @return The decrypted symmetric (session) key.
     * @exception CMSException The content-encryption key cannot be decrypted.
     * @exception InvalidKeyException The private key to decrypt the key content-encryption key is invalid for this RecipientInfo-type.
     * @exception NoSuchAlgorithmException Gets thrown, if decryption of the symmetric key failed because the algorithm used for encryption is not supported.
     * @exception   InvalidAlgorithmParameterException if the AlgorithmParameterSpec used for key derivation is not suited to the provided AlgorithmID.
     */
    public SecretKey decryptKey(char[] password, String alg)
        throws CMSException, InvalidKeyException, NoSuchAlgorithmException, InvalidAlgorithmParameterException
    {
        return (decryptKey(password, this.keyDerivationAlgorithm, null, alg));
    } // decryptKey


    public void encryptKey(SecretKey key)
        throws CMSException
    {
        SecurityProvider securityProviderToUse = this.securityProvider_;
        if (securityProviderToUse == null) {
            securityProviderToUse = SecurityProvider.getSecurityProvider();
        }

        // The message mentions the content-encryption algorithm, but the check is on the key
        // encryption algorithm.
        if (keyEncryptionAlgorithm_ == null) {
            throw new NullPointerException("Unable to encrypt symmetric key. Content-encryption algorithm is not set!");
        }

        if (keyEncryptionKey == null) {
            throw new NullPointerException("Unable to encrypt symmetric key. Key encryption key is not set!");
        }

        if (key == null) {
            throw new NullPointerException("Cannot encrypt a null key!");
        }

        try {
            // The result replaces any earlier encrypted key. On failure the old value is kept.
            encryptedKey = securityProviderToUse.wrapKey(key,
                    keyEncryptionAlgorithm_, keyEncryptionKey, algorithmParameters);
        } catch (Exception ex) {
            throw new CMSException("Unable to encrypt the symmetric key: "
                    + ex.getMessage());
        }
    } // encryptKey


    /**
     * Returns the encrypted key value.
     *
     * @return encrypted key.
     */
    public byte[] getEncryptedKey()
    {
        return (this.encryptedKey);
    } // getEncryptedKey


    public byte[] getEncryptedKey(KeyIdentifier ki)
        throws CMSException
    {
        // the KeyIdentifier is ignored here
        return (this.encryptedKey);
    } // getEncryptedKey


    /**
     * Returns the key derivation algorithm used to derive the
     * key encryption key.
     *
     * @return the key derivation algorithm.
     */
    public AlgorithmID getKeyDerivationAlgorithm()
    {
        return (this.keyDerivationAlgorithm);
    } // getKeyDerivationAlgorithm


    /**
     * Returns all recipient identifiers for this PasswordRecipientInfo.
     * This method always returns an empty array, since this type of recipient info
     * does not contain any identification information.
     *
     * @return empty KeyIdentifier array.
     */
    public KeyIdentifier[] getRecipientIdentifiers()
    {
        // A new empty array is returned on each call, never null.
        return new KeyIdentifier[0];
    } // getRecipientIdentifiers


    /**
     * Checks whether this content-encryption key was generated for the passed recipient.
     *
     * @return always false - this RecipientInfo does not allow to check this.
     */
    public boolean isRecipientInfoFor(KeyIdentifier ki)
    {
        return false;
    } // isRecipientInfoFor


    /**
     * Checks whether this RecipientInfo was generated for the passed recipient certificate.
     * This operation is not defined for PasswordRecipientInfo.
     *
     * @return always null - this RecipientInfo does not allow to check this.
     */
    public CertificateIdentifier isRecipientInfoFor(X509Certificate cert)
    {
        return null;
    } // isRecipientInfoFor


    public ASN1Object toASN1Object()
    {
        if (keyEncryptionAlgorithm_ == null) {
            throw new NullPointerException("keyEncryptionAlgorithm field of this PasswordRecipientInfo not set!");
        }
        if (encryptedKey == null) {
            throw new NullPointerException("encryptedKey field of this PasswordRecipientInfo not set!");
        }

        SEQUENCE seq = new SEQUENCE();
        seq.addComponent(new INTEGER(version_));
        if (keyDerivationAlgorithm != null) {
            // Written with implicit tag [0], which decode undoes with forceImplicitlyTagged. It is
            // left out when null, which gives the 3-component form.
            seq.addComponent(new CON_SPEC(0, this.keyDerivationAlgorithm.toASN1Object(), true));
        }
        seq.addComponent(keyEncryptionAlgorithm_.toASN1Object());
        seq.addComponent(new OCTET_STRING(encryptedKey));
        return (seq);
    } // toASN1Object


    public String toString()
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("version: " + this.version_ + "\n");
        if (this.keyDerivationAlgorithm != null) {
            buffer.append("keyDerivationAlgorithm: " + this.keyDerivationAlgorithm + "\n");
        }
        buffer.append("keyEncryptionAlgorithm: " + this.keyEncryptionAlgorithm_ + "\n");
        // Only part of the encrypted key is shown.
        buffer.append("encryptedKey: " + (this.encryptedKey == null ? "not set" : Util.toString(this.encryptedKey, 0, 5)) + "...");
        return (buffer.toString());
    } // toString

} // PasswordRecipientInfo
