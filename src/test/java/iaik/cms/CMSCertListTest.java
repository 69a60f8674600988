/*
 * Builds a certificates-only CMSCertList with two certificates and one CRL, then checks three
 * round trips: DER bytes written by writeTo and parsed back, Java object serialization, and an
 * encoding made after the certificate list is cleared.
 */
package iaik.cms;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.security.cert.Certificate;

import org.junit.jupiter.api.Test;

/**
 * A certificates-only message written, read back and serialized.
 */
class CMSCertListTest {

  @Test
  void writeReadAndSerialize() throws Exception {
    // The read-back checks compare arrays element by element, so the user-then-CA order given here
    // must come back unchanged.
    X509Certificate[] certs = { TestPki.USER_CERT, TestPki.CA_CERT };
    X509CRL[] crls = { TestPki.crl(BigInteger.TEN) };
    CMSCertList certList = new CMSCertList();
    certList.setCertificateList(certs);
    certList.setCRLList(crls);

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    certList.writeTo(out);
    // writeTo and toByteArray must produce identical bytes, so the parse below can use either
    // form.
    assertArrayEquals(certList.toByteArray(), out.toByteArray());
    CMSCertList read = new CMSCertList(new ByteArrayInputStream(out.toByteArray()));
    assertArrayEquals(certs, read.getCertificateList());
    assertArrayEquals(crls, read.getCRLList());

    ByteArrayOutputStream serialized = new ByteArrayOutputStream();
    ObjectOutputStream objectOut = new ObjectOutputStream(serialized);
    objectOut.writeObject(certList);
    objectOut.close();
    read = (CMSCertList) new ObjectInputStream(new ByteArrayInputStream(serialized.toByteArray())).readObject();
    // The deserialized copy must return the same two certificates through getX509Certificates.
    assertArrayEquals(certs, read.getX509Certificates());
    assertArrayEquals(crls, read.getCRLList());

    // without certificates
    certList.setCertificateList((Certificate[]) null);
    // Clearing the certificates yields an encoding whose parse reports an empty array, not null,
    // while the CRL still comes back.
    read = new CMSCertList(new ByteArrayInputStream(certList.toByteArray()));
    assertEquals(0, read.getCertificateList().length);
    assertArrayEquals(crls, read.getCRLList());
  }
}
