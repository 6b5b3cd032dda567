package application;

import org.junit.jupiter.api.Test;

class J14WrongHostRefusedTest extends JobTest {

    @Test
    void noToTheWrongCertificateStops() throws Exception {
        start(request("invoice.xml").replace("https://localhost:8443/invoice.xml", "https://127.0.0.1:8443/invoice.xml"));
        answer(UNSIGNED, "Yes");
        answer(J14WrongHostTest.WRONG_HOST, "No");
        fails("HTTPS hostname wrong:  should be <127.0.0.1>");
    }
}
