/*
 * $0$0 writes the whole Files element twice, and the program refuses a request with two.
 */
package application;

import org.junit.jupiter.api.Test;

class J5TwoFilesTest extends JobTest {

    @Test
    void twoFilesAreNotSupported() throws Exception {
        start(request("invoice.xml").replaceAll("(?s)<Files>.*</Files>", "$0$0"));
        answer(UNSIGNED, "Yes");
        fails("Trenutno mno\ufffdi\ufffdni podpis ni podprt!");
    }
}
