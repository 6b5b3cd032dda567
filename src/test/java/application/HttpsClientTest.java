package application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class HttpsClientTest extends JobTest {

    static String error(String url) {
        return assertThrows(HttpRequestException.class, () -> new HttpsClient().Post(url, false, null, false)).getMessage();
    }

    @Test
    void aStatusOtherThan200IsAnError() {
        assertEquals("HTTP Response: 404, Message: Not found: /missing.xml", error("https://localhost:8443/missing.xml"));
    }

    @Test
    void anErrorBodyIsAnError() {
        assertEquals("The document is locked by another user.\n", error("https://localhost:8443/locked.xml"));
    }
}
