package iaik.smime;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/** SharedFileInputStream's source: a window of a RandomAccessFile that several streams share. */
class SharedFileSource extends InputStream {

  private RandomAccessFile raf;

  private long pos;

  private long end;

  /**
   * -1 means no mark is set.
   */
  private long markPos = -1;

  private int markLimit;

  /**
   * Reads the whole file.
   */
  SharedFileSource(File file) throws IOException {
    raf = new RandomAccessFile(file, "r");
    end = raf.length();
  }

  /**
   * Reads the window start..end (at most up to the end of the file) of the given file.
   */
  SharedFileSource(RandomAccessFile raf, long start, long end) throws IOException {
    this.raf = raf;
    this.pos = start;
    // The end is clipped to the file length. Example: start 100 and end 5000 in a 3000-byte file
    // reads bytes 100 to 2999.
    this.end = Math.min(end, raf.length());
  }

  /**
   * Returns the end offset of the window.
   */
  long getEnd() {
    return end;
  }

  /**
   * Closes this source; the shared file only if closeFile is true.
   */
  void close(boolean closeFile) throws IOException {
    if (closeFile) {
      raf.close();
    }
    // Nulling raf makes later reads throw. Without closeFile, the file stays open for the other
    // sources that share it.
    raf = null;
  }

  /**
   * Marks the given offset, valid for readLimit bytes.
   */
  void markAt(long offset, int readLimit) {
    markPos = offset;
    markLimit = readLimit;
  }

  /**
   * Goes back to the marked offset, if there is one and the given offset is within its limit.
   */
  boolean resetTo(long offset) {
    // Reset is allowed only within markLimit bytes of the mark. Example: mark at 200 with limit
    // 50: resetTo(250) succeeds, resetTo(251) fails.
    if (markPos < 0 || offset - markPos > markLimit) {
      return false;
    }
    pos = markPos;
    return true;
  }

  /**
   * Returns the shared file.
   */
  RandomAccessFile getFile() {
    return raf;
  }

  /**
   * Returns the current offset.
   */
  long getPosition() {
    return pos;
  }

  public int read() throws IOException {
    byte[] b = new byte[1];
    // A short read that returns 0 or -1 is reported as end of stream.
    return (read(b, 0, 1) == 1) ? (b[0] & 0xff) : -1;
  }

  public int read(byte[] b, int off, int len) throws IOException {
    if (raf == null) {
      throw new IOException("Stream closed!");
    }
    if (pos >= end) {
      return -1;
    }
    // The cast is safe, since the result is at most len, which is an int.
    len = (int) Math.min(len, end - pos);
    // Sources that share the file each seek to their own offset, so the seek and the read must
    // happen together under the file's lock. The offset is kept in pos, not in the file pointer.
    synchronized (raf) {
      raf.seek(pos);
      len = raf.read(b, off, len);
    }
    // A -1 from the file leaves pos where it is.
    if (len > 0) {
      pos += len;
    }
    return len;
  }

  public long skip(long n) {
    // Clamped to 0 through the remaining bytes, so a negative n skips nothing.
    n = Math.max(0, Math.min(n, end - pos));
    pos += n;
    return n;
  }

  public int available() {
    // Capped, so a window larger than 2 GiB does not overflow the int.
    return (int) Math.min(Integer.MAX_VALUE, end - pos);
  }
}
