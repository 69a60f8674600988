/*
 * Wraps a caller's output stream so each byte written through it feeds a MessageDigest, whose
 * result getHash then finishes.
 */
package iaik.cms;

import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;

/**
 * Simple {@link OutputStreamHashEngine} implementation which hashes written bytes.
 */
public class DefaultOutputStreamHashEngine implements OutputStreamHashEngine {
  protected DigestOutputStream hashOutputStream_;
  protected MessageDigest hashEngine_;
  protected OutputStream data_;

  public OutputStream getOutputStream() {
    // Built once on first call, so every later call returns the same wrapper and all writes update
    // one digest.
    if (this.hashOutputStream_ == null) {
      this.hashOutputStream_ = new DigestOutputStream(this.data_, this.hashEngine_);
    }

    return this.hashOutputStream_;
  }

  public byte[] getHash() {
    // digest() completes and resets the engine, so call it after writing everything; a second call
    // covers only bytes written since.
    return this.hashEngine_.digest();
  }

  protected DefaultOutputStreamHashEngine(OutputStream data, MessageDigest hashEngine) {
    if (null == data) {
      throw new NullPointerException("Argument \"data\" must not be null.");
    }
    if (null == hashEngine) {
      throw new NullPointerException("Argument \"hashEngine\" must not be null.");
    }
    //initialize fields
    this.data_ = data;
    this.hashEngine_ = hashEngine;
  }
}
