/* Stand-in for the outside package iaik.security.cipher: parameters for AES-GCM. */
package iaik.security.cipher;

import java.security.spec.AlgorithmParameterSpec;

/**
 * GCM parameters: nonce and MAC (or MAC length in bytes). The additional authenticated data is
 * taken but not kept: the library hands it to the cipher itself.
 */
public class GCMParameterSpec implements AlgorithmParameterSpec {

  /** The MAC length (bytes) when none is given. */
  public static final int DEFAULT_MAC_LENGTH = 12;

  private final byte[] nonce;
  private final byte[] mac;
  private final int macLength;

  public GCMParameterSpec(byte[] aad, byte[] nonce) {
    this(aad, nonce, DEFAULT_MAC_LENGTH);
  }

  public GCMParameterSpec(byte[] aad, byte[] nonce, int macLength) {
    this.nonce = nonce;
    this.mac = null;
    this.macLength = macLength;
  }

  public GCMParameterSpec(byte[] aad, byte[] nonce, byte[] mac) {
    this.nonce = nonce;
    this.mac = mac;
    this.macLength = mac.length;
  }

  /** The nonce, or null if the cipher shall make one. */
  public byte[] getNonce() {
    return nonce;
  }

  /** The MAC to check on decryption, or null. */
  public byte[] getMac() {
    return mac;
  }

  /** The MAC length in bytes. */
  public int getMacLength() {
    return macLength;
  }
}
