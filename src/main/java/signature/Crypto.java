/*
 * Decrypts data in three ways: an XML EncryptedData document whose RSA-wrapped key unlocks Triple
 * DES content, a fixed-key AES-CBC form, and a dispatcher that allows only the private-key path.
 * The XML path parses the bytes with DTD loading and external entities turned off and takes the
 * key and data text by element position. Structural failures become XmlDocumentException, while
 * security exceptions pass through unchanged.
 */
package signature;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.KeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Crypto {

    /**
     * GetSec sets this to the UTF-8 bytes of the first 8 thumbprint characters.
     */
    private byte[] salt;

    /**
     * Goes to the XML private-key decryption when usePrivateKey is true and throws otherwise; a
     * null usePrivateKey throws NullPointerException when it is unboxed.
     */
    public static byte[] Decrypt(KeyStore.PrivateKeyEntry cert, byte[] encData, Boolean usePrivateKey) throws Exception {

        if (usePrivateKey) {
            return Decrypt(cert, encData);
        } else {
            throw new XmlDocumentException("Decryption method not supported! Use another ecryption method for MdSigJava implementation!");
        }
    }

    /**
     * Returns the first 32 bytes of the encoded public key, zero-filled when the encoding is
     * shorter; for example a 20-byte encoding gives those 20 bytes followed by 12 zeros. It also
     * sets salt as a side effect.
     */
    private byte[] GetSec(KeyStore.PrivateKeyEntry cert) throws Exception {
        X509Certificate x509 = (X509Certificate) cert.getCertificate();

        String iv = "";

        iv = CertFactory.getThumbPrint(x509);
        // The thumbprint is always 28 Base64 characters, so this keeps the first 8, which gives an
        // 8-byte salt.
        if (iv.length() > 8) {
            iv = iv.substring(0, 8);
        }

        this.salt = iv.getBytes("UTF-8");

        byte[] pk = x509.getPublicKey().getEncoded();

        byte[] retArr = new byte[32];
        int lenPk = pk.length;

        for (int i = 0; i < 32; i++) {
            if (i < lenPk) {
                retArr[i] = pk[i];
            } else {
                retArr[i] = 0;
            }
        }
        return retArr;
    }

    /**
     * Expects an EncryptedData element whose KeyInfo's first child contains a CipherValue holding
     * the Base64 RSA-encrypted key. The content is the Base64 text in the first child of the
     * second CipherData found below EncryptedData in document order.
     */
    public static byte[] Decrypt(KeyStore.PrivateKeyEntry cert, byte[] encData) throws Exception {

        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();

        // With namespaces off, tag names are matched literally; the features below stop the parser
        // from loading DTDs, resolving external entities, processing XInclude or expanding entity
        // references.
        dbFactory.setNamespaceAware(false);
        dbFactory.setValidating(false);
        dbFactory.setFeature("http://xml.org/sax/features/namespaces", false);
        dbFactory.setFeature("http://xml.org/sax/features/validation", false);
        dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", false);
        dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        // no external entities from the parsed document
        dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbFactory.setXIncludeAware(false);
        dbFactory.setExpandEntityReferences(false);

        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();

        InputStream is = new ByteArrayInputStream(encData);

        // Parse errors are thrown before the try block, so they propagate as they are and are not
        // turned into XmlDocumentException.
        Document doc = dBuilder.parse(is);

        String valKey;
        String valData;
        
        byte[] bKey;
        byte[] bData; 

        try {

            // Only the first EncryptedData is used; if there is none, item(0) is null and the
            // resulting NullPointerException is reported as XmlDocumentException below.
            NodeList nlEncryptedData = doc.getElementsByTagName("EncryptedData");
            Element elEncryptedData = (Element) nlEncryptedData.item(0);

            Node nodeEncKey = ((Element) elEncryptedData.getElementsByTagName("KeyInfo").item(0).getChildNodes().item(0)).getElementsByTagName("CipherValue").item(0);
            valKey = nodeEncKey.getTextContent();

            bKey = Base64.getDecoder().decode(valKey);

            // dešifriraj ključ za enkripcijo s privatnim ključem uporabnika
            try {
                // Plain "RSA" takes the provider's default mode and padding, which for the
                // standard JDK provider is ECB with PKCS#1 v1.5.
                Cipher rsa = Cipher.getInstance("RSA");
                rsa.init(Cipher.DECRYPT_MODE, cert.getPrivateKey());
                bKey = rsa.doFinal(bKey);
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }

            Node nodeEncData = elEncryptedData.getElementsByTagName("CipherData").item(1).getChildNodes().item(0);
            valData = nodeEncData.getTextContent();

            // dešifriraj vsebino s ključem za dešifriranje
            bData = Base64.getDecoder().decode(valData);

            try {
                // DESedeKeySpec uses the first 24 bytes of the unwrapped key and throws
                // InvalidKeyException if there are fewer.
                KeySpec keySpec = new DESedeKeySpec(bKey);
                SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("TripleDES");
                // With NoPadding the data length must be a multiple of 8, and any padding bytes
                // stay in the returned result; the IV is 8 bytes of zeros.
                Cipher des = Cipher.getInstance("TripleDES/CBC/NoPadding");

                SecretKey key = secretKeyFactory.generateSecret(keySpec);
                IvParameterSpec iv = new IvParameterSpec(new byte[8]);

                des.init(Cipher.DECRYPT_MODE, key, iv);
                bData = des.doFinal(bData);

                return bData;

            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }

        } catch (GeneralSecurityException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new XmlDocumentException("Error decrypting file. <EncryptedData> node is not well formated.");
        }
    }

    /**
     * Decrypts AES-CBC with PKCS5 padding, using a key and IV taken from the UTF-8 bytes of fixed
     * 16-character strings; a 16-byte key selects AES-128. Input whose length is not a multiple of
     * 16 throws IllegalBlockSizeException, and bad padding throws BadPaddingException.
     */
    public static byte[] Decrypt(byte[] encData) throws Exception {

        byte[] simKey = "REPLACE_WITH_KEY".getBytes("UTF-8");
        byte[] saltBytes = "REPLACE_WITH_IV_".getBytes("UTF-8");

        SecretKeySpec secretKeySpecification = new SecretKeySpec(simKey, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        AlgorithmParameterSpec IVspec = new IvParameterSpec(saltBytes);

        cipher.init(Cipher.DECRYPT_MODE, secretKeySpecification, IVspec);

        return cipher.doFinal(encData);
    }

}
