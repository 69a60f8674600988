package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.DerInputStream;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.security.cipher.CCMCMSParameterSpec;
import iaik.security.cipher.ChaCha20Poly1305CMSParameterSpec;
import iaik.security.cipher.GCMParameterSpec;
import iaik.utils.NotifyEOFInputStream;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

/**
 * The EncryptedContentInfo of an (Auth)EnvelopedData, processed as a stream: the content is
 * encrypted while it is encoded and decrypted while it is read from getInputStream.
 *
 * <PRE>
 * EncryptedContentInfo ::= SEQUENCE {
 *   contentType ContentType,
 *   contentEncryptionAlgorithm ContentEncryptionAlgorithmIdentifier,
 *   encryptedContent [0] IMPLICIT EncryptedContent OPTIONAL }
 * </PRE>
 */
public class EncryptedContentInfoStream {

  /**
   * The type of the content.
   */
  ObjectID contentType_;

  /**
   * The content-encryption algorithm with its parameters.
   */
  AlgorithmID contentEncryptionAlgorithm_;

  /**
   * The content: the plaintext to encrypt, or the encrypted content read from a message.
   */
  InputStream inputStream_;

  /**
   * The cipher, set up by setupCipher.
   */
  Cipher cipher_;

  /**
   * The size of the parts in which the content is encrypted and encoded.
   */
  int blockSize_ = 2048;

  /**
   * The security provider, may be null.
   */
  SecurityProvider securityProvider_;

  /**
   * Whether the cipher is set up for encryption.
   */
  private boolean encrypt;

  /**
   * Whether the cipher is an authenticated one whose MAC is kept apart from the content.
   */
  private boolean authEnc;

  /**
   * The additional authenticated data.
   */
  private byte[] aad;

  /**
   * The MAC: computed when encrypting, the received one when decrypting.
   */
  private byte[] mac;

  /**
   * Creates an EncryptedContentInfoStream for the given plaintext, to be encrypted.
   *
   * @param contentType the type of the content
   * @param is the plaintext
   */
  public EncryptedContentInfoStream(ObjectID contentType, InputStream is) {
    contentType_ = contentType;
    inputStream_ = is;
  }

  /**
   * Creates an EncryptedContentInfoStream for content encrypted with the given algorithm.
   *
   * @param contentType the type of the content
   * @param contentEncryptionAlgorithm the content-encryption algorithm
   */
  public EncryptedContentInfoStream(ObjectID contentType, AlgorithmID contentEncryptionAlgorithm) {
    contentType_ = contentType;
    contentEncryptionAlgorithm_ = contentEncryptionAlgorithm;
  }

  /**
   * Sets the security provider.
   *
   * @param securityProvider the security provider
   */
  public void setSecurityProvider(SecurityProvider securityProvider) {
    securityProvider_ = securityProvider;
  }

  /**
   * Returns the security provider.
   *
   * @return the security provider, null if none is set
   */
  public SecurityProvider getSecurityProvider() {
    return securityProvider_;
  }

  /**
   * Returns the content-encryption algorithm.
   *
   * @return the content-encryption algorithm
   */
  public AlgorithmID getContentEncryptionAlgorithm() {
    return contentEncryptionAlgorithm_;
  }

  /**
   * Returns the content: the plaintext to encrypt, or the decrypted content once the cipher is
   * set up for decryption. Reading it to the end checks the MAC of an authenticated cipher.
   *
   * @return the content
   * @exception CMSRuntimeException if the content is encrypted and the cipher is not set up
   */
  public InputStream getInputStream() {
    // Parsed content cannot be read before setupCipher. Without an algorithm there is nothing to
    // decrypt, so the plaintext is returned.
    if (cipher_ == null && contentEncryptionAlgorithm_ != null) {
      throw new CMSRuntimeException("Cipher not set up!");
    }
    // When encrypting, the plaintext is returned as is, because encryption happens in
    // toASN1Object. Each decrypting call wraps the same stream and cipher anew, so the content can
    // be read through only one of them.
    return (cipher_ == null || encrypt) ? inputStream_ : new CipherInputStream(inputStream_);
  }

  /**
   * Sets the plaintext to encrypt.
   *
   * @param is the plaintext
   */
  public void setInputStream(InputStream is) {
    inputStream_ = is;
  }

  /**
   * Sets the size of the parts in which the content is encrypted and encoded.
   *
   * @param blockSize the block size
   */
  public void setBlockSize(int blockSize) {
    blockSize_ = blockSize;
  }

  /**
   * Sets up the cipher for encryption with a new content-encryption key.
   *
   * @param contentEncryptionAlgorithm the content-encryption algorithm
   * @param keyLength the key length in bits, or not positive for the algorithm's default
   * @param params the parameters of the cipher, may be null
   * @return the new content-encryption key
   * @exception NoSuchAlgorithmException if the algorithm is not supported
   * @exception InvalidKeyException if the key does not fit
   * @exception InvalidAlgorithmParameterException if the parameters do not fit
   */
  public SecretKey setupCipher(AlgorithmID contentEncryptionAlgorithm, int keyLength, AlgorithmParameterSpec params)
      throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
    // The algorithm is copied, so changes made here do not reach the caller's object.
    contentEncryptionAlgorithm_ = (AlgorithmID) contentEncryptionAlgorithm.clone();
    SecretKey key = getProvider().generateKey(contentEncryptionAlgorithm_, keyLength);
    init(Cipher.ENCRYPT_MODE, key, params);
    return key;
  }

  /**
   * Sets up the cipher for decryption, with the parameters of the content-encryption algorithm.
   *
   * @param key the content-encryption key
   * @exception CMSException if the parameters do not fit
   * @exception NoSuchAlgorithmException if the algorithm is not supported
   * @exception InvalidKeyException if the key does not fit
   */
  public void setupCipher(Key key) throws CMSException, NoSuchAlgorithmException, InvalidKeyException {
    try {
      setupCipher(key, null);
    } catch (InvalidAlgorithmParameterException ex) {
      // Only the message of the parameter error is kept.
      throw new CMSException("Cannot set up cipher: " + ex.getMessage());
    }
  }

  /**
   * Sets up the cipher for decryption with the given parameters; a MAC they carry is checked
   * when the content has been read.
   *
   * @param key the content-encryption key
   * @param params the parameters of the cipher
   * @exception NoSuchAlgorithmException if the algorithm is not supported
   * @exception InvalidKeyException if the key does not fit
   * @exception InvalidAlgorithmParameterException if the parameters do not fit
   */
  public void setupCipher(Key key, AlgorithmParameterSpec params)
      throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
    // The MAC of an authenticated cipher comes in its parameters, not in the content. It is kept
    // so it can be handed to the cipher's final step. Other parameter types leave the MAC
    // unchanged.
    if (params instanceof GCMParameterSpec) {
      mac = ((GCMParameterSpec) params).getMac();
    } else if (params instanceof CCMCMSParameterSpec) {
      mac = ((CCMCMSParameterSpec) params).getMac();
    } else if (params instanceof ChaCha20Poly1305CMSParameterSpec) {
      mac = ((ChaCha20Poly1305CMSParameterSpec) params).getMac();
    }
    init(Cipher.DECRYPT_MODE, key, params);
  }

  /**
   * Gets the cipher from the security provider and hands it the additional authenticated data.
   */
  private void init(int mode, Key key, AlgorithmParameterSpec params)
      throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
    encrypt = (mode == Cipher.ENCRYPT_MODE);
    cipher_ = getProvider().getCipher(contentEncryptionAlgorithm_, mode, key, params);
    // The AAD must reach the cipher before any content does. setAuthEnc and setAdditionalAuthData
    // therefore take effect only if called before setupCipher.
    if (authEnc && aad != null) {
      cipher_.updateAAD(aad);
    }
  }

  private SecurityProvider getProvider() {
    return (securityProvider_ != null) ? securityProvider_ : SecurityProvider.getSecurityProvider();
  }

  /**
   * Turns authenticated encryption on or off.
   */
  void setAuthEnc(boolean authEnc) {
    this.authEnc = authEnc;
  }

  /**
   * Sets the additional authenticated data; used when the cipher is set up.
   */
  void setAdditionalAuthData(byte[] aad) {
    this.aad = aad;
  }

  /**
   * Returns the MAC once encryption has finished, or the received MAC.
   */
  byte[] getMac() {
    return mac;
  }

  /**
   * Reads the optional [0] IMPLICIT encrypted content, after the content type and algorithm
   * have been read; the rest of the EncryptedContentInfo is read at the content's end.
   */
  void readEncryptedContent(final DerInputStream in) throws IOException {
    // No [0] means the content is not in the message. The end of the enclosing SEQUENCE is read
    // now, and the content stream is left unchanged.
    if (!in.nextIsContextSpecific()) {
      in.readEOC();
      return;
    }
    in.readContextSpecific(4);
    // At the content's end the listener reads the end of the enclosing structure. The content must
    // be read to its end before anything after it can be read from the DER stream.
    inputStream_ = new NotifyEOFInputStream(in.readOctetString());
    ((NotifyEOFInputStream) inputStream_).addEOFListener(in::readEOC);
  }

  /**
   * Returns the ASN.1 EncryptedContentInfo; the content is encrypted while it is encoded.
   *
   * @return the EncryptedContentInfo as ASN.1 object
   * @exception CMSException if the cipher is not set up
   */
  public ASN1Object toASN1Object() throws CMSException {
    if (cipher_ == null) {
      throw new CMSException("Cipher not set up!");
    }
    SEQUENCE seq = new SEQUENCE(true);
    seq.addComponent(contentType_);
    seq.addComponent(contentEncryptionAlgorithm_.toASN1Object());
    // Without content, encryptedContent is left out.
    if (inputStream_ != null) {
      // The same block size sets both the OCTET STRING's parts and the cipher's read size.
      seq.addComponent(new CON_SPEC(0, new OCTET_STRING(new CipherInputStream(inputStream_), blockSize_), true));
    }
    return seq;
  }

  public String toString() {
    return "contentType: " + contentType_.getName() + "\ncontentEncryptionAlgorithm: " + contentEncryptionAlgorithm_;
  }

  /**
   * Reads a stream through the cipher. When encrypting with an authenticated cipher, the MAC
   * that ends the cipher's output is kept apart; when decrypting, the received MAC is handed to
   * the cipher before its final step.
   */
  private class CipherInputStream extends FilterInputStream {

    /**
     * The buffer starts empty, so the first read calls fill.
     */
    private byte[] buf = new byte[0];

    private int pos;

    private long inCount;

    private long outCount;

    private boolean done;

    CipherInputStream(InputStream in) {
      super(in);
    }

    public int read() throws IOException {
      byte[] b = new byte[1];
      // The mask keeps the byte in 0 to 255, so a 0xFF byte is not taken for end of stream.
      return (read(b, 0, 1) == -1) ? -1 : (b[0] & 0xff);
    }

    public int read(byte[] b, int off, int len) throws IOException {
      // This loops because update may put out nothing for a block while it buffers input. It stops
      // only with output or at the end.
      while (pos == buf.length) {
        if (done) {
          return -1;
        }
        fill();
      }
      // A read returns at most what is left in the buffer, possibly fewer than len bytes.
      int n = Math.min(len, buf.length - pos);
      System.arraycopy(buf, pos, b, off, n);
      pos += n;
      return n;
    }

    private void fill() throws IOException {
      // A block size that is not positive falls back to 2048. A zero-length read would return 0
      // and this would loop forever.
      byte[] input = new byte[blockSize_ > 0 ? blockSize_ : 2048];
      int r = in.read(input);
      try {
        if (r == -1) {
          done = true;
          // When decrypting, the received MAC is fed in last, as if it followed the ciphertext. A
          // MAC that does not match makes doFinal fail, so the final read throws.
          buf = (!encrypt && authEnc && mac != null) ? cipher_.doFinal(mac) : cipher_.doFinal();
          if (encrypt && authEnc) {
            // GCM, CCM and ChaCha20-Poly1305 keep the length, so what the cipher put out beyond
            // the input is the MAC
            int n = (int) (inCount - outCount);
            mac = Arrays.copyOfRange(buf, n, buf.length);
            buf = Arrays.copyOf(buf, n);
          }
        } else {
          inCount += r;
          buf = cipher_.update(input, 0, r);
          // update may return null when it has no output yet.
          buf = (buf == null) ? new byte[0] : buf;
          outCount += buf.length;
        }
      } catch (GeneralSecurityException ex) {
        // read may throw only IOException, so the cipher error is carried in the message.
        throw new IOException("Content " + (encrypt ? "encryption" : "decryption") + " failed: " + ex);
      }
      // The position is reset after every fill, including the final one.
      pos = 0;
    }
  }
}
