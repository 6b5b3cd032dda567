/*
 * Answering No to the unsigned-source question cancels the operation and ends the program.
 */
package application;

import org.junit.jupiter.api.Test;

class J2AnonymousRefusedTest extends JobTest {

    @Test
    void noToTheUnsignedQuestionEnds() throws Exception {
        start(request("invoice.xml"));
        answer(UNSIGNED, "No");
        fails("Operacion canceled!");
    }
}
