/*
 * Builds an MLExpansionHistory from MLData entries that each name a mailing list and an expansion
 * time, encodes it with DerCoder, parses it back and looks entries up by EntityIdentifier. It also
 * checks the upper bound on entries, both when adding and when parsing an encoding that holds a
 * full history.
 */
package iaik.smime.ess;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import iaik.asn1.DerCoder;
import iaik.asn1.structures.Attribute;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.TestPki;

import java.util.Date;

import org.junit.jupiter.api.Test;

/**
 * MLExpansionHistory built from MLData, encoded and parsed back, and its limit.
 */
class MLExpansionHistoryTest {

  /**
   * The two identifiers use different choices, the issuer and serial number of a certificate and a
   * plain byte string, so lookups are tested for both.
   */
  static final EntityIdentifier LIST_A = new EntityIdentifier(new IssuerAndSerialNumber(TestPki.USER_CERT));
  static final EntityIdentifier LIST_B = new EntityIdentifier(new byte[] {1, 2, 3, 4});

  @Test
  void encodeAndParse() throws Exception {
    MLData first = new MLData(LIST_A, new Date(1000000000000L));
    MLReceiptPolicy policy = new MLReceiptPolicy(MLReceiptPolicy.IN_ADDITION_TO);
    policy.setRecipientList(new String[] {"list-owner@example.com"});
    first.setMLReceiptPolicy(policy);
    MLExpansionHistory history = new MLExpansionHistory(first);
    // The second entry is 60000 ms, one minute, after the first.
    MLData second = new MLData(LIST_B, new Date(1000000060000L));
    history.addMLData(second);
    assertSame(second, history.getMLData(LIST_B));
    // A list that is not in the history gives null, not an exception.
    assertNull(history.getMLData(new EntityIdentifier(new IssuerAndSerialNumber(TestPki.OTHER_CERT))));

    MLExpansionHistory parsed = new MLExpansionHistory(DerCoder.decode(DerCoder.encode(history.toASN1Object())));
    assertEquals(history, parsed);
    assertEquals(2, parsed.countMLDataEntries());
    // entries are found by the value of either identifier choice, not by the instance
    assertEquals(first, parsed.getMLData(new EntityIdentifier(new IssuerAndSerialNumber(TestPki.USER_CERT))));
    assertEquals(second, parsed.getMLData(new EntityIdentifier(new byte[] {1, 2, 3, 4})));
    assertEquals(policy, parsed.getMLData(LIST_A).getMLReceiptPolicy());
    // getLastMLData gives the most recently added entry, here second.
    assertEquals(second.getExpansionTime(), parsed.getLastMLData().getExpansionTime());
    // The history also survives as a signed attribute and is read back by its OID as an equal
    // value.
    assertEquals(history, MsgSigDigestTest.signAndParse(new Attribute(history)).getSignedAttributeValue(MLExpansionHistory.oid));
  }

  @Test
  void overflow() throws Exception {
    MLExpansionHistory history = new MLExpansionHistory(new MLData(LIST_A, new Date()));
    // Starting with one entry, the loop adds UB_ML_EXPANSION_HISTORY - 1 more, so the history is
    // exactly at its bound before the next add.
    for (int i = 1; i < MLExpansionHistory.UB_ML_EXPANSION_HISTORY; i++) {
      history.addMLData(new MLData(LIST_B, new Date()));
    }
    MLExpansionHistoryOverflowException ex = assertThrows(MLExpansionHistoryOverflowException.class,
        () -> history.addMLData(new MLData(LIST_B, new Date())));
    // The exception carries every entry, including the one that was refused, which makes one more
    // than the bound.
    assertEquals(MLExpansionHistory.UB_ML_EXPANSION_HISTORY + 1, ex.getMLDataList().length);
    // Parsing an ASN1Object is expected to reject this history's encoding with the same overflow
    // exception that addMLData throws.
    assertThrows(MLExpansionHistoryOverflowException.class,
        () -> new MLExpansionHistory(DerCoder.decode(DerCoder.encode(history.toASN1Object()))));
  }
}
