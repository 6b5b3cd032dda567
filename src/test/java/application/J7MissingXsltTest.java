/*
 * missing-xslt.xml points at an XSLT that answers 404; the program reports the download error with
 * the HTTP message, then shows the XML raw, tags included.
 */
package application;

import org.junit.jupiter.api.Test;

class J7MissingXsltTest extends JobTest {

    @Test
    void anXsltThatCantBeDownloadedShowsTheRawXml() throws Exception {
        start(request("invoice.xml").replace("/invoice.xml", "/missing-xslt.xml"));
        answer(UNSIGNED, "Yes");
        answer("Error downloading transformation schema from URL: https://localhost:8443/missing.xsl. Error message: "
                + "HTTP Response: 404, Message: Not found: /missing.xsl", "OK");
        page("<Number>2026-18</Number>");
        click(await(text("Cancel")));
        ended();
    }
}
