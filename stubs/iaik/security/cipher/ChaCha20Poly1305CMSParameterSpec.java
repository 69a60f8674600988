/* Stand-in for the outside package iaik.security.cipher: parameters for ChaCha20-Poly1305 as CMS uses it (RFC 8103). */
package iaik.security.cipher;

import java.security.spec.AlgorithmParameterSpec;

/**
 * ChaCha20-Poly1305 parameters: the 12 byte nonce and, on decryption, the received MAC (16 bytes).
 * The additional authenticated data is taken but not kept: the library hands it to the cipher
 * itself.
 */
public class ChaCha20Poly1305CMSParameterSpec implements AlgorithmParameterSpec {

  private final byte[] nonce;
  private byte[] mac;

  public ChaCha20Poly1305CMSParameterSpec(byte[] aad, byte[] nonce) {
    this.nonce = nonce;
  }

  /** Sets the MAC to check on decryption. */
  public void setMac(byte[] mac) {
    this.mac = mac;
  }

  /** The nonce. */
  public byte[] getNonce() {
    return nonce;
  }

  /** The MAC to check on decryption, or null. */
  public byte[] getMac() {
    return mac;
  }
}
