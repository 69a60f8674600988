/* Stand-in for the outside package iaik.utils: byte block comparison. */
package iaik.utils;

import java.security.MessageDigest;

/**
 * Crypto helpers.
 */
public final class CryptoUtils {

  private CryptoUtils() {
  }

  /** True if both blocks hold the same bytes (both null counts as equal). */
  public static boolean equalsBlock(byte[] a, byte[] b) {
    if (a == null || b == null) {
      return a == b;
    }
    return MessageDigest.isEqual(a, b);
  }
}
