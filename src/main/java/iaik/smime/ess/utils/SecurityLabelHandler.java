package iaik.smime.ess.utils;

import iaik.cms.SignerInfo;
import iaik.smime.ess.ESSSecurityLabel;
import iaik.smime.ess.SecurityLabelException;

/**
 * Decides whether the content of a signed message may be accessed, based on the
 * ESSSecurityLabel its signers carry.
 */
public interface SecurityLabelHandler {

  /**
   * Checks the security label of a signed message before its content is handed out.
   *
   * @param securityLabel the label all signers carry, or <code>null</code> if they carry none
   * @param signerInfos the signers of the message
   * @throws SecurityLabelException if the content must not be accessed
   */
  public void processESSSecurityLabel(ESSSecurityLabel securityLabel, SignerInfo[] signerInfos)
    throws SecurityLabelException;
}
