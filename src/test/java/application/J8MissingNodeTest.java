/*
 * Without NameStrNode the certificate can still be chosen, but filling it in ends with the
 * missing-node error.
 */
package application;

import org.junit.jupiter.api.Test;

class J8MissingNodeTest extends JobTest {

    @Test
    void aMissingNodeNameEnds() throws Exception {
        start(request("certchange.xml").replace("<NameStrNode>Name</NameStrNode>", ""));
        answer(UNSIGNED, "Yes");
        password("changeit");
        certificate("Test Signer");
        fails("CertificateChangeRequest: Node NameStrNode is not specified inside request!");
    }
}
