/*
 * A wrong password for the user's certificate store ends with the store-opening error before the
 * page is shown.
 */
package application;

import org.junit.jupiter.api.Test;

class J4WrongPasswordTest extends JobTest {

    @Test
    void aWrongStorePasswordEnds() throws Exception {
        start(envelope(request("invoice.xml"), cert("trusted.clientcerts", "signer"), null, true));
        password("wrong");
        fails("Error openning certificate store. Invalid password or store not exists. See Java console for details.");
    }
}
