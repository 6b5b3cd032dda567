/*
 * Adds a session cookie and turns on UseCertInEnvelope4Access, then checks in the server log that
 * the download sent cookie session=42 and the envelope's certificate as client certificate.
 */
package application;

import org.junit.jupiter.api.Test;

class J6CookieAndClientCertTest extends JobTest {

    @Test
    void downloadsWithTheCookieAndTheEnvelopesCertificate() throws Exception {
        String request = request("invoice.xml").replace("<Transform>", "<Cookie><Name>session</Name><Value>42</Value></Cookie><Transform>")
                .replaceFirst("<UseCertInEnvelope4Access>false", "<UseCertInEnvelope4Access>true");
        start(envelope(request, cert("trusted.clientcerts", "signer"), null, true));
        password("changeit");
        page("Invoice 2026-17");
        logged("GET /invoice.xml cookie=session=42 client=CN=Test Signer,O=Stand-in");
        click(await(text("Cancel")));
        ended();
    }
}
