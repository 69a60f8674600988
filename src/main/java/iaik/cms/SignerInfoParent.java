package iaik.cms;

import iaik.asn1.structures.AlgorithmID;

import java.security.NoSuchAlgorithmException;

/**
 * What a SignerInfo asks of the signed data it belongs to: the content's message digest and the
 * security provider.
 */
interface SignerInfoParent {

  /**
   * Returns the message digest of the content for the given digest algorithm.
   */
  byte[] getMessageDigest(AlgorithmID digestAlgorithm) throws NoSuchAlgorithmException;

  /**
   * Returns the security provider set, or null.
   */
  SecurityProvider getSecurityProvider();
}
