/*
 * certchange.xml asks for the chosen certificate's data to be written into the document; after the
 * password and choosing Test Signer, the page must hold its serial, issuer, name, subject, expiry
 * date and encoded certificate.
 */
package application;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class J8CertChangeTest extends JobTest {

    @Test
    void fillsInTheChosenCertificate() throws Exception {
        X509Certificate cert = cert("trusted.clientcerts", "signer");
        start(request("certchange.xml"));
        answer(UNSIGNED, "Yes");
        password("changeit");
        certificate("Test Signer");
        // page waits until the serial appears in upper-case hex; the other values are then checked
        // on that same text.
        String page = page("<Serial>" + cert.getSerialNumber().toString(16).toUpperCase() + "</Serial>");
        // ValidTo is matched only on its date part, formatted in the default time zone, and
        // PublicKey on the Base64 of the whole encoded certificate.
        for (String filled : new String[] { "<Issuer>CN=Test Signer, O=Stand-in</Issuer>", "<Name>Test Signer</Name>",
                "<Subject>CN=Test Signer, O=Stand-in</Subject>", "<ValidTo>" + new SimpleDateFormat("yyyy-MM-dd").format(cert.getNotAfter()),
                "<PublicKey>" + Base64.getEncoder().encodeToString(cert.getEncoded()) })
            assertTrue(page.contains(filled), filled);
        click(await(text("Cancel")));
        ended();
    }
}
