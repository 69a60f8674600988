/* Stand-in for the outside package iaik.asn1: the DER encoder and BER/DER decoder. */
package iaik.asn1;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Vector;

/**
 * Encodes ASN1Objects (DER; indefinite length where asked or where content is streamed) and
 * decodes BER/DER encodings.
 */
public class DerCoder {

  private DerCoder() {
  }

  /** Returns the encoding of the given object. */
  public static byte[] encode(ASN1Object obj) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      encodeTo(obj, out);
    } catch (IOException e) {
      throw new IllegalStateException("Encoding failed: " + e.getMessage());
    }
    return out.toByteArray();
  }

  /** Writes the encoding of the given object to the stream. */
  public static void encodeTo(ASN1Object obj, OutputStream os) throws IOException {
    try {
      write(obj, os, -1);
    } catch (CodingException e) {
      throw new IOException(e.getMessage());
    }
  }

  /** Decodes one element. */
  public static ASN1Object decode(byte[] encoding) throws CodingException {
    try {
      return decode(new ByteArrayInputStream(encoding));
    } catch (IOException e) {
      throw new CodingException(e.getMessage());
    }
  }

  /** Decodes one element from the current position of the stream. */
  public static ASN1Object decode(InputStream is) throws IOException, CodingException {
    return ((is instanceof DerInputStream) ? (DerInputStream) is : new DerInputStream(is)).readObject();
  }

  /** Writes obj; with ctx >= 0 implicitly tagged with that context specific tag number. */
  static void write(ASN1Object obj, OutputStream os, int ctx) throws IOException, CodingException {
    if (obj instanceof EncodedASN1Object) {
      byte[] e = ((EncodedASN1Object) obj).encoded;
      os.write(ctx < 0 ? e[0] : 0x80 | (e[0] & 0x20) | ctx);
      os.write(e, 1, e.length - 1);
      return;
    }
    if (obj instanceof CON_SPEC) {
      CON_SPEC c = (CON_SPEC) obj;
      int tag = (ctx < 0) ? c.getAsnType().getTag() : ctx;
      if (c.implicit) {
        write(c.value, os, tag);
      } else {
        writeTagged(0xA0 | tag, c.value, os);
      }
      return;
    }
    ASN type = obj.getAsnType();
    int first = (ctx < 0) ? type.getTagClass() | type.getTag() : 0x80 | ctx;
    if (obj instanceof ConstructedType) {
      first |= 0x20;
      if (obj.isIndefiniteLength()) {
        os.write(first);
        os.write(0x80);
        writeComponents((ConstructedType) obj, os);
        os.write(0);
        os.write(0);
      } else {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        writeComponents((ConstructedType) obj, b);
        writeHeader(first, b.size(), os);
        b.writeTo(os);
      }
    } else if (obj instanceof OCTET_STRING && ((OCTET_STRING) obj).stream != null) {
      OCTET_STRING o = (OCTET_STRING) obj;
      os.write(first | 0x20);
      os.write(0x80);
      byte[] buf = new byte[o.blockSize];
      for (int n; (n = readBlock(o.stream, buf)) > 0;) {
        writeHeader(0x04, n, os);
        os.write(buf, 0, n);
      }
      os.write(0);
      os.write(0);
    } else {
      byte[] c = obj.encodeContent();
      writeHeader(first, c.length, os);
      os.write(c);
    }
  }

  /** Writes an explicitly tagged / wrapping element. */
  private static void writeTagged(int first, ASN1Object inner, OutputStream os)
      throws IOException, CodingException {
    if (inner.isIndefiniteLength()) {
      os.write(first);
      os.write(0x80);
      write(inner, os, -1);
      os.write(0);
      os.write(0);
    } else {
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      write(inner, b, -1);
      writeHeader(first, b.size(), os);
      b.writeTo(os);
    }
  }

  private static void writeComponents(ConstructedType ct, OutputStream os)
      throws IOException, CodingException {
    if (ct instanceof SET && ((SET) ct).sort) {
      byte[][] enc = new byte[ct.countComponents()][];
      for (int i = 0; i < enc.length; i++) {
        enc[i] = encode(ct.getComponentAt(i));
      }
      Arrays.sort(enc, Arrays::compareUnsigned);
      for (int i = 0; i < enc.length; i++) {
        os.write(enc[i]);
      }
      return;
    }
    for (int i = 0; i < ct.countComponents(); i++) {
      write(ct.getComponentAt(i), os, -1);
      if (ct.listeners != null) {
        for (int k = 0; k < ct.listeners.size(); k++) {
          Object[] l = (Object[]) ct.listeners.elementAt(k);
          if (((Integer) l[2]).intValue() == i) {
            os.flush();
            ((EncodeListener) l[0]).encodeCalled(ct, ((Integer) l[1]).intValue());
          }
        }
      }
    }
  }

  private static int readBlock(InputStream in, byte[] buf) throws IOException {
    int n = 0;
    for (int r; n < buf.length && (r = in.read(buf, n, buf.length - n)) >= 0;) {
      n += r;
    }
    return n;
  }

  /** Writes identifier and definite length octets. */
  static void writeHeader(int first, long len, OutputStream os) throws IOException {
    os.write(first);
    if (len < 0x80) {
      os.write((int) len);
    } else {
      int n = 0;
      for (long l = len; l > 0; l >>>= 8) {
        n++;
      }
      os.write(0x80 | n);
      for (int i = n - 1; i >= 0; i--) {
        os.write((int) (len >>> (8 * i)));
      }
    }
  }

  /** Returns identifier, length and the content as one encoding. */
  static byte[] withHeader(int first, byte[] content) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      writeHeader(first, content.length, out);
      out.write(content);
    } catch (IOException e) {
      throw new IllegalStateException(e.toString());
    }
    return out.toByteArray();
  }

  /** Returns the content octets of a definite length encoding. */
  static byte[] contentOf(byte[] enc) {
    int off = 2;
    if ((enc[1] & 0x80) != 0) {
      off += enc[1] & 0x7f;
    }
    return Arrays.copyOfRange(enc, off, enc.length);
  }

  /** Builds the object of a primitive encoding. */
  static ASN1Object primitive(int first, byte[] content) throws CodingException {
    ASN1Object o;
    if ((first & 0xC0) == 0x80) {
      return new CON_SPEC(first & 0x1f, new OCTET_STRING(content), true);
    }
    // Only INTEGER, OCTET STRING, NULL and OBJECT IDENTIFIER become their own classes in this
    // stub. Every other universal or application type stays an EncodedASN1Object, unlike the IAIK
    // library, which decodes types such as BOOLEAN, BIT STRING and the string and time types into
    // their own classes.
    switch (first) {
      case 0x02: o = new INTEGER(); break;
      case 0x04: o = new OCTET_STRING(); break;
      case 0x05: o = new NULL(); break;
      case 0x06: o = new ObjectID(); break;
      default: return new EncodedASN1Object(withHeader(first, content));
    }
    o.decodeContent(content);
    return o;
  }

  /** Builds the object of a constructed encoding from its decoded components. */
  static ASN1Object constructed(int first, Vector comps) throws CodingException {
    ConstructedType ct;
    if (first == 0x30) {
      ct = new SEQUENCE();
    } else if (first == 0x31) {
      ct = new SET();
    } else if (first == 0x24) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      for (int i = 0; i < comps.size(); i++) {
        out.writeBytes((byte[]) ((ASN1Object) comps.elementAt(i)).getValue());
      }
      return new OCTET_STRING(out.toByteArray());
    } else if ((first & 0xC0) == 0x80 && comps.size() == 1) {
      return new CON_SPEC(first & 0x1f, (ASN1Object) comps.elementAt(0), false);
    } else if ((first & 0xC0) == 0x80) {
      ct = new SEQUENCE();
      ct.content.addAll(comps);
      return new CON_SPEC(first & 0x1f, ct, true);
    } else {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      for (int i = 0; i < comps.size(); i++) {
        out.writeBytes(encode((ASN1Object) comps.elementAt(i)));
      }
      return new EncodedASN1Object(withHeader(first, out.toByteArray()));
    }
    ct.content.addAll(comps);
    return ct;
  }
}
