/*
 * An answer body 2=Other, whose code isn't handled, is reported as unsupported, quoting the whole
 * body.
 */
package application;

import org.junit.jupiter.api.Test;

class J9UnknownAnswerTest extends JobTest {

    @Test
    void anUnknownAnswerIsAnError() throws Exception {
        start(request("invoice.xml").replace("/upload", "/answer?2=Other"));
        answer(UNSIGNED, "Yes");
        sign();
        fails("Returned error string not suppoerted: 2=Other");
    }
}
