/*
 * STAND-IN for the signing web server, which can't be had here: not the real server, a small working
 * replacement for trying and testing the program. It
 *  - serves a folder over HTTPS on localhost (404 for a missing file), asks for a client certificate
 *    without requiring one, and logs each request's method, path, Cookie header and client certificate;
 *  - stores a POSTed upload under FOLDER/uploads, checks its XML signature with the certificate it carries
 *    and answers "0=<signer>" or "1=<reason>";
 *  - makes .mdsign envelopes from a request XML: plain, AES-encrypted (as Crypto.Decrypt(byte[]) decrypts)
 *    or encrypted for a user's certificate (as Crypto.Decrypt(cert, data) decrypts), optionally signed.
 *
 *   java stubs/src/stubs/SignServer.java serve [FOLDER]
 *   java stubs/src/stubs/SignServer.java envelope REQUEST.xml OUT.mdsign [aes | cert STORE ALIAS PASSWORD [METHOD]] [signed]
 *
 * Settings: -Dstub.port (default 8443), -Dstub.keys (default stubs/keys, made by stubs/keys.sh).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SignServer {

    public static final String ENVELOPE_NS = "http://www.mojdenar.si/xsd/signature/2013/10/Envelope.xsd";
    public static final int PORT = Integer.getInteger("stub.port", 8443);
    public static final Path KEYS = Paths.get(System.getProperty("stub.keys", "stubs/keys"));
    /** One line a request: method, path, Cookie header, client certificate subject. */
    public static final List<String> log = Collections.synchronizedList(new ArrayList<>());

    public static void main(String[] args) throws Exception {
        if (args.length > 0 && args[0].equals("serve")) {
            serve(Paths.get(args.length > 1 ? args[1] : "stubs/www"));
            System.out.println("Serving on https://localhost:" + PORT + "/");
        } else if (args.length >= 3 && args[0].equals("envelope")) {
            List<String> rest = List.of(args).subList(3, args.length);
            X509Certificate cert = null;
            String method = null;
            if (rest.size() >= 4 && rest.get(0).equals("cert")) {
                cert = (X509Certificate) load(Paths.get(rest.get(1)), rest.get(3)).getCertificate(rest.get(2));
                if (rest.size() > 4 && !rest.get(4).equals("signed"))
                    method = rest.get(4);
            }
            Files.write(Paths.get(args[2]), envelope(Files.readAllBytes(Paths.get(args[1])), rest.contains("aes"), cert, method, rest.contains("signed")));
        } else
            System.out.println("usage: serve [FOLDER] | envelope REQUEST.xml OUT.mdsign [aes | cert STORE ALIAS PASSWORD [METHOD]] [signed]");
    }

    public static KeyStore load(Path file, String password) throws Exception {
        KeyStore store = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(file.toFile())) {
            store.load(in, password.toCharArray());
        }
        return store;
    }

    public static HttpsServer serve(Path folder) throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(load(KEYS.resolve("server.jks"), "changeit"), "changeit".toCharArray());
        // any client certificate is taken: the stand-in only records who it was
        TrustManager anyClient = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {}
            public void checkServerTrusted(X509Certificate[] chain, String authType) {}
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        };
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), new TrustManager[] { anyClient }, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters sslParams = ssl.getDefaultSSLParameters();
                sslParams.setWantClientAuth(true);
                params.setSSLParameters(sslParams);
            }
        });
        server.createContext("/", exchange -> handle(exchange, folder));
        server.start();
        return server;
    }

    static void handle(HttpExchange exchange, Path folder) throws IOException {
        String client = "-";
        try {
            client = ((X509Certificate) ((HttpsExchange) exchange).getSSLSession().getPeerCertificates()[0]).getSubjectX500Principal().getName();
        } catch (SSLPeerUnverifiedException ex) {}
        String path = exchange.getRequestURI().getPath();
        String line = exchange.getRequestMethod() + " " + path + " cookie=" + exchange.getRequestHeaders().getFirst("Cookie") + " client=" + client;
        log.add(line);
        System.out.println(line);
        int status = 200;
        byte[] body;
        if (exchange.getRequestMethod().equals("POST")) {
            byte[] upload = exchange.getRequestBody().readAllBytes();
            Files.createDirectories(folder.resolve("uploads"));
            Files.write(folder.resolve("uploads").resolve("upload-" + System.currentTimeMillis() + ".xml"), upload);
            body = check(upload).getBytes(StandardCharsets.UTF_8);
        } else if (Files.isRegularFile(folder.resolve(path.substring(1)))) {
            body = Files.readAllBytes(folder.resolve(path.substring(1)));
        } else {
            status = 404;
            body = ("Not found: " + path).getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    static Document parse(byte[] xml) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    /** Checks the XML signature of a signed upload: "0=Signed by ..." when it holds, "1=reason" when not. */
    public static String check(byte[] xml) {
        try {
            Document doc = parse(xml);
            NodeList signatures = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
            if (signatures.getLength() == 0)
                return "1=The document is not signed";
            NodeList all = doc.getElementsByTagName("*");
            for (int i = 0; i < all.getLength(); i++)
                if (((Element) all.item(i)).hasAttribute("Id"))
                    ((Element) all.item(i)).setIdAttribute("Id", true);
            X509Certificate[] signer = new X509Certificate[1];
            DOMValidateContext context = new DOMValidateContext(new KeySelector() {
                @Override
                public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose, AlgorithmMethod method, XMLCryptoContext ctx) throws KeySelectorException {
                    for (Object data : keyInfo.getContent())
                        if (data instanceof X509Data)
                            for (Object item : ((X509Data) data).getContent())
                                if (item instanceof X509Certificate) {
                                    signer[0] = (X509Certificate) item;
                                    return () -> signer[0].getPublicKey();
                                }
                    throw new KeySelectorException("No certificate in the signature");
                }
            }, signatures.item(0));
            // the program signs with rsa-sha1, which Java's secure validation refuses
            context.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
            if (!XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context))
                return "1=The signature is not valid";
            return "0=Signed by " + signer[0].getSubjectX500Principal().getName();
        } catch (Exception ex) {
            return "1=" + ex;
        }
    }

    /** An envelope for the request: plain, AES-encrypted, or encrypted for cert (with method), optionally signed. */
    public static byte[] envelope(byte[] request, boolean aes, X509Certificate cert, String method, boolean signed) throws Exception {
        byte[] content = request;
        String certificate = "";
        if (aes) {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("REPLACE_WITH_KEY".getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec("REPLACE_WITH_IV_".getBytes(StandardCharsets.UTF_8)));
            content = cipher.doFinal(request);
        } else if (cert != null) {
            // a 3DES key, encrypted with the certificate's RSA key; the data in 3DES-CBC with a zero IV
            SecretKey key = KeyGenerator.getInstance("DESede").generateKey();
            Cipher rsa = Cipher.getInstance("RSA");
            rsa.init(Cipher.ENCRYPT_MODE, cert.getPublicKey());
            Cipher des = Cipher.getInstance("DESede/CBC/PKCS5Padding");
            des.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(new byte[8]));
            Base64.Encoder b64 = Base64.getEncoder();
            content = ("<EncryptedData><KeyInfo><EncryptedKey><CipherData><CipherValue>" + b64.encodeToString(rsa.doFinal(key.getEncoded()))
                    + "</CipherValue></CipherData></EncryptedKey></KeyInfo><CipherData><CipherValue>" + b64.encodeToString(des.doFinal(request))
                    + "</CipherValue></CipherData></EncryptedData>").getBytes(StandardCharsets.UTF_8);
            certificate = "<Certificate><Serial>" + cert.getSerialNumber().toString(16) + "</Serial><Issuer>" + cert.getIssuerDN()
                    + "</Issuer>" + (method == null ? "" : "<Method>" + method + "</Method>") + "</Certificate>";
        }
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Document xmlns=\"" + ENVELOPE_NS + "\"><Encrypted>" + (aes || cert != null)
                + "</Encrypted>" + certificate + "<Content>" + Base64.getEncoder().encodeToString(content) + "</Content></Document>";
        if (!signed)
            return xml.getBytes(StandardCharsets.UTF_8);
        // enveloped signature with the server's key, rsa-sha256, the public key in KeyInfo/KeyValue
        Document doc = parse(xml.getBytes(StandardCharsets.UTF_8));
        KeyStore store = load(KEYS.resolve("server.jks"), "changeit");
        XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
        Reference ref = fac.newReference("", fac.newDigestMethod(DigestMethod.SHA256, null),
                List.of(fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)), null, null);
        SignedInfo info = fac.newSignedInfo(fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
                fac.newSignatureMethod(SignatureMethod.RSA_SHA256, null), List.of(ref));
        KeyInfoFactory kif = fac.getKeyInfoFactory();
        KeyInfo keyInfo = kif.newKeyInfo(List.of(kif.newKeyValue(store.getCertificate("server").getPublicKey())));
        fac.newXMLSignature(info, keyInfo).sign(new DOMSignContext((Key) store.getKey("server", "changeit".toCharArray()), doc.getDocumentElement()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
        return out.toByteArray();
    }
}
