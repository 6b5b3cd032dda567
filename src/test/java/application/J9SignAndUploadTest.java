/*
 * OK with no certificate selected asks for one; after choosing Test Signer the signer message
 * appears and the log shows a POST without cookie or client certificate.
 */
package application;

import org.junit.jupiter.api.Test;

class J9SignAndUploadTest extends JobTest {

    @Test
    void signsAndUploadsTheDocument() throws Exception {
        start(request("invoice.xml"));
        answer(UNSIGNED, "Yes");
        page("Invoice 2026-17");
        sign("changeit");
        certificate(null);
        answer("Please, select certificate!", "OK");
        certificate("Test Signer");
        fails("Signed by CN=Test Signer,O=Stand-in");
        logged("POST /upload cookie=null client=-");
    }
}
