/* Stand-in for the outside package iaik.asn1: streamed BER/DER parsing. */
package iaik.asn1;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Vector;

/**
 * Reads BER/DER elements one by one from a stream. readSequence, readSet and readContextSpecific
 * return sub-streams limited to the element's content (definite or indefinite length). Every
 * byte passes through the underlying stream in order; at most the next identifier octet is read
 * ahead (by nextTag and the nextIs... methods). An unfinished sub-stream is skipped to its end
 * before the next element of its parent is read.
 */
public class DerInputStream extends InputStream {

  private final InputStream in;
  /** Definite length sub-stream: remaining counts the content bytes not yet read. */
  private final boolean limited;
  /** Indefinite length sub-stream: ends with end-of-contents octets. */
  private final boolean indefinite;
  private long remaining;
  private boolean ended;
  /** The identifier octet read ahead (possibly replaced by readContextSpecific(int)), or -1. */
  private int peek = -1;
  /** The last sub-stream handed out. */
  private InputStream child;

  public DerInputStream(InputStream in) {
    this.in = in;
    limited = indefinite = false;
  }

  private DerInputStream(DerInputStream parent, long length) {
    in = parent;
    limited = length >= 0;
    indefinite = !limited;
    remaining = length;
  }

  public int read() throws IOException {
    if (peek >= 0) {
      int b = peek;
      peek = -1;
      return b;
    }
    if (ended || (limited && remaining == 0)) {
      return -1;
    }
    int b = in.read();
    if (b >= 0 && limited) {
      remaining--;
    }
    return b;
  }

  public int read(byte[] buf, int off, int len) throws IOException {
    if (len == 0) {
      return 0;
    }
    if (peek >= 0) {
      buf[off] = (byte) read();
      return 1;
    }
    if (ended || (limited && remaining == 0)) {
      return -1;
    }
    if (limited) {
      len = (int) Math.min(len, remaining);
    }
    int n = in.read(buf, off, len);
    if (n > 0 && limited) {
      remaining -= n;
    }
    return n;
  }

  public int available() throws IOException {
    int n = (ended || peek >= 0) ? 0 : in.available();
    return (peek >= 0 ? 1 : 0) + (limited ? (int) Math.min(n, remaining) : n);
  }

  /**
   * Returns the tag number of the next element without consuming it, or -1 at the end of this
   * (sub)stream; at the end of an indefinite length sub-stream its end-of-contents octets are read.
   */
  public int nextTag() throws IOException {
    finishChild();
    if (peek < 0) {
      if (ended || (limited && remaining == 0)) {
        return -1;
      }
      int b = read();
      if (b < 0) {
        return -1;
      }
      if (b == 0 && indefinite) {
        if (read() != 0) {
          throw new IOException("Invalid end-of-contents octets");
        }
        ended = true;
        return -1;
      }
      peek = b;
    }
    return peek & 0x1f;
  }

  /** Whether the next element is constructed. */
  public boolean nextIsConstructed() throws IOException {
    return nextTag() != -1 && (peek & 0x20) != 0;
  }

  /** Whether the next element is context specific. */
  public boolean nextIsContextSpecific() throws IOException {
    return nextTag() != -1 && (peek & 0xC0) == 0x80;
  }

  /** Reads the identifier octet of the next element. */
  private int readTag() throws IOException {
    if (nextTag() == -1) {
      throw new EOFException("No more ASN.1 elements");
    }
    int b = peek;
    peek = -1;
    if ((b & 0x1f) == 0x1f) {
      throw new IOException("High tag numbers not supported");
    }
    return b;
  }

  /** Reads length octets; -1 for indefinite length. */
  private long readLength() throws IOException {
    int b = read();
    if (b < 0) {
      throw new EOFException("Missing length");
    }
    if (b < 0x80) {
      return b;
    }
    if (b == 0x80) {
      return -1;
    }
    int n = b & 0x7f;
    if (n > 8) {
      throw new IOException("Length too long");
    }
    long len = 0;
    for (int i = 0; i < n; i++) {
      int c = read();
      if (c < 0) {
        throw new EOFException("Missing length");
      }
      len = (len << 8) | c;
    }
    if (len < 0) {
      throw new IOException("Invalid length");
    }
    return len;
  }

  private byte[] readBytes(long len) throws IOException {
    byte[] b = new byte[(int) len];
    for (int off = 0; off < b.length;) {
      int n = read(b, off, b.length - off);
      if (n < 0) {
        throw new EOFException("Element content truncated");
      }
      off += n;
    }
    return b;
  }

  private DerInputStream openChild(long len) {
    DerInputStream s = new DerInputStream(this, len);
    child = s;
    return s;
  }

  /** Skips the rest of the sub-stream handed out last. */
  private void finishChild() throws IOException {
    if (child != null) {
      InputStream c = child;
      child = null;
      if (c instanceof DerInputStream) {
        ((DerInputStream) c).finish();
      } else {
        byte[] buf = new byte[1024];
        while (c.read(buf, 0, buf.length) >= 0) {
        }
      }
    }
  }

  /** Skips everything up to the end of this sub-stream. */
  private void finish() throws IOException {
    if (indefinite) {
      while (nextTag() != -1) {
        skipElement();
      }
    } else {
      finishChild();
      peek = -1;
      byte[] buf = new byte[1024];
      while (read(buf, 0, buf.length) >= 0) {
      }
    }
  }

  /** Skips the next element. */
  private void skipElement() throws IOException {
    readTag();
    long len = readLength();
    if (len >= 0) {
      readBytes(len);
    } else {
      openChild(len);
      finishChild();
    }
  }

  private DerInputStream readConstructed(int expected) throws IOException {
    int t = readTag();
    if (t != expected) {
      throw new IOException("Unexpected tag 0x" + Integer.toHexString(t) + ", expected 0x"
          + Integer.toHexString(expected));
    }
    return openChild(readLength());
  }

  /** Reads a SEQUENCE header; returns a stream over its content. */
  public DerInputStream readSequence() throws IOException {
    return readConstructed(0x30);
  }

  /** Reads a SET header; returns a stream over its content. */
  public DerInputStream readSet() throws IOException {
    return readConstructed(0x31);
  }

  /** Reads an explicitly tagged context specific header; returns a stream over its content. */
  public DerInputStream readContextSpecific() throws IOException {
    int t = readTag();
    if ((t & 0xE0) != 0xA0) {
      throw new IOException("Context specific constructed element expected, got tag 0x"
          + Integer.toHexString(t));
    }
    return openChild(readLength());
  }

  /**
   * Reads the identifier of an implicitly tagged context specific element, which is then read as
   * an element of the given universal tag number; returns its context specific tag number.
   */
  public int readContextSpecific(int universalTag) throws IOException {
    int t = readTag();
    if ((t & 0xC0) != 0x80) {
      throw new IOException("Context specific element expected, got tag 0x" + Integer.toHexString(t));
    }
    peek = (t & 0x20) | universalTag;
    return t & 0x1f;
  }

  private byte[] readPrimitive(int expected) throws IOException {
    int t = readTag();
    if (t != expected) {
      throw new IOException("Unexpected tag 0x" + Integer.toHexString(t) + ", expected 0x"
          + Integer.toHexString(expected));
    }
    long len = readLength();
    if (len < 0) {
      throw new IOException("Indefinite length for primitive element");
    }
    return readBytes(len);
  }

  /** Reads an INTEGER. */
  public BigInteger readInteger() throws IOException {
    byte[] c = readPrimitive(0x02);
    if (c.length == 0) {
      throw new IOException("Empty INTEGER");
    }
    return new BigInteger(c);
  }

  /** Reads an OBJECT IDENTIFIER. */
  public ObjectID readObjectID() throws IOException {
    ObjectID oid = new ObjectID();
    try {
      oid.decodeContent(readPrimitive(0x06));
    } catch (CodingException e) {
      throw new IOException(e.getMessage());
    }
    return oid;
  }

  /**
   * Reads an OCTET STRING; returns a stream over its content (the joined segments of a
   * constructed one), read while the caller reads.
   */
  public InputStream readOctetString() throws IOException {
    int t = readTag();
    if ((t & 0xDF) != 0x04) {
      throw new IOException("OCTET STRING expected, got tag 0x" + Integer.toHexString(t));
    }
    DerInputStream content = new DerInputStream(this, readLength());
    child = new OctetStream(content, (t & 0x20) != 0);
    return child;
  }

  /** Reads an OCTET STRING (primitive or constructed) and returns its content. */
  public byte[] readOctetStringByteArray() throws IOException {
    InputStream is = readOctetString();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[1024];
    for (int n; (n = is.read(buf, 0, buf.length)) >= 0;) {
      out.write(buf, 0, n);
    }
    return out.toByteArray();
  }

  /**
   * Reads the end of this sub-stream: the end-of-contents octets of an indefinite length one;
   * fails if further elements are left.
   */
  public void readEOC() throws IOException {
    if (nextTag() != -1) {
      throw new IOException("End of contents expected, found tag " + nextTag());
    }
  }

  /** Decodes the next element into an ASN1Object. */
  ASN1Object readObject() throws IOException, CodingException {
    int t = readTag();
    long len = readLength();
    if ((t & 0x20) == 0) {
      if (len < 0) {
        throw new CodingException("Indefinite length for primitive element");
      }
      return DerCoder.primitive(t, readBytes(len));
    }
    DerInputStream s = new DerInputStream(this, len);
    Vector comps = new Vector();
    while (s.nextTag() != -1) {
      comps.addElement(s.readObject());
    }
    return DerCoder.constructed(t, comps);
  }

  /** Content of an OCTET STRING; the segments of a constructed one are joined. */
  private static final class OctetStream extends InputStream {
    private final DerInputStream src;
    private final boolean constructed;
    private InputStream segment;

    OctetStream(DerInputStream src, boolean constructed) {
      this.src = src;
      this.constructed = constructed;
    }

    public int read() throws IOException {
      byte[] b = new byte[1];
      int n;
      while ((n = read(b, 0, 1)) == 0) {
      }
      return (n < 0) ? -1 : b[0] & 0xff;
    }

    public int read(byte[] b, int off, int len) throws IOException {
      if (!constructed) {
        return src.read(b, off, len);
      }
      if (len == 0) {
        return 0;
      }
      while (true) {
        if (segment == null) {
          if (src.nextTag() == -1) {
            return -1;
          }
          segment = src.readOctetString();
        }
        int n = segment.read(b, off, len);
        if (n >= 0) {
          return n;
        }
        segment = null;
      }
    }
  }
}
