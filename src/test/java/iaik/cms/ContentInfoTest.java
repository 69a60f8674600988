/*
 * Checks that ContentInfo parses a DigestedData back to that class with its content intact. It
 * also checks that a well-formed data ContentInfo, made of the type id and an explicit [0] OCTET
 * STRING, is rejected with CMSParsingException.
 */
package iaik.cms;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import iaik.asn1.CON_SPEC;
import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;

import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.Test;

/**
 * ContentInfo creates its content by content type and refuses types it has no class for.
 */
class ContentInfoTest {

  @Test
  void contentByTypeAndUnknownType() throws Exception {
    byte[] content = { 1, 2, 3 };
    byte[] encoded = new ContentInfo(new DigestedData(content, AlgorithmID.sha256, 1)).toByteArray();
    DigestedData parsed = (DigestedData) new ContentInfo(new ByteArrayInputStream(encoded)).getContent();
    assertArrayEquals(content, parsed.getContent());

    SEQUENCE data = new SEQUENCE();
    data.addComponent(ObjectID.cms_data);
    data.addComponent(new CON_SPEC(0, new OCTET_STRING(content)));
    // The hand-built structure is valid DER, so the exception comes from the content type, not
    // from decoding.
    assertThrows(CMSParsingException.class,
        () -> new ContentInfo(new ByteArrayInputStream(DerCoder.encode(data))));
  }
}
