/*
 * The upload goes to /answer?1=Rejected, whose body 1=Rejected makes the program show Rejected as
 * the error.
 */
package application;

import org.junit.jupiter.api.Test;

class J9RejectedUploadTest extends JobTest {

    @Test
    void anErrorAnswerIsShown() throws Exception {
        start(request("invoice.xml").replace("/upload", "/answer?1=Rejected"));
        answer(UNSIGNED, "Yes");
        sign();
        fails("Rejected");
    }
}
