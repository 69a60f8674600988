package iaik.cms;

/**
 * This engine encapsulates the operations performed during the MAC digest
 * computation for AEAD ciphers.
 */
public interface MacAADEngine extends MacEngine {

  /**
   * Returns the additional authenticated data
   * 
   * @return the additional authenticated data.
   */
  public byte[] getAdditionalAuthData();

  /**
   * Sets the additional authenticated data.
   * 
   * @param aad
   *          the additional authenticated data.
   */
  public void setAdditionalAuthData(byte[] aad);

  /**
   * Tells this MacEngine to use the specified MAC for verification.
   * 
   * @param mac
   *          the MAC the computed MAC gets verified with.
   */
  public void setMac(byte[] mac);

}
