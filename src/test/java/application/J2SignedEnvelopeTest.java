/*
 * A validly signed envelope goes straight to the page, with no unsigned-source question.
 */
package application;

import org.junit.jupiter.api.Test;

class J2SignedEnvelopeTest extends JobTest {

    @Test
    void aValidSignatureAsksNothing() throws Exception {
        start(envelope(request("invoice.xml"), null, null, true));
        page("Invoice 2026-17");
        click(await(text("Cancel")));
        ended();
    }
}
