/*
 * Signs a message carrying a security label as a signed attribute and parses the signer back.
 * ESSUtil.getESSSecurityLabel must return an equal label when both signers carry it, and throw
 * ESSException when one signer has none.
 */
package iaik.smime.ess;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.cms.SignerInfo;
import iaik.smime.ess.utils.ESSUtil;

import org.junit.jupiter.api.Test;

/**
 * ESSUtil.getESSSecurityLabel: the label all signers of a message carry.
 */
class ESSSecurityLabelTest {

  @Test
  void labelOfAllSigners() throws Exception {
    ESSSecurityLabel label = new ESSSecurityLabel(new ObjectID("1.2.3.4.5"));
    label.setSecurityClassification(2);
    SignerInfo signer = MsgSigDigestTest.signAndParse(new Attribute(label));
    ESSSecurityLabel parsed = ESSUtil.getESSSecurityLabel(new SignerInfo[] {signer, signer});
    assertEquals(label, parsed);
    assertEquals(2, parsed.getSecurityClassification());
    // newSigner sets no signed attributes, so this array mixes a labelled signer with an
    // unlabelled one.
    assertThrows(ESSException.class,
        () -> ESSUtil.getESSSecurityLabel(new SignerInfo[] {signer, MsgSigDigestTest.newSigner()}));
  }
}
