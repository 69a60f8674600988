package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.NULL;
import iaik.asn1.ObjectID;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.security.cipher.CCMCMSParameterSpec;
import iaik.security.cipher.ChaCha20Poly1305CMSParameterSpec;
import iaik.security.cipher.GCMParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyFactory;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.BadPaddingException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.RFC3211WrapEngine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.jce.ECPointUtil;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Provides the cryptographic operations of this library (digests, signatures) through the
 * JDK's security providers. A subclass given to a SignedData or SignerInfo changes them.
 */
public class SecurityProvider {

  /**
   * The provider in use.
   */
  private static SecurityProvider securityProvider = new SecurityProvider();

  /**
   * Returns the security provider in use.
   *
   * @return the security provider
   */
  public static SecurityProvider getSecurityProvider() {
    return securityProvider;
  }

  /**
   * Returns a MessageDigest for the given digest algorithm.
   *
   * @param algorithm the digest algorithm
   * @return the message digest engine
   * @exception NoSuchAlgorithmException if the algorithm is not supported
   */
  public MessageDigest getMessageDigest(AlgorithmID algorithm) throws NoSuchAlgorithmException {
    try {
      // The object identifier string is tried first and the implementation name is the fallback;
      // only the second lookup's failure propagates.
      return MessageDigest.getInstance(algorithm.getAlgorithm().getID());
    } catch (NoSuchAlgorithmException ex) {
      return MessageDigest.getInstance(algorithm.getImplementationName());
    }
  }

  /**
   * Returns the digest algorithms named in the micalg parameter of a multipart/signed message
   * (a comma separated list such as "sha-256,sha1"); unknown names are left out.
   *
   * @param micalg the micalg parameter value
   * @return the digest algorithms
   */
  public AlgorithmID[] getMicAlgs(String micalg) {
    String[] names = { "md5", "sha1", "sha224", "sha256", "sha384", "sha512" };
    AlgorithmID[] known = { AlgorithmID.md5, AlgorithmID.sha1, AlgorithmID.sha224,
        AlgorithmID.sha256, AlgorithmID.sha384, AlgorithmID.sha512 };
    java.util.List<AlgorithmID> algs = new java.util.ArrayList<AlgorithmID>();
    String[] micalgs = (micalg == null) ? new String[0] : micalg.split(",");
    for (int i = 0; i < micalgs.length; i++) {
      // Names are trimmed, stripped of hyphens and lower-cased, so " SHA-256" matches "sha256".
      // Input order is kept, a repeated name yields a repeated entry, and a null parameter gives
      // an empty array.
      int j = Arrays.asList(names).indexOf(micalgs[i].trim().replace("-", "").toLowerCase());
      if (j >= 0) {
        algs.add(known[j]);
      }
    }
    return algs.toArray(new AlgorithmID[algs.size()]);
  }

  /**
   * Hashes the given data with the given digest algorithm.
   *
   * @param algorithm the digest algorithm
   * @param data the data to hash
   * @return the hash value
   * @exception NoSuchAlgorithmException if the algorithm is not supported
   */
  public byte[] getHash(AlgorithmID algorithm, byte[] data) throws NoSuchAlgorithmException {
    return getMessageDigest(algorithm).digest(data);
  }

  /**
   * Returns an engine hashing the data read from the given stream.
   *
   * @param algorithm the digest algorithm
   * @param is the stream to read from
   * @return the hash engine
   * @exception NoSuchAlgorithmException if the algorithm is not supported
   */
  public InputStreamHashEngine getInputStreamHashEngine(AlgorithmID algorithm, InputStream is)
      throws NoSuchAlgorithmException {
    return new DefaultInputStreamHashEngine(is, getMessageDigest(algorithm));
  }

  /**
   * Returns an engine hashing the data written to the given stream.
   *
   * @param algorithm the digest algorithm
   * @param os the stream to write to
   * @return the hash engine
   * @exception NoSuchAlgorithmException if the algorithm is not supported
   */
  public OutputStreamHashEngine getOutputStreamHashEngine(AlgorithmID algorithm, OutputStream os)
      throws NoSuchAlgorithmException {
    return new DefaultOutputStreamHashEngine(os, getMessageDigest(algorithm));
  }

  /**
   * Signs the DER encoded signed attributes (hashing them with the digest algorithm).
   *
   * @param signatureAlgorithm the signature algorithm
   * @param digestAlgorithm the digest algorithm
   * @param privateKey the signer's private key
   * @param signedAttributes the DER encoding of the signed attributes
   * @return the signature value
   * @exception NoSuchAlgorithmException if an algorithm is not supported
   * @exception InvalidKeyException if the key is not suitable
   * @exception SignatureException if signing fails
   */
  public byte[] calculateSignatureFromSignedAttributes(AlgorithmID signatureAlgorithm,
      AlgorithmID digestAlgorithm, PrivateKey privateKey, byte[] signedAttributes)
      throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
    Signature sig = getSignature(digestAlgorithm, privateKey);
    sig.initSign(privateKey);
    sig.update(signedAttributes);
    return sig.sign();
  }

  /**
   * Signs the given hash of the content (no signed attributes).
   *
   * @param signatureAlgorithm the signature algorithm
   * @param digestAlgorithm the digest algorithm that computed the hash
   * @param privateKey the signer's private key
   * @param digest the hash value
   * @return the signature value
   * @exception NoSuchAlgorithmException if an algorithm is not supported
   * @exception InvalidKeyException if the key is not suitable
   * @exception SignatureException if signing fails
   */
  public byte[] calculateSignatureFromHash(AlgorithmID signatureAlgorithm,
      AlgorithmID digestAlgorithm, PrivateKey privateKey, byte[] digest)
      throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
    // The digest is already computed, so a "NONEwith" engine (e.g. "NONEwithRSA") signs the bytes
    // hashInput prepares without hashing them again.
    Signature sig = Signature.getInstance("NONEwith" + keyName(privateKey));
    sig.initSign(privateKey);
    sig.update(hashInput(digestAlgorithm, privateKey, digest));
    return sig.sign();
  }

  /**
   * Verifies a signature over the DER encoded signed attributes.
   *
   * @param signatureAlgorithm the signature algorithm
   * @param digestAlgorithm the digest algorithm
   * @param publicKey the signer's public key
   * @param signedAttributes the DER encoding of the signed attributes
   * @param signatureValue the signature value
   * @return true if the signature is valid
   * @exception NoSuchAlgorithmException if an algorithm is not supported
   * @exception InvalidKeyException if the key is not suitable
   * @exception SignatureException if the signature cannot be processed
   */
  public boolean verifySignatureFromSignedAttributes(AlgorithmID signatureAlgorithm,
      AlgorithmID digestAlgorithm, PublicKey publicKey, byte[] signedAttributes,
      byte[] signatureValue) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
    Signature sig = getSignature(digestAlgorithm, publicKey);
    sig.initVerify(publicKey);
    sig.update(signedAttributes);
    return sig.verify(signatureValue);
  }

  /**
   * Verifies a signature over the given hash of the content (no signed attributes).
   *
   * @param signatureAlgorithm the signature algorithm
   * @param digestAlgorithm the digest algorithm that computed the hash
   * @param publicKey the signer's public key
   * @param digest the hash value
   * @param signatureValue the signature value
   * @return true if the signature is valid
   * @exception NoSuchAlgorithmException if an algorithm is not supported
   * @exception InvalidKeyException if the key is not suitable
   * @exception SignatureException if the signature cannot be processed
   */
  public boolean verifySignatureFromHash(AlgorithmID signatureAlgorithm,
      AlgorithmID digestAlgorithm, PublicKey publicKey, byte[] digest, byte[] signatureValue)
      throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
    // This must mirror calculateSignatureFromHash, so a signature made there verifies here.
    Signature sig = Signature.getInstance("NONEwith" + keyName(publicKey));
    sig.initVerify(publicKey);
    sig.update(hashInput(digestAlgorithm, publicKey, digest));
    return sig.verify(signatureValue);
  }

  /**
   * The object identifier of EC public keys (id-ecPublicKey).
   */
  private static final String EC_PUBLIC_KEY = "1.2.840.10045.2.1";

  /**
   * The standard ECDH schemes of RFC 5753: dhSinglePass-stdDH-sha1kdf-scheme and the sha224 to
   * sha512 kdf schemes, and the digests of their key derivation.
   */
  private static final String[] ECDH_SCHEMES = { "1.3.133.16.840.63.0.2", "1.3.132.1.11.0", "1.3.132.1.11.1",
      "1.3.132.1.11.2", "1.3.132.1.11.3" };

  /**
   * Entry i is the KDF digest of scheme i in ECDH_SCHEMES, so the two arrays must stay in the same
   * order and length.
   */
  private static final String[] ECDH_KDF_DIGESTS = { "SHA-1", "SHA-224", "SHA-256", "SHA-384", "SHA-512" };

  /**
   * The random source for keys, nonces and IVs.
   */
  private static SecureRandom random = new SecureRandom();

  /**
   * BouncyCastle, for what the JDK's providers lack (AES-CCM).
   */
  private static Provider bouncyCastle = new BouncyCastleProvider();

  /**
   * Returns the random source of this provider.
   *
   * @return the SecureRandom
   */
  public SecureRandom getSecureRandom() {
    return random;
  }

  /**
   * Generates a content-encryption key for the given algorithm.
   *
   * @param algorithm the content-encryption algorithm
   * @param keyLength the key length in bits, or not positive for the one the algorithm names
   * @return the new key
   * @exception NoSuchAlgorithmException if the algorithm is not supported
   */
  public SecretKey generateKey(AlgorithmID algorithm, int keyLength) throws NoSuchAlgorithmException {
    KeyGenerator generator = KeyGenerator.getInstance(keyAlgorithm(algorithm.getRawImplementationName()));
    // Without a positive length the size comes from the name, e.g. "AES256..." gives 256; if that
    // gives 0 the generator's default applies.
    keyLength = (keyLength > 0) ? keyLength : aesKeyBits(algorithm);
    if (keyLength > 0) {
      generator.init(keyLength, random);
    } else {
      generator.init(random);
    }
    return generator.generateKey();
  }

  /**
   * Returns a cipher for the given content-encryption algorithm, initialized with the key. For
   * AES-GCM / AES-CCM / ChaCha20-Poly1305 the parameters are a GCMParameterSpec /
   * CCMCMSParameterSpec / ChaCha20Poly1305CMSParameterSpec of iaik.security.cipher; when
   * encrypting, the nonce (a new one unless given) and the MAC length are written into the
   * parameters of the algorithm. Other ciphers get the IV from the
   * algorithm's parameters unless params are given.
   *
   * @param algorithm the content-encryption algorithm
   * @param mode Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE
   * @param key the content-encryption key
   * @param params the parameters, may be null
   * @return the initialized cipher
   * @exception NoSuchAlgorithmException if the algorithm is not supported
   * @exception InvalidKeyException if the key does not fit
   * @exception InvalidAlgorithmParameterException if the parameters do not fit
   */
  public Cipher getCipher(AlgorithmID algorithm, int mode, Key key, AlgorithmParameterSpec params)
      throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
    boolean gcm = AuthEnvelopedDataStream.isGcm(algorithm);
    boolean ccm = AuthEnvelopedDataStream.isCcm(algorithm);
    String keyAlg = keyAlgorithm(algorithm.getRawImplementationName());
    Cipher cipher = cipherInstance(gcm ? "AES/GCM/NoPadding" : ccm ? "AES/CCM/NoPadding"
        : algorithm.getRawImplementationName().replaceFirst("^AES\\d+", "AES"));
    // The key is renamed to the cipher family's key algorithm, keeping only its bytes, e.g. for a
    // key derived under another name.
    if (!keyAlg.equals(key.getAlgorithm())) {
      key = new SecretKeySpec(key.getEncoded(), keyAlg);
    }
    if (gcm || ccm) {
      byte[] nonce = null;
      int macLength = GCMParameterSpec.DEFAULT_MAC_LENGTH;
      if (params instanceof GCMParameterSpec) {
        nonce = ((GCMParameterSpec) params).getNonce();
        macLength = ((GCMParameterSpec) params).getMacLength();
      } else if (params instanceof CCMCMSParameterSpec) {
        nonce = ((CCMCMSParameterSpec) params).getNonce();
        macLength = ((CCMCMSParameterSpec) params).getMacLength();
      }
      if (mode == Cipher.ENCRYPT_MODE) {
        if (nonce == null) {
          // A fresh random 12-byte nonce is made only when encrypting without one; decryption
          // relies on the nonce passed in.
          nonce = new byte[12];
          random.nextBytes(nonce);
        }
        // GCMParameters / CCMParameters ::= SEQUENCE { nonce OCTET STRING, icvLen INTEGER DEFAULT 12 }
        SEQUENCE algParams = new SEQUENCE();
        algParams.addComponent(new OCTET_STRING(nonce));
        // DER leaves out a value equal to its DEFAULT, so icvLen is written only when it differs
        // from the default MAC length.
        if (macLength != GCMParameterSpec.DEFAULT_MAC_LENGTH) {
          algParams.addComponent(new INTEGER(macLength));
        }
        // The nonce and MAC length go into the algorithm's parameters here, so the recipient can
        // read them back from the encoded AlgorithmIdentifier.
        algorithm.setParameter(algParams);
      }
      // The MAC length is counted in bytes but the spec takes bits, e.g. 12 bytes gives 96.
      params = new javax.crypto.spec.GCMParameterSpec(macLength * 8, nonce);
    } else if (params instanceof ChaCha20Poly1305CMSParameterSpec) {
      // ChaCha20-Poly1305 (RFC 8103): the parameters are the bare nonce OCTET STRING
      byte[] nonce = ((ChaCha20Poly1305CMSParameterSpec) params).getNonce();
      if (mode == Cipher.ENCRYPT_MODE) {
        algorithm.setParameter(new OCTET_STRING(nonce));
      }
      params = new IvParameterSpec(nonce);
    } else if (params == null && algorithm.getParameter() != null && algorithm.getParameter().isA(ASN.OCTET_STRING)) {
      // Other ciphers take their IV from an OCTET STRING parameter, and only when the caller
      // passes no params.
      params = new IvParameterSpec((byte[]) algorithm.getParameter().getValue());
    }
    cipher.init(mode, key, params, random);
    return cipher;
  }

  /**
   * Encrypts the content-encryption key with the recipient's public key (key transport).
   *
   * @param key the content-encryption key
   * @param keyEncryptionAlgorithm the key-encryption algorithm, e.g. rsaEncryption
   * @param recipientKey the recipient's public key
   * @return the encrypted key
   * @exception GeneralSecurityException if the key cannot be encrypted
   */
  public byte[] encryptKey(SecretKey key, AlgorithmID keyEncryptionAlgorithm, PublicKey recipientKey)
      throws GeneralSecurityException {
    Cipher cipher = cipherInstance(keyTransportCipher(keyEncryptionAlgorithm));
    cipher.init(Cipher.ENCRYPT_MODE, recipientKey, random);
    return cipher.doFinal(key.getEncoded());
  }

  /**
   * Decrypts a content-encryption key with the recipient's private key (key transport).
   *
   * @param encryptedKey the encrypted key
   * @param keyEncryptionAlgorithm the key-encryption algorithm, e.g. rsaEncryption
   * @param recipientKey the recipient's private key
   * @param cekAlgName the (raw implementation) name of the content-encryption algorithm
   * @return the content-encryption key
   * @exception GeneralSecurityException if the key cannot be decrypted
   */
  public SecretKey decryptKey(byte[] encryptedKey, AlgorithmID keyEncryptionAlgorithm, PrivateKey recipientKey,
      String cekAlgName) throws GeneralSecurityException {
    Cipher cipher = cipherInstance(keyTransportCipher(keyEncryptionAlgorithm));
    cipher.init(Cipher.DECRYPT_MODE, recipientKey);
    return new SecretKeySpec(cipher.doFinal(encryptedKey), keyAlgorithm(cekAlgName));
  }

  /**
   * Derives a key-encryption key from a password with PBKDF2 (HMAC-SHA1). A PBEParameterSpec
   * (salt, iteration count) given is written into the parameters of the algorithm; without one
   * they are taken from there. Unless the parameters give a keyLength the key is 32 bytes long:
   * PWRI-KEK uses as many of them as its AES cipher takes (PBKDF2's output for a shorter length
   * is the start of the longer one).
   *
   * @param password the password
   * @param keyDerivationAlgorithm the key derivation algorithm (PBKDF2)
   * @param spec a PBEParameterSpec, or null
   * @return the derived key
   * @exception NoSuchAlgorithmException if the derivation is not supported
   * @exception InvalidAlgorithmParameterException if the parameters are missing or do not fit
   */
  public SecretKey deriveKey(char[] password, AlgorithmID keyDerivationAlgorithm, AlgorithmParameterSpec spec)
      throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
    // A given salt and iteration count overwrite the algorithm's parameters, so they end up in the
    // encoded message; without a spec, the stored parameters are used.
    if (spec != null) {
      if (!(spec instanceof PBEParameterSpec)) {
        throw new InvalidAlgorithmParameterException("PBEParameterSpec expected!");
      }
      // PBKDF2-params ::= SEQUENCE { salt OCTET STRING, iterationCount INTEGER, keyLength INTEGER OPTIONAL, prf ... }
      SEQUENCE kdfParams = new SEQUENCE();
      kdfParams.addComponent(new OCTET_STRING(((PBEParameterSpec) spec).getSalt()));
      kdfParams.addComponent(new INTEGER(((PBEParameterSpec) spec).getIterationCount()));
      keyDerivationAlgorithm.setParameter(kdfParams);
    }
    try {
      ASN1Object p = keyDerivationAlgorithm.getParameter();
      int n = p.countComponents();
      // A trailing SEQUENCE is the prf AlgorithmIdentifier; a prf other than the single accepted
      // identifier is rejected, while a missing prf is accepted.
      if (p.getComponentAt(n - 1).isA(ASN.SEQUENCE)
          && !((ObjectID) p.getComponentAt(n - 1).getComponentAt(0)).getID().equals("1.2.840.113549.2.7")) {
        throw new NoSuchAlgorithmException("Only PBKDF2 with HMAC-SHA1 is supported!");
      }
      byte[] salt = (byte[]) p.getComponentAt(0).getValue();
      int iterations = ((BigInteger) p.getComponentAt(1).getValue()).intValue();
      // keyLength is in bytes and PBEKeySpec wants bits, e.g. the default 32 bytes gives 256 bits.
      int keyLength = (n > 2 && p.getComponentAt(2).isA(ASN.INTEGER)) ? ((BigInteger) p.getComponentAt(2).getValue()).intValue() : 32;
      SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
      byte[] key = factory.generateSecret(new PBEKeySpec(password, salt, iterations, keyLength * 8)).getEncoded();
      return new SecretKeySpec(key, "RAW");
    } catch (CodingException | InvalidKeySpecException | NullPointerException ex) {
      throw new InvalidAlgorithmParameterException("Invalid PBKDF2 parameters: " + ex);
    }
  }

  /**
   * Returns the parameters (IV) of the given algorithm; for PWRI-KEK those of the cipher it
   * wraps with.
   *
   * @param algorithm the algorithm
   * @return the algorithm parameters
   * @exception GeneralSecurityException if there are no such parameters
   * @exception CodingException if the parameters cannot be parsed
   */
  public AlgorithmParameters getAlgorithmParameters(AlgorithmID algorithm)
      throws GeneralSecurityException, CodingException {
    ASN1Object p = algorithm.getParameter();
    if (p != null && p.isA(ASN.SEQUENCE)) {
      // A SEQUENCE parameter is the PWRI-KEK's inner AlgorithmIdentifier; recursing once yields
      // the IV of the wrapping cipher.
      return getAlgorithmParameters(new AlgorithmID(p));
    }
    AlgorithmParameters params = AlgorithmParameters.getInstance(keyAlgorithm(algorithm.getRawImplementationName()));
    params.init(new IvParameterSpec((byte[]) p.getValue()));
    return params;
  }

  /**
   * Wraps the content-encryption key with a key-encryption key derived from a password
   * (PWRI-KEK, RFC 3211, over AES-CBC). The parameter of the PWRI-KEK algorithm names the
   * AES-CBC algorithm (AES-128 if missing); its IV is taken from params, or from there, or made
   * new, and written back into the algorithm.
   *
   * @param key the content-encryption key
   * @param keyEncryptionAlgorithm the PWRI-KEK algorithm
   * @param kek the key-encryption key
   * @param params the parameters (IV) of the wrapping cipher, may be null
   * @return the wrapped key
   * @exception GeneralSecurityException if the key cannot be wrapped
   * @exception CodingException if the algorithm parameters cannot be parsed
   */
  public byte[] wrapKey(SecretKey key, AlgorithmID keyEncryptionAlgorithm, Key kek, AlgorithmParameters params)
      throws GeneralSecurityException, CodingException {
    // The shared constant is cloned because setParameter below would otherwise change it for every
    // later use.
    AlgorithmID cbc = (keyEncryptionAlgorithm.getParameter() == null) ? (AlgorithmID) CMSAlgorithmID.aes128_CBC.clone()
        : new AlgorithmID(keyEncryptionAlgorithm.getParameter());
    byte[] iv = pwriIV(cbc, params);
    if (iv == null) {
      iv = new byte[16];
      random.nextBytes(iv);
    }
    cbc.setParameter(new OCTET_STRING(iv));
    // The IV is set on the inner algorithm before it is encoded into the outer parameter, so the
    // recipient finds the IV used.
    keyEncryptionAlgorithm.setParameter(cbc.toASN1Object());
    RFC3211WrapEngine engine = pwriEngine(cbc, true, kek, iv);
    byte[] cek = key.getEncoded();
    return engine.wrap(cek, 0, cek.length);
  }

  /**
   * Unwraps a content-encryption key wrapped with PWRI-KEK (RFC 3211, over AES-CBC).
   *
   * @param wrappedKey the wrapped key
   * @param keyEncryptionAlgorithm the PWRI-KEK algorithm
   * @param kek the key-encryption key
   * @param params the parameters (IV) of the wrapping cipher; if null they are taken from the algorithm
   * @param cekAlgName the name of the content-encryption algorithm, may be null
   * @return the content-encryption key
   * @exception GeneralSecurityException if the key cannot be unwrapped, e.g. with a wrong password
   * @exception CodingException if the algorithm parameters cannot be parsed
   */
  public SecretKey unwrapKey(byte[] wrappedKey, AlgorithmID keyEncryptionAlgorithm, Key kek, AlgorithmParameters params,
      String cekAlgName) throws GeneralSecurityException, CodingException {
    AlgorithmID cbc = new AlgorithmID(keyEncryptionAlgorithm.getParameter());
    RFC3211WrapEngine engine = pwriEngine(cbc, false, kek, pwriIV(cbc, params));
    try {
      return new SecretKeySpec(engine.unwrap(wrappedKey, 0, wrappedKey.length), keyAlgorithm(cekAlgName));
    } catch (InvalidCipherTextException ex) {
      // BouncyCastle's failure is rethrown as BadPaddingException to fit the
      // GeneralSecurityException contract, e.g. for a wrong password.
      throw new BadPaddingException("Cannot unwrap key: " + ex.getMessage());
    }
  }

  /**
   * Parses the public key of a key-agreement originator.
   *
   * @param originatorKey the OriginatorPublicKey (algorithm and public key)
   * @return the public key
   * @exception CMSException if the key cannot be parsed
   */
  public PublicKey getOriginatorPublicKey(ASN1Object originatorKey) throws CMSException {
    try {
      ASN1Object algorithm = originatorKey.getComponentAt(0);
      String oid = ((ObjectID) algorithm.getComponentAt(0)).getID();
      final byte[] encoded = DerCoder.encode(originatorKey);
      // An EC key whose parameters are absent or NULL has no curve, so no KeyFactory can build it;
      // its encoding is kept for decryptKey.
      if (oid.equals(EC_PUBLIC_KEY) && (algorithm.countComponents() < 2 || algorithm.getComponentAt(1).isA(ASN.NULL))) {
        // an EC key without its curve (RFC 5753): the recipient's curve completes it in decryptKey
        return new PublicKey() {
          public String getAlgorithm() {
            return "EC";
          }

          public String getFormat() {
            return "X.509";
          }

          public byte[] getEncoded() {
            // A copy is returned so callers cannot change the kept encoding.
            return encoded.clone();
          }
        };
      }
      return KeyFactory.getInstance(oid, bouncyCastle).generatePublic(new X509EncodedKeySpec(encoded));
    } catch (Exception ex) {
      // Any failure, including a non-ObjectID algorithm component, becomes a CMSException.
      throw new CMSException("Cannot parse originator public key: " + ex);
    }
  }

  /**
   * Decrypts a content-encryption key wrapped with a key agreed by ECDH (RFC 5753, the standard
   * ECDH schemes with AES key wrap): the shared secret of the recipient's private key and the
   * originator's public key (on the recipient's curve if the originator's key names none), the
   * key-encryption key derived from it by the ANSI X9.63 KDF over ECC-CMS-SharedInfo, and the
   * content-encryption key unwrapped with it (RFC 3394).
   *
   * @param encryptedKey the wrapped key
   * @param keyAgreementAlgorithm the ECDH scheme; its parameter is the key-wrap algorithm
   * @param ukm the user keying material, may be null
   * @param originatorKey the originator's public key
   * @param recipientKey the recipient's private key
   * @param cekAlgName the (raw implementation) name of the content-encryption algorithm
   * @return the content-encryption key
   * @exception GeneralSecurityException if the key cannot be decrypted
   * @exception CodingException if the algorithm parameters cannot be parsed
   */
  public SecretKey decryptKey(byte[] encryptedKey, AlgorithmID keyAgreementAlgorithm, byte[] ukm,
      PublicKey originatorKey, PrivateKey recipientKey, String cekAlgName) throws GeneralSecurityException, CodingException {
    // Index -1 means an unsupported scheme; otherwise it selects the KDF digest from
    // ECDH_KDF_DIGESTS.
    int scheme = Arrays.asList(ECDH_SCHEMES).indexOf(keyAgreementAlgorithm.getAlgorithm().getID());
    ASN1Object keyWrap = keyAgreementAlgorithm.getParameter();
    // The index 0, 1 or 2 gives the KEK size: 128 + 64 * wrap is 128, 192 or 256 bits.
    int wrap = (keyWrap == null) ? -1 : Arrays.asList(CMSAlgorithmID.cms_aes128_wrap, CMSAlgorithmID.cms_aes192_wrap,
        CMSAlgorithmID.cms_aes256_wrap).indexOf(new AlgorithmID(keyWrap));
    if (scheme < 0 || wrap < 0) {
      throw new NoSuchAlgorithmException("Only the standard ECDH schemes with AES key wrap are supported!");
    }
    // Only a curve-less originator key is not an ECPublicKey; its point is decoded on the
    // recipient's curve, so the recipient key must be an ECPrivateKey.
    if (!(originatorKey instanceof ECPublicKey)) {
      ECParameterSpec curve = ((ECPrivateKey) recipientKey).getParams();
      byte[] point = SubjectPublicKeyInfo.getInstance(originatorKey.getEncoded()).getPublicKeyData().getOctets();
      originatorKey = KeyFactory.getInstance("EC").generatePublic(
          new ECPublicKeySpec(ECPointUtil.decodePoint(curve.getCurve(), point), curve));
    }
    KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
    agreement.init(recipientKey);
    agreement.doPhase(originatorKey, true);
    byte[] secret = agreement.generateSecret();
    // ECC-CMS-SharedInfo ::= SEQUENCE { keyInfo AlgorithmIdentifier,
    //   entityUInfo [0] EXPLICIT OCTET STRING OPTIONAL, suppPubInfo [2] EXPLICIT OCTET STRING }
    int kekBits = 128 + 64 * wrap;
    SEQUENCE sharedInfo = new SEQUENCE();
    sharedInfo.addComponent(keyWrap);
    if (ukm != null) {
      sharedInfo.addComponent(new CON_SPEC(0, new OCTET_STRING(ukm)));
    }
    // suppPubInfo is the KEK length in bits as 4 big-endian bytes, e.g. 256 gives 00 00 01 00.
    sharedInfo.addComponent(new CON_SPEC(2, new OCTET_STRING(new byte[] { 0, 0, (byte) (kekBits >> 8), (byte) kekBits })));
    // ANSI X9.63 KDF: the hashes of secret || counter (4 bytes, from 1) || sharedInfo, concatenated
    byte[] sharedInfoDer = DerCoder.encode(sharedInfo);
    MessageDigest digest = MessageDigest.getInstance(ECDH_KDF_DIGESTS[scheme]);
    byte[] kek = new byte[0];
    // Hash blocks are appended until the KEK is long enough, e.g. a 256-bit KEK with SHA-1 takes
    // two 20-byte blocks (40 bytes) and uses the first 32.
    for (int counter = 1; kek.length < kekBits / 8; counter++) {
      digest.update(secret);
      digest.update(new byte[] { (byte) (counter >> 24), (byte) (counter >> 16), (byte) (counter >> 8), (byte) counter });
      // digest() also resets the engine, so each round hashes only its own secret, counter and
      // shared info.
      byte[] block = digest.digest(sharedInfoDer);
      kek = Arrays.copyOf(kek, kek.length + block.length);
      System.arraycopy(block, 0, kek, kek.length - block.length, block.length);
    }
    Cipher cipher = Cipher.getInstance("AESWrap");
    // Only the first kekBits / 8 bytes form the key; the rest of the last block is ignored.
    cipher.init(Cipher.UNWRAP_MODE, new SecretKeySpec(kek, 0, kekBits / 8, "AES"));
    return (SecretKey) cipher.unwrap(encryptedKey, keyAlgorithm(cekAlgName), Cipher.SECRET_KEY);
  }

  /**
   * Returns the OriginatorPublicKey (algorithm and public key) of the given key.
   *
   * @param publicKey the originator's public key
   * @return the OriginatorPublicKey as ASN.1 object
   * @exception CMSException if the key cannot be encoded
   */
  public ASN1Object getASN1OriginatorPublicKey(PublicKey publicKey) throws CMSException {
    try {
      return DerCoder.decode(publicKey.getEncoded());
    } catch (CodingException ex) {
      throw new CMSException("Cannot encode originator public key: " + ex.getMessage());
    }
  }

  /**
   * The JDK's cipher for the given transformation, or BouncyCastle's if the JDK has none.
   */
  private static Cipher cipherInstance(String transformation) throws NoSuchAlgorithmException {
    // The JDK is tried first and BouncyCastle only when the JDK lacks the algorithm (e.g.
    // AES/CCM); padding errors become NoSuchAlgorithmException so callers handle one type.
    try {
      try {
        return Cipher.getInstance(transformation);
      } catch (NoSuchAlgorithmException ex) {
        return Cipher.getInstance(transformation, bouncyCastle);
      }
    } catch (NoSuchPaddingException ex) {
      throw new NoSuchAlgorithmException(ex.getMessage());
    }
  }

  /**
   * The JDK's key algorithm of a raw implementation name ("AES" for "AES256/GCM/NoPadding",
   * "ChaCha20" for "ChaCha20-Poly1305").
   */
  private static String keyAlgorithm(String name) {
    // A null name yields "RAW", e.g. when unwrapKey gets no content-encryption algorithm name.
    String first = (name == null) ? "RAW" : name.split("/")[0];
    return first.startsWith("AES") ? "AES" : first.startsWith("ChaCha20") ? "ChaCha20" : first;
  }

  /**
   * The cipher transformation of a key transport algorithm.
   */
  private static String keyTransportCipher(AlgorithmID algorithm) throws NoSuchAlgorithmException {
    // That one identifier maps to PKCS#1 v1.5 RSA; any other algorithm's raw implementation name
    // is used as the transformation.
    return algorithm.getAlgorithm().getID().equals("1.2.840.113549.1.1.1") ? "RSA/ECB/PKCS1Padding"
        : algorithm.getRawImplementationName();
  }

  /**
   * The IV of PWRI-KEK's wrapping cipher: from params, else from the cipher's algorithm, else null.
   */
  private static byte[] pwriIV(AlgorithmID cbc, AlgorithmParameters params) throws GeneralSecurityException {
    if (params != null) {
      return params.getParameterSpec(IvParameterSpec.class).getIV();
    }
    ASN1Object p = cbc.getParameter();
    return (p != null && p.isA(ASN.OCTET_STRING)) ? (byte[]) p.getValue() : null;
  }

  /**
   * The RFC 3211 wrap engine over the AES cipher of the given algorithm, set up with as many bytes
   * of the key-encryption key as that cipher takes.
   */
  private static RFC3211WrapEngine pwriEngine(AlgorithmID cbc, boolean wrap, Key kek, byte[] iv)
      throws NoSuchAlgorithmException {
    int bits = aesKeyBits(cbc);
    // 0 means no key size was found in the name, which this engine cannot use.
    if (bits == 0 || !keyAlgorithm(cbc.getRawImplementationName()).equals("AES")) {
      throw new NoSuchAlgorithmException("PWRI-KEK only supported with AES!");
    }
    byte[] key = kek.getEncoded();
    // Only as many key bytes as the AES size takes are used, e.g. 16 of a 32-byte derived key for
    // AES-128.
    ParametersWithIV params = new ParametersWithIV(new KeyParameter(key, 0, Math.min(key.length, bits / 8)), iv);
    RFC3211WrapEngine engine = new RFC3211WrapEngine(AESEngine.newInstance());
    // Wrapping pads with random bytes and so gets the random source; unwrapping needs none.
    engine.init(wrap, wrap ? new ParametersWithRandom(params, random) : params);
    return engine;
  }

  /**
   * The key length in bits that an AES algorithm names ("AES256-CBC"), or 0.
   */
  private static int aesKeyBits(AlgorithmID algorithm) throws NoSuchAlgorithmException {
    // Raw name and name are joined so a size in either is found; the first "AES" plus three digits
    // wins, e.g. "AES256-CBC" gives 256.
    Matcher m = Pattern.compile("AES(\\d{3})").matcher(algorithm.getRawImplementationName() + algorithm.getName());
    return m.find() ? Integer.parseInt(m.group(1)) : 0;
  }

  /**
   * Returns the JDK signature engine for the digest algorithm and the key's algorithm,
   * e.g. "SHA256withRSA".
   */
  private Signature getSignature(AlgorithmID digestAlgorithm, Key key)
      throws NoSuchAlgorithmException {
    // Hyphens are removed to form the JDK name, e.g. "SHA-256" with an RSA key gives
    // "SHA256withRSA".
    String digest = digestAlgorithm.getImplementationName().replace("-", "");
    return Signature.getInstance(digest + "with" + keyName(key));
  }

  /**
   * The JDK's name of the signature scheme of the given key.
   */
  private static String keyName(Key key) {
    // EC keys sign with ECDSA; other key algorithm names are used as they are.
    return key.getAlgorithm().equals("EC") ? "ECDSA" : key.getAlgorithm();
  }

  /**
   * What a signature without signed attributes signs: for RSA (PKCS#1 v1.5) the DER encoded
   * DigestInfo of the hash, otherwise the hash.
   */
  private static byte[] hashInput(AlgorithmID digestAlgorithm, Key key, byte[] digest) {
    // Only RSA needs the DigestInfo wrapper; for ECDSA, DSA and others the bare hash is the signed
    // input.
    if (!key.getAlgorithm().equals("RSA")) {
      return digest;
    }
    SEQUENCE algorithm = new SEQUENCE();
    algorithm.addComponent(digestAlgorithm.getAlgorithm());
    // The digest algorithm is encoded with an explicit NULL parameter in the DigestInfo.
    algorithm.addComponent(new NULL());
    SEQUENCE digestInfo = new SEQUENCE();
    digestInfo.addComponent(algorithm);
    digestInfo.addComponent(new OCTET_STRING(digest));
    return DerCoder.encode(digestInfo);
  }
}
