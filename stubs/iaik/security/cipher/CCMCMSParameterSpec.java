/* Stand-in for the outside package iaik.security.cipher: parameters for AES-CCM as CMS uses it. */
package iaik.security.cipher;

import java.security.spec.AlgorithmParameterSpec;

/**
 * CCM parameters: nonce and MAC (or MAC length in bytes). Input length and additional
 * authenticated data are taken but not kept: the cipher does not need the length in advance and
 * the library hands the data to the cipher itself.
 */
public class CCMCMSParameterSpec implements AlgorithmParameterSpec {

  /** The MAC length (bytes) when none is given. */
  public static final int DEFAULT_MAC_LENGTH = 12;

  private final byte[] nonce;
  private final byte[] mac;
  private final int macLength;

  public CCMCMSParameterSpec(long inputLength, byte[] aad, byte[] nonce, byte[] mac) {
    this(nonce, mac, mac == null ? DEFAULT_MAC_LENGTH : mac.length);
  }

  public CCMCMSParameterSpec(long inputLength, byte[] aad, byte[] nonce, int macLength) {
    this(nonce, null, macLength);
  }

  private CCMCMSParameterSpec(byte[] nonce, byte[] mac, int macLength) {
    this.nonce = nonce;
    this.mac = mac;
    this.macLength = macLength;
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
