/*
 * With the transform disabled, the XML is shown raw, so its tags appear in the page text.
 */
package application;

import org.junit.jupiter.api.Test;

class J7RawXmlTest extends JobTest {

    @Test
    void withoutTransformTheRawXmlIsShown() throws Exception {
        start(request("invoice.xml").replace("<Enable>true", "<Enable>false"));
        answer(UNSIGNED, "Yes");
        page("<Customer>Ana Novak</Customer>");
        click(await(text("Cancel")));
        ended();
    }
}
