/*
 * Same host swap as the refused case, but Yes lets the download go on to the page, and Cancel ends
 * the program.
 */
package application;

import org.junit.jupiter.api.Test;

class J14WrongHostTest extends JobTest {

    /**
     * The question awaited in both wrong-host tests; it must equal the label text exactly.
     */
    static final String WRONG_HOST = "Vsebino za podpis boste prevzeli/poslali na stran, za katero se uporablja napacen certifikat.";

    @Test
    void yesToTheWrongCertificateGoesOn() throws Exception {
        start(request("invoice.xml").replace("https://localhost:8443/invoice.xml", "https://127.0.0.1:8443/invoice.xml"));
        answer(UNSIGNED, "Yes");
        answer(WRONG_HOST, "Yes");
        page("Invoice 2026-17");
        click(await(text("Cancel")));
        ended();
    }
}
