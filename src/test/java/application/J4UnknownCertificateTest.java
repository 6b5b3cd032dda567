/*
 * Encrypts for the server certificate, which the user's store doesn't hold, so the certificate
 * lookup fails.
 */
package application;

import java.security.cert.X509Certificate;

import org.junit.jupiter.api.Test;

class J4UnknownCertificateTest extends JobTest {

    @Test
    void aCertificateNotInTheStoreEnds() throws Exception {
        X509Certificate other = cert("server.jks", "server");
        start(envelope(request("invoice.xml"), other, null, true));
        password("changeit");
        // toString(16) gives lower-case hex, so the error must print the serial in that form,
        // followed by the issuer.
        fails("Error finding certificate with serial number " + other.getSerialNumber().toString(16) + " issued by CN=localhost.");
    }
}
