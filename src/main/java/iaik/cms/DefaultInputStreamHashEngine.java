/*
 * Wraps a caller's input stream so each byte read through it feeds a MessageDigest, whose result
 * getHash then finishes.
 */
package iaik.cms;

import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;

/**
 * Simple {@link InputStreamHashEngine} implementation which hashes read bytes.
 */
public class DefaultInputStreamHashEngine implements InputStreamHashEngine {
  protected DigestInputStream hashInputStream_;
  protected MessageDigest hashEngine_;
  protected InputStream data_;

  public InputStream getInputStream() {
    // Built once on first call, so every later call returns the same wrapper and all reads update
    // one digest.
    if (this.hashInputStream_ == null) {
      this.hashInputStream_ = new DigestInputStream(this.data_, this.hashEngine_);
    }
    return this.hashInputStream_;
  }

  public byte[] getHash() {
    // digest() completes and resets the engine, so call it after reading everything; a second call
    // covers only bytes read since.
    return this.hashEngine_.digest();
  }

  protected DefaultInputStreamHashEngine(InputStream data, MessageDigest hashEngine) {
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
