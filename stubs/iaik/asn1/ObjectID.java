/* Stand-in for the outside package iaik.asn1: the ASN.1 OBJECT IDENTIFIER with the names used. */
package iaik.asn1;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.HashMap;

/**
 * ASN.1 OBJECT IDENTIFIER; equal by its dotted string.
 */
public class ObjectID extends ASN1Object {

  private static final HashMap NAMES = new HashMap();

  /**
   * Only these few ids are registered with names in this stub, so any other id gets no name and
   * getName returns its dotted string. The IAIK class predefines and names many more object ids.
   */
  public static final ObjectID cms_data = new ObjectID("1.2.840.113549.1.7.1", "Data");
  public static final ObjectID cms_signedData = new ObjectID("1.2.840.113549.1.7.2", "SignedData");
  public static final ObjectID cms_digestedData = new ObjectID("1.2.840.113549.1.7.5", "DigestedData");
  public static final ObjectID cms_authEnvelopedData = new ObjectID("1.2.840.113549.1.9.16.1.23", "AuthEnvelopedData");

  public static final ObjectID contentType = new ObjectID("1.2.840.113549.1.9.3", "ContentType");
  public static final ObjectID messageDigest = new ObjectID("1.2.840.113549.1.9.4", "MessageDigest");
  public static final ObjectID signingTime = new ObjectID("1.2.840.113549.1.9.5", "SigningTime");
  public static final ObjectID countersignature = new ObjectID("1.2.840.113549.1.9.6", "CounterSignature");
  public static final ObjectID smimeCapabilities = new ObjectID("1.2.840.113549.1.9.15", "SMIMECapabilities");
  public static final ObjectID receiptRequest = new ObjectID("1.2.840.113549.1.9.16.2.1", "ReceiptRequest");
  public static final ObjectID securityLabel = new ObjectID("1.2.840.113549.1.9.16.2.2", "SecurityLabel");
  public static final ObjectID mlExpandHistory = new ObjectID("1.2.840.113549.1.9.16.2.3", "MLExpansionHistory");
  public static final ObjectID contentHint = new ObjectID("1.2.840.113549.1.9.16.2.4", "ContentHints");
  public static final ObjectID msgSigDigest = new ObjectID("1.2.840.113549.1.9.16.2.5", "MsgSigDigest");
  public static final ObjectID contentIdentifier = new ObjectID("1.2.840.113549.1.9.16.2.7", "ContentIdentifier");
  public static final ObjectID equivalentLabels = new ObjectID("1.2.840.113549.1.9.16.2.9", "EquivalentLabels");
  public static final ObjectID contentReference = new ObjectID("1.2.840.113549.1.9.16.2.10", "ContentReference");
  public static final ObjectID encrypKeyPref = new ObjectID("1.2.840.113549.1.9.16.2.11", "EncryptionKeyPreference");
  public static final ObjectID signingCertificate = new ObjectID("1.2.840.113549.1.9.16.2.12", "SigningCertificate");
  public static final ObjectID timeStampToken = new ObjectID("1.2.840.113549.1.9.16.2.14", "TimeStampToken");

  private String id;
  private String name;

  ObjectID() {
    asnType = ASN.ObjectID;
  }

  /** Creates an ObjectID from its dotted string; a known id gets its name. */
  public ObjectID(String id) {
    this();
    this.id = id;
    this.name = (String) NAMES.get(id);
  }

  /** Creates an ObjectID with a name, which is registered for the id. */
  public ObjectID(String id, String name) {
    this();
    this.id = id;
    this.name = name;
    if (name != null) {
      NAMES.putIfAbsent(id, name);
    }
  }

  /** Returns the dotted string. */
  public String getID() {
    return id;
  }

  /** Returns the name, or the dotted string if there is none. */
  public String getName() {
    return (name == null) ? id : name;
  }

  /** Returns the short name (the name). */
  public String getShortName() {
    // In this stub the short name is simply the full name, unlike the IAIK class, which keeps
    // separate short names for many ids.
    return getName();
  }

  /** Returns the dotted string. */
  public Object getValue() {
    return id;
  }

  public void setValue(Object value) {
    id = (String) value;
    name = (String) NAMES.get(id);
  }

  public boolean equals(Object o) {
    return (o instanceof ObjectID) && id.equals(((ObjectID) o).id);
  }

  public int hashCode() {
    return id.hashCode();
  }

  public String toString() {
    return getName();
  }

  byte[] encodeContent() throws CodingException {
    String[] p = id.split("\\.");
    if (p.length < 2) {
      throw new CodingException("Invalid object id " + id);
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int i = 1; i < p.length; i++) {
      BigInteger v = new BigInteger(p[i]);
      if (i == 1) {
        v = v.add(BigInteger.valueOf(40L * Integer.parseInt(p[0])));
      }
      int n = (v.bitLength() + 6) / 7;
      for (int k = Math.max(n, 1) - 1; k >= 0; k--) {
        out.write(v.shiftRight(7 * k).intValue() & 0x7f | (k > 0 ? 0x80 : 0));
      }
    }
    return out.toByteArray();
  }

  void decodeContent(byte[] content) throws CodingException {
    StringBuilder sb = new StringBuilder();
    BigInteger v = BigInteger.ZERO;
    boolean first = true;
    for (int i = 0; i < content.length; i++) {
      v = v.shiftLeft(7).or(BigInteger.valueOf(content[i] & 0x7f));
      if ((content[i] & 0x80) == 0) {
        if (first) {
          int f = v.compareTo(BigInteger.valueOf(80)) >= 0 ? 2 : v.intValue() / 40;
          sb.append(f).append('.').append(v.subtract(BigInteger.valueOf(40L * f)));
          first = false;
        } else {
          sb.append('.').append(v);
        }
        v = BigInteger.ZERO;
      } else if (i == content.length - 1) {
        throw new CodingException("Truncated object id");
      }
    }
    if (first) {
      throw new CodingException("Empty object id");
    }
    setValue(sb.toString());
  }
}
