/*
 * An upload URL over plain http is refused: after the unsigned question a notice is confirmed with
 * OK and the operation is canceled.
 */
package application;

import org.junit.jupiter.api.Test;

class J5InsecureUrlTest extends JobTest {

    @Test
    void anHttpUrlIsRefused() throws Exception {
        start(request("invoice.xml").replace("https://localhost:8443/upload", "http://localhost:8443/upload"));
        answer(UNSIGNED, "Yes");
        answer("Podpis je mo\ufffden samo na straneh, ki so varovane z SSL protokolom!", "OK");
        fails("Operacion canceled!");
    }
}
