/*
 * Shows invoice.xml through its XSLT, checks the rendered text and the scene size, then cancels.
 */
package application;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javafx.scene.Node;

import org.junit.jupiter.api.Test;

class J1ViewTest extends JobTest {

    @Test
    void showsTheDocumentThroughItsXslt() throws Exception {
        start(request("invoice.xml"));
        answer(UNSIGNED, "Yes");
        page("Customer: Ana Novak, amount due: 120.50 EUR");
        Node sign = await(text("Sign"));
        // The size comes from the Sign button's scene, the window that also holds the page.
        assertEquals(800, sign.getScene().getWidth());
        assertEquals(600, sign.getScene().getHeight());
        click(await(text("Cancel")));
        ended();
    }
}
