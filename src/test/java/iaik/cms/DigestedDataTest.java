/*
 * Exercises DigestedData and its streaming counterparts in both modes. In implicit mode the
 * content travels inside the encoding; in explicit mode it is left out and must be supplied with
 * setContent or setInputStream before verify. Encodings built in memory, by
 * DigestedDataOutputStream, and by writing out a parsed DigestedDataStream must all parse and
 * verify. A flipped content or digest bit must fail verification, and an unknown digest algorithm,
 * or a verify with no content, must throw.
 */
package iaik.cms;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import iaik.asn1.DerCoder;
import iaik.asn1.structures.AlgorithmID;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * DigestedData in memory and streamed.
 */
class DigestedDataTest {

  /**
   * Plain ASCII bytes, so the content can be found inside an implicit encoding with
   * SignedDataTest.indexOf.
   */
  private static final byte[] CONTENT = "Content to be digested.".getBytes(StandardCharsets.US_ASCII);

  @Test
  void inMemory() throws Exception {
    DigestedData implicit = new DigestedData(CONTENT, AlgorithmID.sha256, DigestedDataStream.IMPLICIT);
    DigestedData parsed = new DigestedData(new ByteArrayInputStream(implicit.getEncoded()));
    assertArrayEquals(CONTENT, parsed.getContent());
    assertTrue(parsed.verify());

    DigestedData explicit = new DigestedData(CONTENT, AlgorithmID.sha256, DigestedDataStream.EXPLICIT);
    // Parsed from a decoded ASN.1 object instead of a stream, covering the second constructor.
    parsed = new DigestedData(DerCoder.decode(explicit.getEncoded()));
    assertNull(parsed.getContent());
    parsed.setContent(CONTENT);
    assertTrue(parsed.verify());
  }

  @Test
  void streamed() throws Exception {
    // Loops over both modes, relying on IMPLICIT and EXPLICIT being integers with IMPLICIT the
    // smaller and nothing between them that is used.
    for (int mode = DigestedDataOutputStream.IMPLICIT; mode <= DigestedDataOutputStream.EXPLICIT; mode++) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      DigestedDataOutputStream dos = new DigestedDataOutputStream(out, AlgorithmID.sha256, mode);
      dos.write(CONTENT);
      // The encoding and dos.getDigest are read only after close.
      dos.close();

      DigestedData parsed = new DigestedData(new ByteArrayInputStream(out.toByteArray()));
      // The in-memory and the streaming parser read the same bytes, each from its own input
      // stream.
      DigestedDataStream stream = new DigestedDataStream(new ByteArrayInputStream(out.toByteArray()));
      if (mode == DigestedDataOutputStream.EXPLICIT) {
        parsed.setContent(CONTENT);
        stream.setInputStream(new ByteArrayInputStream(CONTENT));
      }
      assertArrayEquals(CONTENT, parsed.getContent());
      assertTrue(parsed.verify());
      // The content must be read through before stream.verify, which throws if called earlier (see
      // unknownAlgorithmOrNoContent).
      assertArrayEquals(CONTENT, stream.getInputStream().readAllBytes());
      assertTrue(stream.verify());
      assertArrayEquals(dos.getDigest(), stream.getDigest());

      // a parsed stream written out again
      ByteArrayOutputStream again = new ByteArrayOutputStream();
      new DigestedDataStream(new ByteArrayInputStream(out.toByteArray())).writeTo(again);
      DigestedData reparsed = new DigestedData(new ByteArrayInputStream(again.toByteArray()));
      if (mode == DigestedDataOutputStream.EXPLICIT) {
        reparsed.setContent(CONTENT);
      }
      assertTrue(reparsed.verify());
    }
  }

  @Test
  void changedContentOrDigestFails() throws Exception {
    byte[] encoded = new DigestedData(CONTENT, AlgorithmID.sha256, DigestedDataStream.IMPLICIT).getEncoded();

    byte[] changedContent = encoded.clone();
    // Flips the lowest bit of the first content byte inside the encoding, leaving the structure
    // parseable.
    changedContent[SignedDataTest.indexOf(encoded, CONTENT)] ^= 1;
    assertFalse(new DigestedData(new ByteArrayInputStream(changedContent)).verify());

    // the digest is the last element of the definite-length encoding
    byte[] changedDigest = encoded.clone();
    changedDigest[changedDigest.length - 1] ^= 1;
    assertFalse(new DigestedData(new ByteArrayInputStream(changedDigest)).verify());

    DigestedData explicit = new DigestedData(
        new DigestedData(CONTENT, AlgorithmID.sha256, DigestedDataStream.EXPLICIT).toASN1Object());
    explicit.setContent("Other content.".getBytes(StandardCharsets.US_ASCII));
    assertFalse(explicit.verify());
  }

  @Test
  void unknownAlgorithmOrNoContent() throws Exception {
    byte[] encoded = new DigestedData(CONTENT, AlgorithmID.sha256, DigestedDataStream.IMPLICIT).getEncoded();
    // sha256 (2.16.840.1.101.3.4.2.1) becomes the unknown 2.16.840.1.101.3.4.2.127
    byte[] oid = DerCoder.encode(AlgorithmID.sha256.getAlgorithm());
    byte[] unknown = encoded.clone();
    unknown[SignedDataTest.indexOf(encoded, oid) + oid.length - 1] = 127;
    assertThrows(CMSParsingException.class, () -> new DigestedData(new ByteArrayInputStream(unknown)));
    assertThrows(CMSParsingException.class, () -> new DigestedDataStream(new ByteArrayInputStream(unknown)));

    // no verdict before the content is read, nor in explicit mode without the content
    assertThrows(CMSException.class, () -> new DigestedDataStream(new ByteArrayInputStream(encoded)).verify());
    byte[] explicit = new DigestedData(CONTENT, AlgorithmID.sha256, DigestedDataStream.EXPLICIT).getEncoded();
    assertThrows(CMSException.class, () -> new DigestedData(new ByteArrayInputStream(explicit)).verify());
  }
}
