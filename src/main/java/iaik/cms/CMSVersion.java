package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.INTEGER;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

/**
 * This class represents a ASN.1 CMSVersion.
 */
public class CMSVersion
{
  /**
   * The version of the CMS syntax.
   */
  private int version;

  /**
   * The encoding of the version. May be null.
   */
  private byte[] encoded;


  /**
   * Constructor.
   *
   * @param version   The version number.
   */
  public CMSVersion(int version)
  {
    // Allowed range is 0 to 5 inclusive; the decode paths do not check this range.
    if ((version < 0) || (version > 5)) {
      throw new IllegalArgumentException("Invalid CMS version number: (" + version + ". Must be between 0 and 5!");
    }
    this.version = version;
  }

  /**
   * Constructor.
   *
   * @param der the ASN.1 structure
   * @throws CodingException on ASN.1 parsing errors.
   */
  CMSVersion(ASN1Object der) throws CodingException
  {
    decode(der);
  }

  /**
   * Constructor.
   *
   * @param in  the ASN.1 structure
   * @throws IOException on ASN.1 parsing errors.
   * @throws CodingException on ASN.1 parsing errors.
   */
  CMSVersion(InputStream in) throws IOException, CodingException
  {
    this(in, false);
  }

  /**
   * Constructor.
   *
   * @param in  the ASN.1 structure
   * @param keepEncodedValue Keep the encoded value inside this object?
   * @throws IOException on ASN.1 parsing errors.
   * @throws CodingException on ASN.1 parsing errors.
   */
  CMSVersion(InputStream in, boolean keepEncodedValue) throws IOException, CodingException
  {
    decode(in, keepEncodedValue);
  }

  /**
   * Clear the encoded version.
   */
  public void clearEncoded()
  {
    encoded = null;
  }

  /**
   * Decode this version from the given ASN.1 structure.
   *
   * @param der the ASN.1 structure
   * @throws CodingException on parsing errors.
   */
  void decode(ASN1Object der) throws CodingException
  {
    if (!der.isA(ASN.INTEGER)) {
      throw new CodingException("Invalid ASN.1 type for version. Must be INTEGER!");
    }
    // intValue keeps only the low 32 bits, so a large encoded INTEGER wraps around instead of
    // failing.
    this.version = ((BigInteger) der.getValue()).intValue();
  }

  /**
   * Decode this version from an input stream.
   * Optionally keeps the encoded object.
   *
   * @param in the ASN.1 structure
   * @param keepEncodedObject Keep the encoded value?
   * @throws IOException on ASN.1 parsing errors.
   * @throws CodingException on ASN.1 parsing errors.
   */
  void decode(InputStream in, boolean keepEncodedObject) throws CodingException, IOException
  {
    RecordingInputStream inByteStream = null;
    DerInputStream derStream;
    int offset = 0;

    if (keepEncodedObject) {
      // Reuses the caller's recording stream and its current position, so only the bytes of this
      // INTEGER are cut out afterwards.
      if (in instanceof RecordingInputStream) {
        inByteStream = (RecordingInputStream) in;
        derStream = inByteStream.getDerStream();
        offset = inByteStream.size();
      } else {
        // Wraps a plain stream so the bytes read can be recovered; the position starts at 0.
        inByteStream = new RecordingInputStream(in, 10);
        derStream = new DerInputStream(inByteStream);
      }
    } else {
      derStream = (in instanceof DerInputStream) ? (DerInputStream) in : new DerInputStream(in);
    }

    // Must be read through derStream so the recording wrapper sees exactly the INTEGER's bytes.
    this.version = derStream.readInteger().intValue();

    if (inByteStream != null) {
      // Keep the bytes read for the version as its encoding.
      this.encoded = inByteStream.getBytesFrom(offset);
    }
  }

  /**
   * This method returns the DER encoded ASN.1 structure representing the version.
   *
   * @return The encoded version.
   */
  public byte[] getEncoded()
  {
    return (encoded == null) ? DerCoder.encode(toASN1Object()) : encoded;
  }

  /**
   * Returns the version number.
   *
   * @return The version number.
   */
  public int getVersion()
  {
    return version;
  }

  /**
   * Return this object as an ASN.1 object.
   *
   * @return This object represented as an ASN.1 object.
   */
  public ASN1Object toASN1Object()
  {
    ASN1Object object = null;
    if (encoded != null) {
      // If the kept bytes cannot be decoded, falls back to a new INTEGER from the version number.
      object = Utils.selectEncoded(encoded, null);
    }

    if (object == null) {
      object = new INTEGER(version);
    }
    return object;
  }

  /**
   * Get a string representation of this object.
   *
   * @return a string representation of this object.
   */
  public String toString()
  {
    return String.valueOf(version);
  }
}
