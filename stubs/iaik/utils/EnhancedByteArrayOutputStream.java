/* Stand-in for the outside package iaik.utils: ByteArrayOutputStream open to subclasses. */
package iaik.utils;

import java.io.ByteArrayOutputStream;

/**
 * A ByteArrayOutputStream whose buffer and count subclasses use directly.
 */
public class EnhancedByteArrayOutputStream extends ByteArrayOutputStream {

  public EnhancedByteArrayOutputStream() {
    super();
  }

  public EnhancedByteArrayOutputStream(int size) {
    super(size);
  }
}
