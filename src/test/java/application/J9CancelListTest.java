/*
 * Cancel in the certificate list cancels the signing, the page stays until its own Cancel, and
 * nothing is uploaded.
 */
package application;

import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import stubs.SignServer;

class J9CancelListTest extends JobTest {

    @Test
    void cancelInTheCertificateListSignsNothing() throws Exception {
        start(request("invoice.xml"));
        answer(UNSIGNED, "Yes");
        sign("changeit");
        // The list is recognised by its Other User entry, and Cancel is pressed in that window.
        answer("Other User", "Cancel");
        answer("Operacion canceled!", "OK");
        click(await(text("Cancel")));
        ended();
        // A POST line in the server log would mean an upload happened.
        assertFalse(SignServer.log.stream().anyMatch(line -> line.startsWith("POST")), "Uploaded");
    }
}
