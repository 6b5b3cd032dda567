/*
 * Checks that FindCert finds a key store alias from a hex serial and an issuer name, and gives
 * null when either doesn't match.
 */
package signature;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.security.KeyStore;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.Test;

class CertFactoryTest {

    @Test
    void findsTheCertificateBySerialAndIssuer() throws Exception {
        KeyStore store = SignatureTest.store();
        X509Certificate cert = (X509Certificate) store.getCertificate("signer");
        CertFactory factory = new CertFactory();
        factory.osType = Common.OsType.Unix;
        String serial = cert.getSerialNumber().toString(16);
        // An upper-case serial and an issuer in capitals still find the signer's alias, so both
        // compare without regard to case.
        assertEquals("signer", factory.FindCert(store, serial.toUpperCase(), "CN=TEST SIGNER, O=STAND-IN"));
        assertNull(factory.FindCert(store, serial, "CN=Other User, O=Stand-in"));
        // Appending 0 multiplies the serial by 16, so a different serial gives null.
        assertNull(factory.FindCert(store, serial + "0", "CN=Test Signer, O=Stand-in"));
    }
}
