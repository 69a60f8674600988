/*
 * Stores additional authenticated data supplied by callers, and exposes a cipher and a MAC that
 * are both obtained from inherited members.
 */
package iaik.cms;

import javax.crypto.Cipher;

class AuthCipherEngineImpl extends i implements AuthCipherEngine {

  private byte[] mac;
  private byte[] additionalAuthData;

  public AuthCipherEngineImpl() {
  }


  public byte[] getAdditionalAuthData() {
    return additionalAuthData;
  }

  public Cipher getCipher() {
    return c;
  }

  public byte[] getMac() throws CMSCryptoException {
    return g.a(c);
  }

  /**
   * The array reference is stored as given, so the getter returns that same array.
   */
  public void setAdditionalAuthData(byte[] additionalAuthData) {
    this.additionalAuthData = additionalAuthData;
  }

  public void setMac(byte[] mac) {
    this.mac =mac;
  }

}
