/* Stand-in for the outside package iaik.asn1: the ASN.1 OCTET STRING. */
package iaik.asn1;

import java.io.IOException;
import java.io.InputStream;

/**
 * ASN.1 OCTET STRING. Built from an InputStream it is encoded in constructed form with indefinite
 * length, in segments of the block size, read from the stream while encoding.
 */
public class OCTET_STRING extends ASN1Object {

  private byte[] value;
  InputStream stream;
  int blockSize;

  OCTET_STRING() {
    this(new byte[0]);
  }

  public OCTET_STRING(byte[] value) {
    asnType = ASN.OCTET_STRING;
    this.value = value;
  }

  /** Creates an OCTET STRING streamed from the given input in segments of blockSize bytes. */
  public OCTET_STRING(InputStream in, int blockSize) {
    this(null);
    stream = in;
    this.blockSize = (blockSize <= 0) ? 1024 : blockSize;
    constructed = true;
    indefinite_length = true;
  }

  /** Returns the content (byte[]); a streamed one is read completely. */
  public Object getValue() {
    if (value == null) {
      try {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = stream.read(buf)) > 0;) {
          out.write(buf, 0, n);
        }
        value = out.toByteArray();
      } catch (IOException e) {
        throw new IllegalStateException(e.toString());
      }
      stream = null;
      constructed = indefinite_length = false;
    }
    return value;
  }

  public void setValue(Object value) {
    this.value = (byte[]) value;
  }

  byte[] encodeContent() {
    return (byte[]) getValue();
  }

  void decodeContent(byte[] content) {
    value = content;
  }

  public String toString() {
    return "OCTET STRING: " + (value == null ? "(stream)" : value.length + " bytes");
  }
}
