package iaik.cms;

import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

// Writes the content as an indefinite-length constructed OCTET STRING, one segment per block.
class DataOutputStream extends OutputStream {

  private OutputStream out;

  private boolean passThroughClose;

  private boolean headerWritten;

  /**
   * Each segment holds at most 2048 bytes.
   */
  private byte[] buffer = new byte[2048];

  private int count;

  /**
   * @param out the stream to write the OCTET STRING to
   * @param passThroughClose whether close also closes <code>out</code>
   */
  DataOutputStream(OutputStream out, boolean passThroughClose) {
    this.out = out;
    this.passThroughClose = passThroughClose;
  }

  public void write(int b) throws IOException {
    // A full buffer is written only when another byte arrives, so the last block waits for flush
    // or close.
    if (count == buffer.length) {
      writeSegment();
    }
    buffer[count++] = (byte) b;
  }

  public void write(byte[] b, int off, int len) throws IOException {
    while (len > 0) {
      if (count == buffer.length) {
        writeSegment();
      }
      // Example: 5000 bytes into an empty buffer write segments of 2048 and 2048 bytes and leave
      // 904 buffered.
      int n = Math.min(len, buffer.length - count);
      System.arraycopy(b, off, buffer, count, n);
      count += n;
      off += n;
      len -= n;
    }
  }

  /**
   * Writes the buffered bytes as one primitive OCTET STRING segment (after the header).
   */
  private void writeSegment() throws IOException {
    if (!headerWritten) {
      // 0x24 is a constructed OCTET STRING and 0x80 an indefinite length. The header is written
      // once, even for empty content.
      out.write(new byte[] { 0x24, (byte) 0x80 });
      headerWritten = true;
    }
    // Empty segments are never written.
    if (count > 0) {
      out.write(DerCoder.encode(new OCTET_STRING(Arrays.copyOf(buffer, count))));
      count = 0;
    }
  }

  public void flush() throws IOException {
    writeSegment();
    out.flush();
  }

  /**
   * Writes the rest and the end-of-contents octets; closes the underlying stream only if told.
   */
  public void close() throws IOException {
    writeSegment();
    // Two zero bytes are the end-of-contents octets that close the indefinite length.
    out.write(new byte[2]);
    if (passThroughClose) {
      out.close();
    } else {
      // When the stream stays open, flush so the enclosing structure can continue after the
      // content.
      out.flush();
    }
  }
}
