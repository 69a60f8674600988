package iaik.cms;

/**
 * Called by a SignedDataStream while it is encoded, after the content has been digested and
 * before the signature values are computed, e.g. to add signers or signed attributes.
 */
public abstract class SDSEncodeListener {

  /**
   * Called before the signature values of the given SignedDataStream are computed.
   *
   * @param signedData the SignedDataStream being encoded
   * @exception CMSException if the listener fails
   */
  protected abstract void beforeComputeSignature(SignedDataStream signedData) throws CMSException;
}
