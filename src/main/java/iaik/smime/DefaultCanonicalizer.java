/*
 * Turns text into the canonical form that is signed. The input side returns the lines of a
 * multipart body part up to its boundary line, joined by CRLF. The output side puts a CR before
 * each LF that lacks one.
 */
package iaik.smime;

import iaik.utils.LineInputStream;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The Canonicalizer SMimeParameters hands out by default: every line end becomes CRLF.
 */
class DefaultCanonicalizer implements Canonicalizer {

  public InputStream canonicalizeInputStream(final LineInputStream in, String boundary) {
    final String delimiter = "--" + boundary;
    return new InputStream() {
      // the current line, with the CRLF of the line before it
      private byte[] line = new byte[0];
      private int pos;
      private boolean first = true;
      private boolean eof;

      public int read() throws IOException {
        while (pos == line.length) {
          if (eof) {
            return -1;
          }
          String l = in.readLine();
          if (l == null) {
            // Input that ends before the delimiter line means the multipart is cut short, so
            // reading fails.
            throw new IOException("Missing boundary " + boundary + "!");
          }
          if (l.startsWith(delimiter)) {
            eof = true;
            return -1;
          }
          // CRLF goes before each line except the first, so the line end in front of the delimiter
          // belongs to the boundary: lines "a", "b", "--B" read as "a\r\nb".
          line = ((first ? "" : "\r\n") + l).getBytes("ISO-8859-1");
          first = false;
          pos = 0;
        }
        return line[pos++] & 0xff;
      }
    };
  }

  public OutputStream canonicalizeOutputStream(OutputStream out) {
    return new FilterOutputStream(out) {
      private int last;

      public void write(int b) throws IOException {
        // "a\nb" is written as "a\r\nb", while an existing "\r\n" passes unchanged.
        if (b == '\n' && last != '\r') {
          out.write('\r');
        }
        out.write(b);
        last = b;
      }
    };
  }
}
