/*
 * The encrypted, signed envelope opens with the store password changeit and shows the page without
 * the unsigned question.
 */
package application;

import org.junit.jupiter.api.Test;

class J4CertEnvelopeTest extends JobTest {

    @Test
    void decryptsWithTheUsersCertificate() throws Exception {
        start(envelope(request("invoice.xml"), cert("trusted.clientcerts", "signer"), null, true));
        password("changeit");
        page("Invoice 2026-17");
        click(await(text("Cancel")));
        ended();
    }
}
