package iaik.cms;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import iaik.asn1.DerInputStream;

import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.Test;

/**
 * The parts that keep their encodings cut out exactly the bytes of each element they parse.
 */
class RecordingInputStreamTest {

  /**
   * Spaces are ignored and every two hex digits make one byte.
   */
  private static byte[] hex(String s) {
    s = s.replace(" ", "");
    byte[] b = new byte[s.length() / 2];
    for (int i = 0; i < b.length; i++) {
      b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
    }
    return b;
  }

  @Test
  void partsKeepTheirExactEncodings() throws Exception {
    // SEQUENCE (indefinite) { INTEGER 1, OCTET STRING (constructed, indefinite), OCTET STRING }
    String version = "02 01 01";
    String streamed = "24 80 04 02 aa bb 04 01 cc 00 00";
    // The length 2 written in long form with two length bytes.
    String plain = "04 82 00 02 dd ee";
    // The trailing 00 00 closes the outer indefinite-length sequence.
    byte[] message = hex("30 80 " + version + streamed + plain + "00 00");

    RecordingInputStream recorder = new RecordingInputStream(new ByteArrayInputStream(message));
    DerInputStream sequence = new DerInputStream(recorder).readSequence();
    // The recorder gets the sequence's stream before any element inside it is parsed through the
    // recorder.
    recorder.setDerStream(sequence);

    // The parts are read in the order they appear in the sequence.
    CMSVersion cmsVersion = new CMSVersion(recorder, true);
    SignatureValue first = new SignatureValue(recorder, true);
    SignatureValue second = new SignatureValue(recorder, true);

    assertEquals(1, cmsVersion.getVersion());
    assertArrayEquals(hex(version), cmsVersion.getEncoded());
    // The value joins the segments, aa bb and cc, while the encoding keeps the segments and the
    // end-of-contents bytes.
    assertArrayEquals(hex("aa bb cc"), first.getValue());
    assertArrayEquals(hex(streamed), first.getEncoded());
    assertArrayEquals(hex("dd ee"), second.getValue());
    // a non-minimal definite length is kept as it was read
    assertArrayEquals(hex(plain), second.getEncoded());
  }
}
