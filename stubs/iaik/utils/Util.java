/* Stand-in for the outside package iaik.utils: array, vector, stream and hex helpers. */
package iaik.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Vector;

/**
 * Small static helpers.
 */
public final class Util {

  private Util() {
  }

  /** Copies the elements of the vector into an Object array. */
  public static Object[] toArray(Vector v) {
    return v.toArray();
  }

  /** Copies the elements of the vector into an array of the given component type. */
  public static Object[] toArray(Vector v, Class componentType) {
    return v.toArray((Object[]) Array.newInstance(componentType, v.size()));
  }

  /** Returns a vector holding the elements of the array (empty for null). */
  public static Vector getVector(Object[] array) {
    Vector v = new Vector();
    if (array != null) {
      v.addAll(Arrays.asList(array));
    }
    return v;
  }

  /** Reads the stream to its end and returns the bytes read. */
  public static byte[] readStream(InputStream is) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[4096];
    int r;
    while ((r = is.read(buf)) != -1) {
      out.write(buf, 0, r);
    }
    return out.toByteArray();
  }

  /** Hash code over the contents of the array (0 for null). */
  public static int calculateHashCode(byte[] b) {
    return Arrays.hashCode(b);
  }

  /** Hex string of the array, bytes separated by ':'. */
  public static String toString(byte[] b) {
    return b == null ? "null" : toString(b, 0, b.length);
  }

  /** Hex string of len bytes from off (cut at the array's end), bytes separated by ':'. */
  public static String toString(byte[] b, int off, int len) {
    if (b == null) {
      return "null";
    }
    StringBuilder sb = new StringBuilder();
    for (int i = off; i < Math.min(b.length, off + len); i++) {
      if (i > off) {
        sb.append(':');
      }
      sb.append(String.format("%02X", b[i] & 0xff));
    }
    return sb.toString();
  }
}
