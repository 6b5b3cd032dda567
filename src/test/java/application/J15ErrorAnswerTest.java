/*
 * The locked document's error body is shown unchanged as the error, and OK ends the program.
 */
package application;

import org.junit.jupiter.api.Test;

class J15ErrorAnswerTest extends JobTest {

    @Test
    void anErrorBodyIsShownAsTheError() throws Exception {
        start(request("invoice.xml").replace("/invoice.xml", "/locked.xml"));
        answer(UNSIGNED, "Yes");
        fails("The document is locked by another user.\n");
    }
}
