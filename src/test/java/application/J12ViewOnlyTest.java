/*
 * Removing the Signature element leaves the page viewable but with a hidden Sign button.
 */
package application;

import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

class J12ViewOnlyTest extends JobTest {

    @Test
    void withoutSignatureThereIsNoSignButton() throws Exception {
        // (?s) lets .* run across line breaks, removing the whole element.
        start(request("invoice.xml").replaceAll("(?s)<Signature>.*</Signature>", ""));
        answer(UNSIGNED, "Yes");
        page("Invoice 2026-17");
        // await finds nodes in showing windows whether or not the node itself is visible, so the
        // hidden button is still found.
        assertFalse(await(text("Sign")).isVisible());
        click(await(text("Cancel")));
        ended();
    }
}
