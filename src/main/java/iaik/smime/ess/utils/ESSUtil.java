package iaik.smime.ess.utils;

import iaik.asn1.CodingException;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.cms.SignerInfo;
import iaik.smime.ess.ESSException;
import iaik.smime.ess.ESSSecurityLabel;

/**
 * Static helpers for ESS attributes.
 */
public class ESSUtil {

  /**
   * Only static helpers, so no instances.
   */
  private ESSUtil() {
  }

  /**
   * Creates GeneralNames holding the given e-mail address as rfc822Name.
   *
   * @param emailAddress the e-mail address
   * @return the GeneralNames
   */
  public static GeneralNames createGeneralNames(String emailAddress) {
    return new GeneralNames(new GeneralName(GeneralName.rfc822Name, emailAddress));
  }

  /**
   * Returns the ESSSecurityLabel that all the given signers carry.
   *
   * @param signerInfos the signers
   * @return the common label, or <code>null</code> if no signer carries one
   * @throws CodingException if a label cannot be parsed
   * @throws ESSException if the signers carry different labels
   */
  public static ESSSecurityLabel getESSSecurityLabel(SignerInfo[] signerInfos)
    throws CodingException, ESSException {
    ESSSecurityLabel label = null;
    for (int i = 0; i < signerInfos.length; i++) {
      ESSSecurityLabel l = (ESSSecurityLabel)signerInfos[i].getSignedAttributeValue(ESSSecurityLabel.oid);
      // From the second signer on, each label must match the previous one: both absent, or equal
      // by DER encoding. A mix of labelled and unlabelled signers fails, and an empty array yields
      // null.
      if ((i > 0) && ((l == null) ? (label != null) : !l.equals(label))) {
        throw new ESSException("SignerInfos carry different ESSSecurityLabels!");
      }
      label = l;
    }
    return label;
  }
}
