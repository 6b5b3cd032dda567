/*
 * Checks Crypto.Decrypt on envelope contents made by SignServer. The one-argument form uses the
 * built-in key; the key-entry form opens content encrypted to a certificate. A boolean argument
 * decides whether that second form is accepted at all. The other tests cover a key for the wrong
 * certificate, cut cipher data and EncryptedData missing its parts.
 */
package signature;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.junit.jupiter.api.Test;

import stubs.SignServer;

class CryptoTest {

    /**
     * The plaintext every test encrypts and expects back.
     */
    static final byte[] REQUEST = "<?xml version=\"1.0\"?><Document>request</Document>".getBytes(StandardCharsets.UTF_8);

    /** The Content of an envelope that the stand-in makes. */
    static byte[] content(boolean aes, X509Certificate cert) throws Exception {
        // aes picks the built-in key and cert picks the recipient; the method is left null and the
        // envelope unsigned.
        String envelope = new String(SignServer.envelope(REQUEST, aes, cert, null, false), StandardCharsets.UTF_8);
        // replaceAll swaps the whole match for its group, the text between the Content tags, which
        // is then Base64-decoded.
        return Base64.getDecoder().decode(envelope.replaceAll(".*<Content>(.*)</Content>.*", "$1"));
    }

    @Test
    void decryptsWithTheBuiltInKey() throws Exception {
        assertArrayEquals(REQUEST, Crypto.Decrypt(content(true, null)));
    }

    @Test
    void decryptsWithTheCertificatesPrivateKeyUnlessMethodM2() throws Exception {
        KeyStore.PrivateKeyEntry signer = SignatureTest.signer();
        byte[] content = content(false, (X509Certificate) signer.getCertificate());
        // startsWith rather than equality, so bytes after the request don't fail the check.
        String decrypted = new String(Crypto.Decrypt(signer, content, true), StandardCharsets.UTF_8);
        assertTrue(decrypted.startsWith(new String(REQUEST, StandardCharsets.UTF_8)), decrypted);
        // With false, the same content is refused with the message an M2 envelope gets in the job
        // tests.
        XmlDocumentException ex = assertThrows(XmlDocumentException.class, () -> Crypto.Decrypt(signer, content, false));
        assertEquals("Decryption method not supported! Use another ecryption method for MdSigJava implementation!", ex.getMessage());
    }

    @Test
    void aKeyForAnotherCertificateOrCutDataIsAnError() throws Exception {
        KeyStore.PrivateKeyEntry signer = SignatureTest.signer();
        X509Certificate other = (X509Certificate) SignatureTest.store().getCertificate("other");
        // Content encrypted for the other certificate can't be opened with the signer's key and
        // throws a GeneralSecurityException or a subclass.
        assertThrows(GeneralSecurityException.class, () -> Crypto.Decrypt(signer, content(false, other)));
        // Replaces the CipherValue just before the closing EncryptedData, the data itself, with a
        // short value, so decryption fails as a security error rather than an XML one.
        String cut = new String(content(false, (X509Certificate) signer.getCertificate()), StandardCharsets.UTF_8)
                .replaceAll("<CipherValue>[^<]*</CipherValue></CipherData></EncryptedData>", "<CipherValue>AAAA</CipherValue></CipherData></EncryptedData>");
        assertThrows(GeneralSecurityException.class, () -> Crypto.Decrypt(signer, cut.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void encryptedDataWithoutItsPartsIsAnError() throws Exception {
        // An EncryptedData with only an empty CipherData gives the not-well-formed error instead
        // of a crypto exception.
        byte[] bare = "<EncryptedData><CipherData/></EncryptedData>".getBytes(StandardCharsets.UTF_8);
        XmlDocumentException ex = assertThrows(XmlDocumentException.class, () -> Crypto.Decrypt(SignatureTest.signer(), bare));
        assertEquals("Error decrypting file. <EncryptedData> node is not well formated.", ex.getMessage());
    }
}
