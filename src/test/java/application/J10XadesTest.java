/*
 * Signs racun.xml with XAdES through to the upload, then checks what was uploaded.
 */
package application;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;

import org.junit.jupiter.api.Test;

class J10XadesTest extends JobTest {

    @Test
    void signsTheRacunElementWithXades() throws Exception {
        start(request("racun.xml"));
        answer(UNSIGNED, "Yes");
        page("R-2026-4");
        sign();
        fails("Signed by CN=Test Signer,O=Stand-in");
        // Paths compare by name, so the greatest name in the uploads folder is taken as this
        // upload; it must still hold the Racun element with Id data.
        Path upload = Files.list(Paths.get("stubs/www/uploads")).max(Comparator.naturalOrder()).get();
        assertTrue(Files.readString(upload).contains("<Racun Id=\"data\">"), upload.toString());
    }
}
