/*
 * With the signature type changed from ESlogXAdES to Detached, signing ends in the not-supported
 * message.
 */
package application;

import org.junit.jupiter.api.Test;

class J10DetachedTest extends JobTest {

    @Test
    void aDetachedSignatureIsNotSupported() throws Exception {
        start(request("racun.xml").replace("ESlogXAdES", "Detached"));
        answer(UNSIGNED, "Yes");
        sign();
        fails("Detached signature not supported yet!");
    }
}
