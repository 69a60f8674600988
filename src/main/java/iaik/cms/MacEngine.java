package iaik.cms;

/**
 * This engine computes a MAC over the data it processes.
 */
public interface MacEngine {

  /**
   * Returns the computed MAC.
   *
   * @return the MAC
   * @exception CMSCryptoException if the MAC cannot be computed
   */
  public byte[] getMac() throws CMSCryptoException;

}
