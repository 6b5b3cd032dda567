/*
 * A wrong store password given after Sign ends with the store-opening error before any certificate
 * list.
 */
package application;

import org.junit.jupiter.api.Test;

class J9WrongPasswordTest extends JobTest {

    @Test
    void aWrongStorePasswordAtSignEnds() throws Exception {
        start(request("invoice.xml"));
        answer(UNSIGNED, "Yes");
        sign("wrong");
        fails("Error openning certificate store. Invalid password or store not exists. See Java console for details.");
    }
}
