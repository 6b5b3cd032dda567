/*
 * Switches the certificate choice from FromList to UseCertInEnvelope, so after the store password
 * and Sign the signer message follows without a certificate list.
 */
package application;

import org.junit.jupiter.api.Test;

class J11UseCertInEnvelopeTest extends JobTest {

    @Test
    void signsWithTheEnvelopesCertificate() throws Exception {
        String request = request("invoice.xml").replace("FromList", "UseCertInEnvelope");
        start(envelope(request, cert("trusted.clientcerts", "signer"), null, true));
        password("changeit");
        page("Invoice 2026-17");
        click(await(text("Sign")));
        fails("Signed by CN=Test Signer,O=Stand-in");
    }
}
