/*
 * Signs documents with the signer key from stubs/keys and checks them with SignServer.check, which
 * answers 0 with the signer for a valid signature and 1 for an invalid one. Covers enveloped
 * signing, XAdES signing of the Racun node, and the error when that node is missing. A signed
 * document is changed afterwards to show the check really depends on its content.
 */
package signature;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.List;

import org.junit.jupiter.api.Test;

import stubs.SignServer;

class SignatureTest {

    /**
     * The check result expected for a valid signature by the signer key.
     */
    static final String SIGNED = "0=Signed by CN=Test Signer,O=Stand-in";

    /** The user's key store of stubs/keys. */
    static KeyStore store() throws Exception {
        // The store and the signer entry both use the password changeit.
        return SignServer.load(SignServer.KEYS.resolve("trusted.clientcerts"), "changeit");
    }

    static KeyStore.PrivateKeyEntry signer() throws Exception {
        return (KeyStore.PrivateKeyEntry) store().getEntry("signer", new KeyStore.PasswordProtection("changeit".toCharArray()));
    }

    static byte[] document(String name) throws Exception {
        return Files.readAllBytes(Paths.get("stubs/www", name));
    }

    /**
     * List.of gives an immutable one-element list naming the node to sign, with ReferenceDesc
     * data.
     */
    static List<SigReference> racun(String nodeName) {
        SigReference ref = new SigReference();
        ref.NodeName = nodeName;
        ref.ReferenceDesc = "data";
        return List.of(ref);
    }

    @Test
    void envelopedSignatureVerifiesAndBreaksWhenTheDocumentChanges() throws Exception {
        byte[] signed = new Signature().SignEnveloped(signer(), document("invoice.xml"));
        assertEquals(SIGNED, SignServer.check(signed));
        // Changing the amount 120.50 to 12.50 after signing must turn the result to invalid.
        String changed = new String(signed, StandardCharsets.UTF_8).replace("120.50", "12.50");
        assertEquals("1=The signature is not valid", SignServer.check(changed.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void xadesSignatureVerifiesAndBreaksWhenRacunChanges() throws Exception {
        byte[] signed = new Signature().SignXADES(signer(), document("racun.xml"), racun("Racun"), null);
        assertEquals(SIGNED, SignServer.check(signed));
        // Changing 99.00 to 9.00 inside the signed Racun must break the XAdES signature the same
        // way.
        String changed = new String(signed, StandardCharsets.UTF_8).replace("99.00", "9.00");
        assertEquals("1=The signature is not valid", SignServer.check(changed.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void xadesNeedsTheReferencedNode() throws Exception {
        // invoice.xml has no Racun node, so XAdES signing throws XmlDocumentException instead of
        // signing something else.
        XmlDocumentException ex = assertThrows(XmlDocumentException.class,
                () -> new Signature().SignXADES(signer(), document("invoice.xml"), racun("Racun"), null));
        assertEquals("Ne najdem ustreznega vozli\ufffd\ufffda <Racun>!", ex.getMessage());
    }
}
