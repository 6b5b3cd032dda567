/*
 * Removing the Files element leaves nothing to sign, which ends with the no-files message.
 */
package application;

import org.junit.jupiter.api.Test;

class J5NoFilesTest extends JobTest {

    @Test
    void aRequestWithoutFilesEnds() throws Exception {
        start(request("invoice.xml").replaceAll("(?s)<Files>.*</Files>", ""));
        answer(UNSIGNED, "Yes");
        fails("Signnature request contains no files for signature!");
    }
}
