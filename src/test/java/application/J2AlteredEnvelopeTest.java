/*
 * Signs an envelope, then flips its Encrypted flag from false to true after signing, so the
 * envelope signature no longer matches and the run is canceled.
 */
package application;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class J2AlteredEnvelopeTest extends JobTest {

    @Test
    void anAlteredEnvelopeIsRefused() throws Exception {
        String signed = new String(envelope(request("invoice.xml"), null, null, true), StandardCharsets.UTF_8);
        start(signed.replace("<Encrypted>false", "<Encrypted>true").getBytes(StandardCharsets.UTF_8));
        answer("MDSIGN file signature is not valid!", "OK");
        fails("Operacion canceled!");
    }
}
