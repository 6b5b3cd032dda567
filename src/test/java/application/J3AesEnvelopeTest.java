/*
 * Builds the envelope with the aes flag true and no certificate, so the program must decrypt with
 * its built-in key before showing the page.
 */
package application;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import stubs.SignServer;

class J3AesEnvelopeTest extends JobTest {

    @Test
    void decryptsWithTheBuiltInKey() throws Exception {
        start(SignServer.envelope(request("invoice.xml").getBytes(StandardCharsets.UTF_8), true, null, null, false));
        answer(UNSIGNED, "Yes");
        page("Invoice 2026-17");
        click(await(text("Cancel")));
        ended();
    }
}
