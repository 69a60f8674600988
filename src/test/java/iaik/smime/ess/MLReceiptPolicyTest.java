/*
 * Covers the three MLReceiptPolicy choices: NONE with no recipient list, and INSTEAD_OF and
 * IN_ADDITION_TO with lists. Each policy goes through toASN1Object, a DerCoder encode and decode,
 * and the ASN1Object constructor. The tests also check equality between choices, a clone's
 * separate recipient entries, and the failure when a list is missing.
 */
package iaik.smime.ess;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;

import org.junit.jupiter.api.Test;

/**
 * MLReceiptPolicy with each choice, encoded, parsed, cloned and compared.
 */
class MLReceiptPolicyTest {

  /**
   * Round trip through DER bytes, so anything that does not survive encoding and parsing makes the
   * assertions fail.
   */
  private static MLReceiptPolicy parse(MLReceiptPolicy policy) throws CodingException {
    return new MLReceiptPolicy(DerCoder.decode(DerCoder.encode(policy.toASN1Object())));
  }

  @Test
  void encodeParseCloneEquals() throws Exception {
    MLReceiptPolicy none = new MLReceiptPolicy(MLReceiptPolicy.NONE);
    MLReceiptPolicy parsedNone = parse(none);
    assertEquals(MLReceiptPolicy.NONE, parsedNone.getValue());
    // NONE carries no list, so the parsed policy returns null rather than an empty array.
    assertNull(parsedNone.getRecipientList());
    assertEquals(none, parsedNone);

    MLReceiptPolicy insteadOf = new MLReceiptPolicy(MLReceiptPolicy.INSTEAD_OF);
    GeneralNames[] names = {
      new GeneralNames(new GeneralName(GeneralName.rfc822Name, "alice@example.com")),
      new GeneralNames(new GeneralName(GeneralName.rfc822Name, "bob@example.com")) };
    insteadOf.setRecipientList(names);
    MLReceiptPolicy parsed = parse(insteadOf);
    assertEquals(MLReceiptPolicy.INSTEAD_OF, parsed.getValue());
    assertArrayEquals(names, parsed.getRecipientList());
    assertEquals(insteadOf, parsed);

    MLReceiptPolicy inAdditionTo = new MLReceiptPolicy(MLReceiptPolicy.IN_ADDITION_TO);
    // Addresses given as strings become rfc822Name entries, so after parsing they equal the
    // GeneralNames array built by hand above.
    inAdditionTo.setRecipientList(new String[] {"alice@example.com", "bob@example.com"});
    assertArrayEquals(names, parse(inAdditionTo).getRecipientList());
    // Policies with the same addresses but a different choice are not equal, so the choice is part
    // of equality.
    assertNotEquals(insteadOf, inAdditionTo);

    MLReceiptPolicy clone = (MLReceiptPolicy)inAdditionTo.clone();
    assertEquals(inAdditionTo, clone);
    // The clone's first recipient entry is a different object from the original's, though the two
    // policies are equal.
    assertNotSame(inAdditionTo.getRecipientList()[0], clone.getRecipientList()[0]);
  }

  @Test
  void missingRecipientsFail() {
    // INSTEAD_OF needs a recipient list, and without one toASN1Object throws CodingException.
    assertThrows(CodingException.class, () -> new MLReceiptPolicy(MLReceiptPolicy.INSTEAD_OF).toASN1Object());
  }
}
