package application;

import org.junit.jupiter.api.Test;

class J10XadesTest extends JobTest {

    @Test
    void signsTheRacunElementWithXades() throws Exception {
        start(request("racun.xml"));
        answer(UNSIGNED, "Yes");
        page("R-2026-4");
        sign();
        fails("Signed by CN=Test Signer,O=Stand-in");
    }
}
