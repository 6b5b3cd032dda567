/*
 * Encrypting with method M2 passes the password step but fails at decryption with the
 * unsupported-method message.
 */
package application;

import org.junit.jupiter.api.Test;

class J4MethodM2Test extends JobTest {

    @Test
    void methodM2IsNotSupported() throws Exception {
        start(envelope(request("invoice.xml"), cert("trusted.clientcerts", "signer"), "M2", true));
        password("changeit");
        fails("Decryption method not supported! Use another ecryption method for MdSigJava implementation!");
    }
}
