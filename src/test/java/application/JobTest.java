package application;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.sun.net.httpserver.HttpsServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.cert.X509Certificate;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Labeled;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TableView;
import javafx.scene.web.WebView;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

import signature.CertData;
import stubs.SignServer;

/** A job test: the stand-in server, then the program started on an envelope as main() starts it, in a JVM of its own. */
abstract class JobTest {

    static final String UNSIGNED = "The request for signature has been received from anonymous source and is not signed.";
    static HttpsServer server;
    static Path home;
    static Path mdsign;
    static Thread program;

    @BeforeAll
    static void startStandIn() throws Exception {
        System.setProperty("javax.net.ssl.trustStore", "stubs/keys/truststore.jks");
        home = Files.createTempDirectory("home");
        Path security = Files.createDirectories(home.resolve(".java/deployment/security"));
        Files.copy(SignServer.KEYS.resolve("trusted.clientcerts"), security.resolve("trusted.clientcerts"));
        System.setProperty("user.home", home.toString());
        server = SignServer.serve(Paths.get("stubs/www"));
        // answers an upload with the query of its URL, to try the program's answer rules
        server.createContext("/answer", exchange -> {
            exchange.getRequestBody().readAllBytes();
            byte[] answer = exchange.getRequestURI().getQuery().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
    }

    @AfterAll
    static void stopStandIn() {
        server.stop(0);
    }

    static String request(String name) throws Exception {
        return Files.readString(Paths.get("stubs/requests", name));
    }

    static void start(String request) throws Exception {
        start(envelope(request, null, null, false));
    }

    /** An envelope, encrypted for the certificate when one is given. */
    static byte[] envelope(String request, X509Certificate cert, String method, boolean signed) throws Exception {
        return SignServer.envelope(request.getBytes(StandardCharsets.UTF_8), false, cert, method, signed);
    }

    static X509Certificate cert(String store, String alias) throws Exception {
        return (X509Certificate) SignServer.load(SignServer.KEYS.resolve(store), "changeit").getCertificate(alias);
    }

    static void start(byte[] envelope) throws Exception {
        mdsign = Files.write(home.resolve("request.mdsign"), envelope);
        program = new Thread(() -> Main.main(new String[] { mdsign.toString() }));
        program.start();
    }

    static <T> T fx(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        Platform.runLater(task);
        return task.get(10, TimeUnit.SECONDS);
    }

    static Node find(Node node, Predicate<Node> test) {
        if (test.test(node))
            return node;
        if (node instanceof Parent)
            for (Node child : ((Parent) node).getChildrenUnmodifiable()) {
                Node found = find(child, test);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Waits for a shown node that passes the test, in any window. */
    static Node await(Predicate<Node> test) throws Exception {
        for (int i = 0; i < 300; i++) {
            if (!program.isAlive())
                fail("The program ended");
            Thread.sleep(100);
            try {
                Node found = fx(() -> {
                    for (Window window : Window.getWindows())
                        if (window.isShowing() && window.getScene() != null) {
                            Node node = find(window.getScene().getRoot(), test);
                            if (node != null)
                                return node;
                        }
                    return null;
                });
                if (found != null)
                    return found;
            } catch (IllegalStateException ex) {} // the toolkit is not started yet
        }
        throw new AssertionError("Not shown: " + test);
    }

    static Predicate<Node> text(String text) {
        return node -> node instanceof Labeled && text.equals(((Labeled) node).getText());
    }

    /** Presses the button, without waiting for what it starts (a long exception dialog may reach past the screen). */
    static void click(Node button) {
        Platform.runLater(((ButtonBase) button)::fire);
    }

    /** Waits for the message, then clicks the button in its window. */
    static void answer(String message, String button) throws Exception {
        Node shown = await(text(message));
        click(find(shown.getScene().getRoot(), text(button)));
    }

    /** Sign, then the store password. */
    static void sign(String storePassword) throws Exception {
        click(await(text("Sign")));
        password(storePassword);
    }

    /** Sign, the store password, and the certificate Test Signer. */
    static void sign() throws Exception {
        sign("changeit");
        certificate("Test Signer");
    }

    /** The message is shown, OK is clicked, and the program ends. */
    static void fails(String message) throws Exception {
        answer(message, "OK");
        ended();
    }

    static void password(String password) throws Exception {
        Node field = await(node -> node instanceof PasswordField);
        fx(() -> {
            ((PasswordField) field).setText(password);
            return null;
        });
        click(find(field.getScene().getRoot(), text("OK")));
    }

    /** In the certificate list, selects the certificate with the subject (none for null) and clicks OK. */
    @SuppressWarnings("unchecked")
    static void certificate(String subject) throws Exception {
        TableView<CertData> table = (TableView<CertData>) await(node -> node instanceof TableView);
        fx(() -> {
            for (CertData data : table.getItems())
                if (data.getSubject().equals(subject))
                    table.getSelectionModel().select(data);
            return null;
        });
        click(find(table.getScene().getRoot(), text("OK")));
    }

    /** The text of the page that the program shows, once it holds the given text. */
    static String page(String holds) throws Exception {
        WebView browser = (WebView) await(node -> node instanceof WebView);
        for (int i = 0; i < 100; i++) {
            String page = fx(() -> (String) browser.getEngine().executeScript("document.documentElement.textContent"));
            if (page.contains(holds))
                return page;
            Thread.sleep(100);
        }
        throw new AssertionError("The page does not hold " + holds);
    }

    static void ended() throws Exception {
        program.join(30000);
        assertFalse(program.isAlive(), "The program did not end");
        assertFalse(Files.exists(mdsign), "The request file is left");
    }

    static void logged(String line) {
        assertTrue(SignServer.log.contains(line), SignServer.log + " holds no " + line);
    }
}
