/*
 * An envelope encrypted for the signer's certificate asks for the store password; Cancel there
 * ends the operation.
 */
package application;

import org.junit.jupiter.api.Test;

class J4CancelPasswordTest extends JobTest {

    @Test
    void cancelInThePasswordDialogEnds() throws Exception {
        start(envelope(request("invoice.xml"), cert("trusted.clientcerts", "signer"), null, true));
        answer("Enter your password to access certificate store.", "Cancel");
        fails("Operacion canceled!");
    }
}
