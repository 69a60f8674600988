/* Stand-in for the outside package iaik.asn1: holder of one ASN.1 element and its encoding. */
package iaik.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * One ASN.1 element with its encoding.
 */
public class ASN1 {

  private final ASN1Object obj;
  private final byte[] encoded;

  /** From an ASN1Object. */
  public ASN1(ASN1Object obj) {
    this.obj = obj;
    this.encoded = DerCoder.encode(obj);
  }

  /** From an encoding. */
  public ASN1(byte[] encoded) throws CodingException {
    this.obj = DerCoder.decode(encoded);
    this.encoded = encoded;
  }

  /** Reads exactly one element from the stream. */
  public ASN1(InputStream in) throws IOException, CodingException {
    this(readEncoded(in));
  }

  /** Returns the ASN1Object. */
  public ASN1Object toASN1Object() {
    return obj;
  }

  /** Returns the encoding. */
  public byte[] toByteArray() {
    return encoded;
  }

  public String toString() {
    return obj.toString();
  }

  /** Reads exactly one element (any length form) from the stream and returns its bytes. */
  public static byte[] readEncoded(InputStream in) throws IOException, CodingException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    copyElement(in, out);
    return out.toByteArray();
  }

  /** Copies one element; returns whether it was end-of-contents octets. */
  private static boolean copyElement(InputStream in, ByteArrayOutputStream out)
      throws IOException, CodingException {
    int t = readByte(in, out);
    if ((t & 0x1f) == 0x1f) {
      throw new CodingException("High tag numbers not supported");
    }
    int b = readByte(in, out);
    long len = b;
    if (b == 0x80) {
      if ((t & 0x20) == 0) {
        throw new CodingException("Indefinite length for primitive element");
      }
      while (!copyElement(in, out)) {
      }
      return false;
    }
    if (b > 0x80) {
      len = 0;
      for (int i = b & 0x7f; i > 0; i--) {
        len = (len << 8) | readByte(in, out);
      }
    }
    byte[] content = in.readNBytes((int) len);
    if (content.length < len) {
      throw new java.io.EOFException("ASN.1 element truncated");
    }
    out.write(content);
    return t == 0 && len == 0;
  }

  private static int readByte(InputStream in, ByteArrayOutputStream out) throws IOException {
    int b = in.read();
    if (b < 0) {
      throw new java.io.EOFException("ASN.1 element truncated");
    }
    out.write(b);
    return b;
  }
}
