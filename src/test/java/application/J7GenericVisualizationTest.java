/*
 * A UseGenericVisualizationFromURL entry inside Transform makes the program show the page from
 * that URL, and Cancel ends the run.
 */
package application;

import org.junit.jupiter.api.Test;

class J7GenericVisualizationTest extends JobTest {

    @Test
    void showsTheGenericVisualizationPage() throws Exception {
        start(request("invoice.xml").replace("</Transform>",
                "<UseGenericVisualizationFromURL>https://localhost:8443/generic.html</UseGenericVisualizationFromURL></Transform>"));
        answer(UNSIGNED, "Yes");
        page("Please check the document before you sign it.");
        click(await(text("Cancel")));
        ended();
    }
}
