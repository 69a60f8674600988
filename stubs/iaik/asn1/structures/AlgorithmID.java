/* Stand-in for the outside package iaik.asn1.structures: AlgorithmIdentifier with the algorithms used. */
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.NULL;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.io.IOException;
import java.io.InputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.HashMap;

/**
 * AlgorithmIdentifier ::= SEQUENCE { algorithm OBJECT IDENTIFIER, parameters ANY OPTIONAL }.
 * Equal by the object identifier. The implementation name is the JDK / BouncyCastle name.
 */
public class AlgorithmID implements ASN1Type, Cloneable {

  /**
   * Only these constants exist in this stub, while the IAIK class defines many more algorithms. A
   * parsed AlgorithmID whose object id was never given an implementation name through the named
   * constructors carries none, so getRawImplementationName throws NoSuchAlgorithmException for it.
   */
  public static final AlgorithmID md5 = new AlgorithmID("1.2.840.113549.2.5", "MD5", "MD5");
  public static final AlgorithmID sha1 = new AlgorithmID("1.3.14.3.2.26", "SHA", "SHA-1");
  public static final AlgorithmID sha224 = new AlgorithmID("2.16.840.1.101.3.4.2.4", "SHA224", "SHA-224");
  public static final AlgorithmID sha256 = new AlgorithmID("2.16.840.1.101.3.4.2.1", "SHA256", "SHA-256");
  public static final AlgorithmID sha384 = new AlgorithmID("2.16.840.1.101.3.4.2.2", "SHA384", "SHA-384");
  public static final AlgorithmID sha512 = new AlgorithmID("2.16.840.1.101.3.4.2.3", "SHA512", "SHA-512");

  public static final AlgorithmID rsaEncryption = new AlgorithmID("1.2.840.113549.1.1.1", "rsaEncryption", "RSA");
  public static final AlgorithmID sha256WithRSAEncryption = new AlgorithmID("1.2.840.113549.1.1.11", "sha256WithRSAEncryption", "SHA256withRSA");

  public static final AlgorithmID aes128_CBC = new AlgorithmID("2.16.840.1.101.3.4.1.2", "AES128-CBC", "AES");
  public static final AlgorithmID aes256_CBC = new AlgorithmID("2.16.840.1.101.3.4.1.42", "AES256-CBC", "AES");
  public static final AlgorithmID aes128_GCM = new AlgorithmID("2.16.840.1.101.3.4.1.6", "AES128-GCM", "AES");
  public static final AlgorithmID aes192_GCM = new AlgorithmID("2.16.840.1.101.3.4.1.26", "AES192-GCM", "AES");
  public static final AlgorithmID aes256_GCM = new AlgorithmID("2.16.840.1.101.3.4.1.46", "AES256-GCM", "AES");
  public static final AlgorithmID aes128_CCM = new AlgorithmID("2.16.840.1.101.3.4.1.7", "AES128-CCM", "AES");
  public static final AlgorithmID aes192_CCM = new AlgorithmID("2.16.840.1.101.3.4.1.27", "AES192-CCM", "AES");
  public static final AlgorithmID aes256_CCM = new AlgorithmID("2.16.840.1.101.3.4.1.47", "AES256-CCM", "AES");
  public static final AlgorithmID chacha20Poly1305 = new AlgorithmID("1.2.840.113549.1.9.16.3.18", "ChaCha20Poly1305", "ChaCha20-Poly1305");

  public static final AlgorithmID pbkdf2 = new AlgorithmID("1.2.840.113549.1.5.12", "PBKDF2", "PBKDF2WithHmacSHA1");
  public static final AlgorithmID pwri_kek = new AlgorithmID("1.2.840.113549.1.9.16.3.9", "PWRI-KEK", "PWRI-KEK");
  public static final AlgorithmID hMAC_SHA256 = new AlgorithmID("1.2.840.113549.2.9", "HMAC-SHA256", "HmacSHA256");

  /** Implementation names of the ids created with one, for parsed AlgorithmIDs. */
  private static HashMap IMPLEMENTATION_NAMES;

  private ObjectID algorithm;
  private ASN1Object parameter;
  private String implementationName;
  private boolean absentParametersAsNull = true;

  public AlgorithmID() {
  }

  /** Decodes an AlgorithmIdentifier. */
  public AlgorithmID(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  /** Reads an AlgorithmIdentifier from the stream. */
  public AlgorithmID(InputStream is) throws IOException {
    DerInputStream in = (is instanceof DerInputStream) ? (DerInputStream) is : new DerInputStream(is);
    DerInputStream seq = in.readSequence();
    algorithm = seq.readObjectID();
    if (seq.nextTag() != -1) {
      try {
        parameter = DerCoder.decode(seq);
      } catch (CodingException e) {
        throw new IOException("Error decoding algorithm parameter: " + e.getMessage());
      }
    } else {
      absentParametersAsNull = false;
    }
    seq.readEOC();
  }

  public AlgorithmID(ObjectID algorithm) {
    this.algorithm = algorithm;
  }

  public AlgorithmID(ObjectID algorithm, ASN1Object parameter) {
    this.algorithm = algorithm;
    this.parameter = parameter;
  }

  public AlgorithmID(String id, String name) {
    this(id, name, null);
  }

  /** Creates an AlgorithmID with object id, name and implementation name. */
  public AlgorithmID(String id, String name, String implementationName) {
    this(id, name, implementationName, true);
  }

  /** Creates an AlgorithmID; absentParametersAsNull: absent parameters are encoded as NULL. */
  public AlgorithmID(String id, String name, String implementationName, boolean absentParametersAsNull) {
    this.algorithm = new ObjectID(id, name);
    this.implementationName = implementationName;
    this.absentParametersAsNull = absentParametersAsNull;
    if (IMPLEMENTATION_NAMES == null) {
      IMPLEMENTATION_NAMES = new HashMap();
    }
    if (implementationName != null) {
      IMPLEMENTATION_NAMES.putIfAbsent(algorithm, implementationName);
    }
  }

  /** Returns the algorithm object id. */
  public ObjectID getAlgorithm() {
    return algorithm;
  }

  /** Returns the name of the algorithm. */
  public String getName() {
    return algorithm.getName();
  }

  /** Returns the parameters, or null. */
  public ASN1Object getParameter() {
    return parameter;
  }

  /** Sets the parameters. */
  public void setParameter(ASN1Object parameter) {
    this.parameter = parameter;
  }

  /** Whether absent parameters are encoded as NULL. */
  public void encodeAbsentParametersAsNull(boolean asNull) {
    absentParametersAsNull = asNull;
  }

  /** Returns the implementation name as given. */
  public String getRawImplementationName() throws NoSuchAlgorithmException {
    String name = (implementationName != null) ? implementationName
        : (String) IMPLEMENTATION_NAMES.get(algorithm);
    if (name == null) {
      throw new NoSuchAlgorithmException("No implementation name for " + algorithm.getName());
    }
    return name;
  }

  /** Returns the implementation name (the JDK / BouncyCastle name). */
  public String getImplementationName() throws NoSuchAlgorithmException {
    // Unlike the IAIK class, this stub has no factory methods such as getMessageDigestInstance, so
    // only this name is available for looking up an engine.
    return getRawImplementationName();
  }

  /** Sets the parameters from a parameter specification. */
  public void setAlgorithmParameterSpec(AlgorithmParameterSpec spec, String provider)
      throws InvalidAlgorithmParameterException {
    try {
      String name = getRawImplementationName();
      AlgorithmParameters params = (provider == null) ? AlgorithmParameters.getInstance(name)
          : AlgorithmParameters.getInstance(name, provider);
      params.init(spec);
      setAlgorithmParameters(params);
    } catch (Exception e) {
      throw new InvalidAlgorithmParameterException(e.toString());
    }
  }

  /** Sets the parameters from AlgorithmParameters. */
  public void setAlgorithmParameters(AlgorithmParameters params) {
    try {
      parameter = DerCoder.decode(params.getEncoded());
    } catch (Exception e) {
      throw new IllegalArgumentException("Invalid parameters: " + e);
    }
  }

  public void decode(ASN1Object obj) throws CodingException {
    algorithm = (ObjectID) obj.getComponentAt(0);
    parameter = (obj.countComponents() > 1) ? obj.getComponentAt(1) : null;
    absentParametersAsNull = parameter != null;
  }

  public ASN1Object toASN1Object() {
    return toASN1Object(true);
  }

  /** Returns the AlgorithmIdentifier. */
  public ASN1Object toASN1Object(boolean der) {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(algorithm);
    if (parameter != null) {
      seq.addComponent(parameter);
    } else if (absentParametersAsNull) {
      seq.addComponent(new NULL());
    }
    return seq;
  }

  /** Equal by the object identifier. */
  public boolean equals(Object o) {
    return (o instanceof AlgorithmID) && algorithm.equals(((AlgorithmID) o).algorithm);
  }

  public int hashCode() {
    return algorithm.hashCode();
  }

  public Object clone() {
    try {
      return super.clone();
    } catch (CloneNotSupportedException e) {
      throw new InternalError(e.toString());
    }
  }

  public String toString() {
    return algorithm.getName();
  }
}
