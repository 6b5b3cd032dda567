/*
 * Checks how HttpsClient turns HTTP answers into HttpRequestException messages, using the shared
 * HTTPS server from JobTest plus an /empty context added here. Most answers give "HTTP Response:
 * <status>, Message: <body>", but the locked document's body alone becomes the message.
 */
package application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class HttpsClientTest extends JobTest {

    @BeforeAll
    static void noContent() {
        // Reads and drops any request body, then answers 204 with length -1, which HttpServer
        // sends as no body at all.
        server.createContext("/empty", exchange -> {
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
    }

    /**
     * Downloads with the other three arguments false, null and false, and returns the exception's
     * message; assertThrows fails the test if nothing is thrown.
     */
    static String error(String url) {
        return assertThrows(HttpRequestException.class, () -> new HttpsClient().DownloadFile(url, false, null, false)).getMessage();
    }

    @Test
    void aStatusOtherThan200IsAnError() {
        assertEquals("HTTP Response: 404, Message: Not found: /missing.xml", error("https://localhost:8443/missing.xml"));
    }

    @Test
    void aStatusWithNoBodyIsAnErrorOnDownloadAndUpload() {
        // A 2xx status other than 200 is still an error, with an empty message part, for both
        // download and upload.
        assertEquals("HTTP Response: 204, Message: ", error("https://localhost:8443/empty"));
        assertEquals("HTTP Response: 204, Message: ", assertThrows(HttpRequestException.class,
                () -> new HttpsClient().UploadFile("https://localhost:8443/empty", false, null, false, new byte[] { 1 })).getMessage());
    }

    @Test
    void anErrorBodyIsAnError() {
        // The trailing newline of the answer body is kept in the message.
        assertEquals("The document is locked by another user.\n", error("https://localhost:8443/locked.xml"));
    }
}
