/*
 * Reads a signature-request envelope file, checks and optionally decrypts it, shows the enclosed
 * document, then signs the document and uploads the result. start drives the flow. It picks the
 * input file, which is the command-line argument or, on macOS, the newest .mdsign file in
 * Downloads. ProcessFile then fills signReq, DownloadData fetches the document into bDoc, and
 * GetTransformedXml renders it in a WebView. The Sign button runs Sign, which chooses a key, signs
 * bDoc and hands it to UploadData. signReq, bDoc, sessionCert and the password fields are shared
 * state set by start and ProcessFile, so the later methods depend on ProcessFile having succeeded.
 */
package application;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.AccessController;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.xml.sax.SAXException;

import signature.CertFactory;
import signature.Common;
import signature.Crypto;
import signature.KeyStoreReader;
import signature.SigReference;
import signature.Signature;

import signreq.Document;

/**
 * JavaFX application: main stores the file path and calls launch, JavaFX then calls start on the
 * FX thread and calls stop when the application exits.
 */
public class Main extends Application {

    /**
     * Visual bounds of the primary screen, set in start before SplashScreen runs because
     * SplashScreen and start both centre their windows with it.
     */
    private Rectangle2D screenSize;
    
    /**
     * Progress window shown while the request is processed; start hides it in a finally block so
     * it also disappears when processing fails.
     */
    private Stage        splash; 
    private Stage        dlgSplash; 
    /**
     * Kept as a field so Sign can disable it while working and start can hide it when the request
     * has no Signature element.
     */
    private Button        btnSign; 
    
    /**
     * Static because main assigns it before launch creates the instance; on macOS start replaces
     * it with the chosen Downloads file, and stop deletes whatever file it names.
     */
    private static String FileName; 
    
    /**
     * Set first thing in start; selects icon handling, password source and which minimum-version
     * field ProcessFile checks.
     */
    private Common.OsType osType;
    
    @Override
    public void stop() throws Exception{
        super.stop();
        try {
            (new File(FileName)).delete();
        } catch(Exception ex) {}
    }
    
    /**
     * Builds an undecorated, non-modal 400x105 window owned by the given stage, centres it and
     * shows it at once. With a 1920-wide screen, x = (1920 - 400) / 2 = 760. The stage is returned
     * so the caller can hide it.
     */
    private Stage SplashScreen(Stage stage) 
    {  
        Stage dialog = new Stage();
        dialog.initStyle(StageStyle.UNDECORATED);
        dialog.initModality(Modality.NONE);
        dialog.initOwner(stage);
        // Window icons are added on every platform except macOS, here and in start.
        if(osType != Common.OsType.Mac)
            dialog.getIcons().add(new Image("/resources/mojdenar.png"));
        AnchorPane ancPane = new AnchorPane();
        Scene scene = new Scene(ancPane, 400, 105);
        dialog.setScene(scene);
        dialog.setX((screenSize.getWidth()-scene.getWidth())/2);
        dialog.setY((screenSize.getHeight()-scene.getHeight())/2);
        
        GridPane gridTitle = new GridPane();
        gridTitle.setHgap(10);
        gridTitle.setVgap(10);
        gridTitle.setPadding(new Insets(0, 10, 0, 10));
        Label lblSplash;
        if(osType != Common.OsType.Mac)
        {
            // The label is created with the image and placeholder text; the text is replaced below
            // while the image stays.
            Image image = new Image(getClass().getResourceAsStream("/resources/mojdenar.png"));
            lblSplash = new Label("Search", new ImageView(image));
        }
        else
            lblSplash = new Label("Search");
        
        lblSplash.setText("Poteka postopek priprave podpisne komponetne...");
        gridTitle.add(lblSplash, 0, 1);
        
        ancPane.getChildren().addAll(gridTitle);
        // Anchoring all four sides at 8 px stretches the bordered grid to fill the window inside
        // an 8 px margin.
        AnchorPane.setRightAnchor(gridTitle, 8.0); 
        AnchorPane.setTopAnchor( gridTitle, 8.0); 
        AnchorPane.setLeftAnchor(gridTitle, 8.0);
        AnchorPane.setBottomAnchor(gridTitle, 8.0);
        
        String style = "-fx-border-color: black;";
        gridTitle.setStyle(style);
        
        dialog.show();
        return dialog;
    } 

    @Override
    public void start(Stage primaryStage) {  
            
        // Hands the version string to DlgMessage before any dialog can be shown.
        DlgMessage.AppVer = appVer;
        osType = Common.GetOsType();
        try
        {
            appStage = primaryStage;
            primaryStage.setAlwaysOnTop(true);

            // Becomes the default verifier for every HttpsURLConnection created after this call;
            // it receives the main stage.
            CustomHostnameVerifier hostsVerif = new CustomHostnameVerifier(); 
            hostsVerif.appStage = appStage;

            HttpsURLConnection.setDefaultHostnameVerifier(hostsVerif);
            
 
            // Must be set before SplashScreen is called below, which reads it for centring.
            screenSize = Screen.getPrimary().getVisualBounds();
            
            AnchorPane ancPane = new AnchorPane();
            primaryStage.setTitle("Document signature - ver."+appVer+" (pv."+protocolVersion+")");
            if(osType != Common.OsType.Mac)
                primaryStage.getIcons().add(new Image("/resources/mojdenar.png"));
            // A 1x1 scene keeps the primary stage shown but practically empty while the splash is
            // up; an 800x600 scene replaces it once ProcessFile has succeeded.
            Scene scene = new Scene(ancPane, 1, 1);
            primaryStage.setScene(scene);
            primaryStage.setX((screenSize.getWidth()-scene.getWidth())/2);
            primaryStage.setY((screenSize.getHeight()-scene.getHeight())/2);
            primaryStage.show();
            splash = SplashScreen(appStage);
            // The finally block below hides the splash whether processing succeeds or throws.
            try {
                if(osType == Common.OsType.Mac)
                {
                    // On macOS the store password is a generated value instead of a user prompt.
                    storePasswd = DlgCert.GenMacOsRandomPass();
                    // On macOS the newest .mdsign file in the Downloads folder is processed
                    String path  = System.getProperty("user.home").replace("\\", "/") + "/Downloads";
                    File folder = new File(path);
                    // listFiles returns null when the path is not a readable directory, which is
                    // turned into an XmlDocumentException.
                    File[] listOfFiles = folder.listFiles(); 
                    if(listOfFiles == null)
                        throw new signature.XmlDocumentException("Can not access directory "+path);
                    String lastFile = null;
                    long lastModif = 0;
                    // Keeps the file with the largest lastModified; the strict comparison keeps
                    // the earlier-listed file on ties, and a file whose time is 0 is never chosen
                    // because lastModif starts at 0.
                    for (int i = 0; i < listOfFiles.length; i++) 
                    {
                        if (listOfFiles[i].isFile()) 
                        {
                              String tmpFile = listOfFiles[i].getName();
                              // The extension comparison ignores case, so "x.MdSign" also
                              // qualifies.
                              if(GetFileExt(tmpFile).toUpperCase().equals("MDSIGN"))
                              {
                                  if(lastModif < listOfFiles[i].lastModified())
                                  {
                                      lastFile = tmpFile;
                                      lastModif = listOfFiles[i].lastModified();
                                  }
                              }
                        }
                    }                
                    FileName = path+"/"+lastFile;
                    
                }
               
                // Fills signReq, and for certificate-encrypted envelopes also sessionCert and the
                // passwords; everything below reads signReq and needs this to run first.
                ProcessFile(FileName);


                int scrHeight = 600;
                int scrWidth  = 800;

                // The stage is hidden, given the 800x600 scene and recentred; on a 1920x1080
                // screen it lands at x = 560, y = 240.
                primaryStage.hide();
                ancPane = new AnchorPane();
                 scene = new Scene(ancPane, scrWidth, scrHeight);
                primaryStage.setScene(scene);
                primaryStage.setX((screenSize.getWidth()-scene.getWidth())/2);
                primaryStage.setY((screenSize.getHeight()-scene.getHeight())/2);
                primaryStage.show();         

                WebView browser = new WebView();
                final WebEngine webEngine = browser.getEngine();  

                Button btnCancel = new Button("Cancel"); 
                btnCancel.setMaxWidth(80);
                btnCancel.setMinWidth(80);
                btnCancel.setPrefWidth(80);

                btnSign = new Button("Sign"); 
                btnSign.setMaxWidth(80);
                btnSign.setMinWidth(80);
                btnSign.setPrefWidth(80);
                // As the default button, pressing Enter in the window triggers Sign.
                btnSign.setDefaultButton(true);  

                btnSign.setOnAction(new EventHandler<ActionEvent>() { 
                    @Override public void handle(ActionEvent e) {    
                        Sign();
                    }
                });  

                btnCancel.setOnAction(new EventHandler<ActionEvent>() {
                    @Override public void handle(ActionEvent e) {      
                        // Exiting makes JavaFX call stop, which deletes the input file.
                        Platform.exit();
                    }
                });

                HBox hbBtns = new HBox();
                hbBtns.setPadding(new Insets(8, 8, 8, 8));
                hbBtns.setSpacing(10);     
                if(btnSign != null)
                    hbBtns.getChildren().addAll(btnSign, btnCancel);
                else
                    hbBtns.getChildren().addAll(btnCancel);

                ancPane.getChildren().addAll(browser, hbBtns);
                AnchorPane.setRightAnchor(browser, 8.0); 
                AnchorPane.setTopAnchor(browser, 8.0); 
                AnchorPane.setLeftAnchor(browser, 8.0); 
                // The browser stops 45 px above the bottom, leaving a strip for the button row
                // anchored bottom-right.
                AnchorPane.setBottomAnchor(browser, 45.0);  
                AnchorPane.setBottomAnchor(hbBtns, 2.0);
                AnchorPane.setRightAnchor(hbBtns, 0.0);


                // Exactly one file is accepted: a missing or empty list fails here, and more than
                // one entry fails on the next check.
                if(signReq.getFiles2Sign() == null || (signReq.getFiles2Sign().getFiles() == null || signReq.getFiles2Sign().getFiles().isEmpty()))
                    throw new signature.XmlDocumentException("Signnature request contains no files for signature!");
                if(signReq.getFiles2Sign().getFiles().size() != 1)
                    throw new signature.XmlDocumentException("Trenutno mno\ufffdi\ufffdni podpis ni podprt!");

                // Both the download and the upload URL must use https (checked
                // case-insensitively); otherwise a message is shown and AbortException leads to
                // the cancel path below. A malformed URL throws from the URL constructor and
                // reaches the general catch.
                String secSSLIssue = "Podpis je mo\ufffden samo na straneh, ki so varovane z SSL protokolom!";
                Boolean useDownloadSSL = false; 
                URL url = new URL(signReq.getFiles2Sign().getFiles().get(0).getDownloadURL());
                if(url.getProtocol().toLowerCase().equals("https"))
                    useDownloadSSL = true;
                Boolean useUploadSSL = false; 
                url = new URL(signReq.getFiles2Sign().getFiles().get(0).getUploadURL());
                if(url.getProtocol().toLowerCase().equals("https"))
                    useUploadSSL = true;
                if(!useDownloadSSL || !useUploadSSL)
                    {
                        DlgMessage.ShowMessageDialog(appStage, secSSLIssue, true);
                        throw new AbortException();
                    }


                // Fetches the document to sign into bDoc, using the client certificate when the
                // request asks for it and the cookie only when the request contains one.
                bDoc = DownloadData(signReq.getFiles2Sign().getFiles().get(0).getDownloadURL(), signReq.getFiles2Sign().isUseCertInEnvelope4Access(), (signReq.getCookie() != null) );
                // For a certificate-change request the user picks a new certificate whose details
                // are written into bDoc before display, so the shown and signed document carries
                // them.
                if(signReq.getCertificateChangeRequest() != null)
                {
                    PrepareCertChangeReqXmlForSign();

                }
                // The returned string is HTML: a transformed view or the raw XML inside a
                // textarea.
                webEngine.loadContent(GetTransformedXml());
            }
            finally
            {            
                if(splash != null)
                    splash.hide();      
            }

            // Without a Signature element the document is only shown; the Sign button is hidden
            // and only Cancel is left.
            if(signReq.getSignature() == null)
                btnSign.setVisible(false);

        }
        catch (AbortException ex)
        {
            // AbortException covers user cancellation and refused https conditions; the
            // application shows a notice and exits.
            DlgMessage.ShowMessageDialog(appStage, "Operacion canceled!", true);
            Platform.exit();
        }        
        catch (Exception ex)
        {
            // Any other failure is logged and shown before exit, so the window never stays open in
            // a half-built state.
            Common.ConsoleLogIt(ex, true);
            DlgMessage.ShowExceptionDialog(appStage, ex);
            Platform.exit();
        }

    }  

    /**
     * Asks the user for a certificate and aborts when none is chosen. It parses bDoc, writes seven
     * certificate fields into elements named by the request, and serialises the result back into
     * bDoc. Each element name must be configured or an XmlDocumentException is thrown. bDoc is
     * only replaced at the end, so a failure leaves the original bytes.
     */
    private void PrepareCertChangeReqXmlForSign() throws Exception 
    {
        KeyStore.PrivateKeyEntry newCert = getCertFromDlg();
        if(newCert == null)
            throw new AbortException();

        if(signReq.getCertificateChangeRequest().getSerialStrNode() == null)
            throw new signature.XmlDocumentException("CertificateChangeRequest: Node SerialStrNode is not specified inside request!");
        try
        {            
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Without namespace awareness getElementsByTagName matches the literal tag text,
            // prefix included, so the request must name nodes exactly as written in the document.
            dbf.setNamespaceAware(false);
            // External general and parameter entities are disabled so parsing reads nothing beyond
            // bDoc.
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder dBuilder = dbf.newDocumentBuilder();
            InputStream docStream = new ByteArrayInputStream(bDoc);
            org.w3c.dom.Document doc = dBuilder.parse(docStream);            

            X509Certificate cert = (X509Certificate)newCert.getCertificate();
            
            NodeList nl = doc.getElementsByTagName(signReq.getCertificateChangeRequest().getSerialStrNode());    
            // Only the first matching element is written. The serial is upper-case hex, for
            // example serial 255 becomes "FF".
            nl.item(0).setTextContent(cert.getSerialNumber().toString(16).toUpperCase());

            if(signReq.getCertificateChangeRequest().getIssuerStrNode() == null)
                throw new signature.XmlDocumentException("CertificateChangeRequest: Node IssuerStrNode is not specified inside request!");
            
            nl = doc.getElementsByTagName(signReq.getCertificateChangeRequest().getIssuerStrNode());    
            nl.item(0).setTextContent(cert.getIssuerDN().getName());
            
            if(signReq.getCertificateChangeRequest().getNameStrNode() == null)
                throw new signature.XmlDocumentException("CertificateChangeRequest: Node NameStrNode is not specified inside request!");
            
            nl = doc.getElementsByTagName(signReq.getCertificateChangeRequest().getNameStrNode());   
            // Name is the CN part of the subject
            String subject = cert.getSubjectX500Principal().getName();
            // From "CN=Test User,O=Example,C=SI" the code keeps "Test User". Without "CN=" the
            // whole subject is used, and if CN is the last part everything after "CN=" is kept.
            int _idx = subject.indexOf("CN=");
            if(_idx >= 0){
                _idx += "CN=".length();
                subject = subject.substring(_idx);
                int _idxEnd = subject.indexOf(",");
                if(_idxEnd > 0)
                    subject = subject.substring(0, _idxEnd);
            }
            nl.item(0).setTextContent(subject);
            
            if(signReq.getCertificateChangeRequest().getSubjectStrNode() == null)
                throw new signature.XmlDocumentException("CertificateChangeRequest: Node SubjectStrNode is not specified inside request!");
            
            nl = doc.getElementsByTagName(signReq.getCertificateChangeRequest().getSubjectStrNode());    
            // The subject node gets the full subject string, unlike the name node above, which
            // gets only the CN value.
            nl.item(0).setTextContent(cert.getSubjectDN().getName());
           
            // Both validity dates are written as year-month-day, formatted in the JVM's default
            // time zone.
            SimpleDateFormat dt1 = new SimpleDateFormat("yyyy-MM-dd");
            if(signReq.getCertificateChangeRequest().getValidFromDateNode() == null)
                throw new signature.XmlDocumentException("CertificateChangeRequest: Node ValidFromDateNode is not specified inside request!");
            nl = doc.getElementsByTagName(signReq.getCertificateChangeRequest().getValidFromDateNode());   
            nl.item(0).setTextContent(dt1.format(cert.getNotBefore()));
           
            if(signReq.getCertificateChangeRequest().getValidToDateNode() == null)
                throw new signature.XmlDocumentException("CertificateChangeRequest: Node ValidToDateNode is not specified inside request!");    
            nl = doc.getElementsByTagName(signReq.getCertificateChangeRequest().getValidToDateNode());    
            nl.item(0).setTextContent(dt1.format(cert.getNotAfter())); 
           
            if(signReq.getCertificateChangeRequest().getPublicKeyBase64StrNode() == null)
                throw new signature.XmlDocumentException("CertificateChangeRequest: Node PublicKeyBase64StrNode is not specified inside request!");
            nl = doc.getElementsByTagName(signReq.getCertificateChangeRequest().getPublicKeyBase64StrNode());    
            // The element receives Base64 of the entire DER-encoded certificate from getEncoded.
            nl.item(0).setTextContent(Base64.getEncoder().encodeToString(cert.getEncoded()));
            
            ByteArrayOutputStream outStr = new ByteArrayOutputStream();
            TransformerFactory tf = TransformerFactory.newInstance();
            // A transformer with no stylesheet copies the DOM unchanged into the byte stream.
            Transformer trans = tf.newTransformer();
            trans.transform(new DOMSource(doc), new StreamResult(outStr));
            bDoc = outStr.toByteArray();
        }
        catch (TransformerException ex)
    	{ 		
            // Only TransformerException and SAXException are rewrapped; other exceptions, such as
            // IOException, propagate unchanged.
            Common.ConsoleLogIt(ex, false);
            throw new signature.XmlDocumentException("Error serializing signed document (TransformerException):" + ex.getMessage());
    	} 
        catch (SAXException ex)
        {
            Common.ConsoleLogIt(ex, false);
            throw new signature.XmlDocumentException("Error parsing xml document (SAXException):" + ex.getMessage());            
        }
    }
    
    /**
     * Returns the text after the last dot, but only when that dot comes after the last slash or
     * backslash. "a.b.mdsign" gives "mdsign", while "dir.v1/file" and "file" give "". "file."
     * gives "" as well.
     */
    private String GetFileExt(String fileName)
    {
        String extension = "";
        int i = fileName.lastIndexOf('.');
        int p = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
        if (i > p)
            extension = fileName.substring(i+1);
        return extension;
    }
    
    /**
     * Disables the button while working. With the "UseCertInEnvelope" option it reuses sessionCert
     * from ProcessFile; otherwise it asks the user for a key. If the user cancels, the finally
     * block re-enables the button and the return skips Platform.exit, so the window stays open.
     * After a signing attempt, successful or failed, the application exits.
     */
    public void Sign() {               
        btnSign.setDisable(true);
        try {            
            KeyStore.PrivateKeyEntry cert4Sign = null;
            if(signReq.getSignature() != null && signReq.getSignature().getCertificateSearchOption().equals("UseCertInEnvelope"))
                cert4Sign = sessionCert;
            else
            {
                KeyStore.PrivateKeyEntry selCert = getCertFromDlg();                
                if(selCert == null)
                    return;
                cert4Sign = selCert;
            }

            // The single-file rule checked in start is repeated before signing.
            if(signReq.getFiles2Sign().getFiles().size() != 1)
                throw new signature.XmlSignatureException("Trenutno mno\ufffdi\ufffdni podpis ni podprt!");

            Signature sign = new Signature();
            // "Detached" is rejected, "ESlogXAdES" gets a XAdES signature with one reference to
            // the "Racun" node described as "data", and any other type gets an enveloped
            // signature.
            if(signReq.getSignature().getSignatureType().equals("Detached"))
                throw new XMLSignatureException("Detached signature not supported yet!");
            else if(signReq.getSignature().getSignatureType().equals("ESlogXAdES"))
            {
                List<SigReference> nodesWithRefs = new ArrayList<SigReference>();
                SigReference tmp = new SigReference();
                tmp.NodeName = "Racun";
                tmp.ReferenceDesc = "data";
                nodesWithRefs.add(tmp);
                bDoc = sign.SignXADES(cert4Sign, bDoc, nodesWithRefs, null);
            }
            else 
                bDoc = sign.SignEnveloped(cert4Sign, bDoc);
            // The signed bytes go to the upload URL with the same certificate and cookie options
            // used for the download.
            UploadData(signReq.getFiles2Sign().getFiles().get(0).getUploadURL(), signReq.getFiles2Sign().isUseCertInEnvelope4Access() , (signReq.getCookie() != null), bDoc );
        }
        catch (Exception ex)
        {
            // Any failure is logged and shown, then the method still reaches Platform.exit.
            Common.LogIt(ex, true);
            DlgMessage.ShowExceptionDialog(appStage, ex);
        }
        finally
        {
            btnSign.setDisable(false);
        }
        Platform.exit();
    }
    
    /**
     * Passes the OS type and the store password state from ProcessFile to DlgCert. It returns the
     * selected key only when GetCert reports true and null otherwise, and callers treat null as
     * cancellation.
     */
    private KeyStore.PrivateKeyEntry getCertFromDlg() throws Exception
    {
        KeyStore.PrivateKeyEntry ret = null;
        DlgCert dlg = new DlgCert();
        dlg.osType = osType;
        dlg.storePasswdAssigned = storePasswdAssigned;
        dlg.storePasswd = storePasswd;
        Boolean done = dlg.GetCert(appStage);
        if(done)
            ret = dlg.selectedKey;
        return ret;
    }                
    
    /**
     * Builds the HTML shown in the WebView from one of three sources. It downloads a generic
     * visualization when a URL is given, applies the XSLT named in the document's xml-stylesheet
     * instruction, or wraps the raw UTF-8 document in a textarea. Download or transform errors
     * show a message and fall back to the textarea. An IOException mentioning "HTTPS hostname
     * wrong" instead throws AbortException, which start turns into cancellation.
     */
    private String GetTransformedXml() throws Exception
    {
        Charset utf8CSet = Charset.forName("UTF-8");
        if(signReq.getTransform() != null && signReq.getTransform().isEnable())
        {
            if(signReq.getTransform().getUseGenericVisualizationFromURL() != null)
            {
                try {
                    // The downloaded visualization is returned as decoded text, without being
                    // combined with bDoc.
                    byte[] genericVis = DownloadData(signReq.getTransform().getUseGenericVisualizationFromURL(), signReq.getTransform().isUseCertInEnvelope4Access(), false);
                    return new String(genericVis, utf8CSet);
                }
                catch(IOException ex)
                {
                   if(ex.getMessage().contains("HTTPS hostname wrong"))
                        throw new AbortException();
                   else{
                       Common.ConsoleLogIt(ex, false);
                       String err = "Error showing generic visualization from URL " + signReq.getTransform().getUseGenericVisualizationFromURL() 
                               + ": " + ex.getMessage();
                       DlgMessage.ShowMessageDialog(appStage, err, true);
                       return "<textarea style='width:100%; height:100%'>" + new String(bDoc, utf8CSet) + "</textarea>";
                   }
                }
                catch (Exception ex)
                {
                    Common.ConsoleLogIt(ex, false);
                    String err = "Error showing generic visualization from URL " + signReq.getTransform().getUseGenericVisualizationFromURL() 
                            + ": " + ex.getMessage();
                    DlgMessage.ShowMessageDialog(appStage, err, true);
                    return "<textarea style='width:100%; height:100%'>" + new String(bDoc, utf8CSet) + "</textarea>";
                }
            }
            else
            {
                try {
                  DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();  
                  dbFactory.setNamespaceAware(false);
                  dbFactory.setValidating(false);
                  
                  // Namespaces, validation, DTD loading and external entities are all turned off;
                  // the document is parsed only to find the processing instruction.
                  dbFactory.setFeature("http://xml.org/sax/features/namespaces", false);
                  dbFactory.setFeature("http://xml.org/sax/features/validation", false);
                  dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", false);
                  dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);                  
                  dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                  dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                     
                  DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();                  
                  InputStream is = new ByteArrayInputStream(bDoc);  
                  org.w3c.dom.Document doc = dBuilder.parse(is);
                  
                  // The XSLT location is taken from the document's xml-stylesheet instruction
                  XPath xpath = XPathFactory.newInstance().newXPath();
                  // Selects a processing instruction that is a direct child of the document node,
                  // such as one placed before the root element.
                  String expression = "/processing-instruction('xml-stylesheet')";
                  ProcessingInstruction pi = (ProcessingInstruction) xpath.evaluate(expression, doc, XPathConstants.NODE);
                  if(pi != null)
                  {
                      String href = pi.getData().replace("type=\"text/xsl\"", "").replace("href=", "").replace("\"", "").trim();
                      byte[] bXslt = null;
                      try {
                        bXslt = DownloadData(href, signReq.getTransform().isUseCertInEnvelope4Access(), false);
                      } 
                      catch (IOException ex)
                      {
                        if(ex.getMessage().contains("HTTPS hostname wrong"))
                            throw new AbortException();
                        else{
                            Common.ConsoleLogIt(ex, false);
                            String err = "Error downloading transformation schema from URL: " + href + ". Error message: " + ex.getMessage();
                            DlgMessage.ShowMessageDialog(appStage, err, true);
                            return "<textarea style='width:100%; height:100%'>" + new String(bDoc, utf8CSet) + "</textarea>";
                        }
                      }
                      catch (Exception ex)
                      {
                         Common.ConsoleLogIt(ex, false);
                         String err = "Error downloading transformation schema from URL: " + href + ". Error message: " + ex.getMessage();
                         DlgMessage.ShowMessageDialog(appStage, err, true);
                         return "<textarea style='width:100%; height:100%'>" + new String(bDoc, utf8CSet) + "</textarea>";
                      }                    

                      TransformerFactory factory = TransformerFactory.newInstance();
                      // Secure processing plus empty external DTD and stylesheet access lists stop
                      // the downloaded XSLT from loading further DTDs or stylesheets by URL.
                      factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
                      factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
                      factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
                      Source xslt = new StreamSource(new ByteArrayInputStream(bXslt));
                      Transformer transformer = factory.newTransformer(xslt);

                      // The transform reads bDoc again as a stream rather than the parsed DOM
                      // above, so the namespace-unaware parse does not affect the output.
                      Source document = new StreamSource( new ByteArrayInputStream(bDoc));
                      StringWriter stringWriter = new StringWriter();
                      StreamResult osrc = new StreamResult(stringWriter);
                      transformer.transform(document, osrc);                      
                      return  osrc.getWriter().toString();    
                      
                  }                  
                  // A document without an xml-stylesheet instruction is shown raw.
                  return "<textarea style='width:100%; height:100%'>" + new String(bDoc, utf8CSet) + "</textarea>";
                }
                catch(Exception ex)
                {
                    Common.ConsoleLogIt(ex, false);
                    String err = "Error XSLT transformation: " + ex.getMessage();
                    DlgMessage.ShowMessageDialog(appStage, err, true);
                    return "<textarea style='width:100%; height:100%'>" + new String(bDoc, utf8CSet) + "</textarea>";
                }
            }
        }
        // Reached when the request has no Transform element or it is disabled.
        return "<textarea style='width:100%; height:100%'>" + new String(bDoc, utf8CSet) + "</textarea>";
    }
    
    /**
     * Set true once ProcessFile has obtained a password; passed to DlgCert together with
     * storePasswd.
     */
    private Boolean storePasswdAssigned = false; 
    private String storePasswd;
    /**
     * Only assigned on macOS in ProcessFile, and passed to CertFactory.GetPrivateKey.
     */
    private String certPasswd;
    /**
     * Key entry found in ProcessFile for decrypting the envelope; it is reused as the client
     * certificate for downloads and uploads and for "UseCertInEnvelope" signing. It stays null for
     * unencrypted or keyless envelopes.
     */
    private KeyStore.PrivateKeyEntry sessionCert;
    /**
     * Document bytes to show and sign; replaced by the certificate-change preparation and again by
     * the signed output.
     */
    private byte[] bDoc;
    private Document signReq;
    private Stage appStage;
    /**
     * Highest request version accepted by ProcessFile; also shown in the window title.
     */
    private int protocolVersion = 6;
    /**
     * A request whose minimum platform version exceeds this value is rejected as needing an
     * upgrade.
     */
    private int minVer          = 1;  
    private String appVer       = "1.2.1.7";

    /**
     * On macOS a random password is generated. Elsewhere the user is prompted, with the store flag
     * forwarded to the dialog.
     */
    private String getPasswd(boolean store) throws Exception {
        if(osType == Common.OsType.Mac){
            return DlgCert.GenMacOsRandomPass();
        }
        else
        {
            DlgPasswd dlg = new DlgPasswd();
            return dlg.GetPasswd(appStage, store, osType);      
        }
    }

    /**
     * Unmarshals the envelope and verifies the signature over the raw file bytes. It then takes
     * the content as is, decrypts it without a key, or decrypts it with a certificate from the
     * user's store. The content is cut down to one XML document, unmarshalled into signReq, and
     * checked against the supported versions. A null or blank name throws
     * IllegalArgumentException.
     */
    private void ProcessFile(String fileName) throws IllegalArgumentException, signature.StoreNotFoundException, signature.CertNotFoundException, Exception {
        if (fileName != null && !fileName.trim().isEmpty()) 
        {
            JAXBContext jc = JAXBContext.newInstance(envelope.Document.class);
            Unmarshaller unmarshaller = jc.createUnmarshaller();    
            File xml = new File(fileName);
            envelope.Document envelopeDoc = (envelope.Document) unmarshaller.unmarshal(xml); 
            // This local bDoc holds the raw envelope bytes for verification only and leaves the
            // document field untouched.
            byte[] bDoc = Files.readAllBytes(Paths.get(fileName));
        
            Signature sign = new Signature();
            sign.VerifySignature(appStage, bDoc);
            byte[] data = null;
            
            if (envelopeDoc.isEncrypted()) 
            {
                // With no certificate, or a blank serial or issuer, the content is decrypted
                // without a store key.
                if (envelopeDoc.getCertificate()== null ||
                    envelopeDoc.getCertificate().getSerial() == null || envelopeDoc.getCertificate().getSerial().equals("") ||
                    envelopeDoc.getCertificate().getIssuer() == null || envelopeDoc.getCertificate().getIssuer().equals("") )
                {
                    data = Crypto.Decrypt(envelopeDoc.getContent());
                } 
                else 
                {
                    Boolean usePrivateKey = true;
                    // Method "M2" makes Decrypt run with usePrivateKey false; any other or missing
                    // method keeps it true.
                    if(envelopeDoc.getCertificate().getMethod() != null && envelopeDoc.getCertificate().getMethod().equals("M2"))
                        usePrivateKey = false;    
                    KeyStoreReader ksReader = new KeyStoreReader();
                    ksReader.osType = osType;    
                    // On macOS the generated value goes to certPasswd and storePasswd keeps the
                    // value from start; elsewhere the prompt fills storePasswd.
                    if(osType == Common.OsType.Mac)
                        certPasswd = getPasswd(false);
                    else
                        storePasswd = getPasswd(true);
                    storePasswdAssigned = true;
                    ksReader.StorePasswd = storePasswd;
                    // KeyStoreReader runs under doPrivileged; a null store means the store could
                    // not be opened.
                    KeyStore store = AccessController.doPrivileged(ksReader);
                    
                    CertFactory cFac = new CertFactory();
                    cFac.osType = osType;
                    if(store == null)         
                            throw new signature.StoreNotFoundException("Error openning certificate store. Invalid password or store not exists. See Java console for details.");

                    // The certificate is located by the envelope's serial and issuer; each lookup
                    // below must succeed or a CertNotFoundException names both values.
                    String certAlias = cFac.FindCert(store, envelopeDoc.getCertificate().getSerial(), envelopeDoc.getCertificate().getIssuer());
                    if(certAlias == null)
                        throw new signature.CertNotFoundException("Error finding certificate with serial number " + envelopeDoc.getCertificate().getSerial() + " issued by " + envelopeDoc.getCertificate().getIssuer() + ".");
                
                    sessionCert = cFac.GetPrivateKey(store, certAlias, storePasswd, certPasswd);
                    if(sessionCert == null)
                        throw new signature.CertNotFoundException("Error adopting private key for certificate with serial number " + envelopeDoc.getCertificate().getSerial() + " issued by " + envelopeDoc.getCertificate().getIssuer() + ".");
                                    
                    data = Crypto.Decrypt(sessionCert, envelopeDoc.getContent(), usePrivateKey );

                    Certificate cert = cFac.GetCertificate(store, certAlias, storePasswd);
                    if(cert == null)
                        throw new signature.CertNotFoundException("Error adopting certificate with serial number " + envelopeDoc.getCertificate().getSerial() + " issued by " + envelopeDoc.getCertificate().getIssuer() + ".");
                }
            }
            else
                data = envelopeDoc.getContent();       

            jc = JAXBContext.newInstance(Document.class);
            unmarshaller = jc.createUnmarshaller();  
            String decoded =  new String(data, "UTF-8");            
            // Strip anything before the XML declaration and after the closing root tag
            int idx = decoded.indexOf("<?xml version=");
            
            // The check needs idx > 0, so text already starting with the declaration is unchanged
            // while a leading prefix is dropped.
            if(idx > 0)
                decoded = decoded.substring(idx);
            
            // Cutting after the first "</Document>" discards anything that follows the closing
            // tag.
            idx = decoded.indexOf("</Document>");
            if(idx > 0)
                decoded = decoded.substring(0, (idx + "</Document>".length()) );
            

            InputStream is = new ByteArrayInputStream(decoded.getBytes("UTF-8"));
            signReq = (Document) unmarshaller.unmarshal( is );           

            
                                   
            // The request's version may not exceed protocolVersion (6); a request at version 7 is
            // rejected.
            if(signReq.getVersion() > protocolVersion)
                throw new signature.XmlDocumentException("Potrebna je nadgradnja komponente. Postopek nadgradnje je opisan v navodilih za namestitev podpisne komponente.");            
            // The minimum version defaults to 1. macOS reads MinMacVer and other systems read
            // MinUxVer; with minVer 1, a request minimum of 2 is rejected.
            int verApp = 1;
            if(osType == Common.OsType.Mac){
                if(signReq.getMinMacVer() != null)
                    verApp = signReq.getMinMacVer();
                if(verApp > minVer)
                    throw new signature.XmlDocumentException("Potrebna je nadgradnja komponente. Postopek nadgradnje je opisan v navodilih za namestitev podpisne komponente.");                            
            }
            else{
                if(signReq.getMinUxVer() != null)
                    verApp = signReq.getMinUxVer();
                if(verApp > minVer)
                    throw new signature.XmlDocumentException("Potrebna je nadgradnja komponente. Postopek nadgradnje je opisan v navodilih za namestitev podpisne komponente.");            
            }            
        } 
        else 
            throw new IllegalArgumentException("Missing FileName argument");
    }   
    
    /**
     * The cookie is sent as "name=value" and requires signReq.getCookie() to be non-null when
     * useCookie is set. With useCert, sessionCert goes into a fresh in-memory key store under
     * alias "tmp" protected by storePasswd, which must be non-null. HttpsClient receives that
     * store and password for the request.
     */
    private byte[] DownloadData(String urlString, Boolean useCert, Boolean useCookie) throws Exception {
        String cookie = null;
        if (useCookie)
                cookie = signReq.getCookie().getName() + "=" + signReq.getCookie().getValue();
        
        
        KeyStore tmpStore = null;
        if (useCert)
        {
            tmpStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // load(null) initialises an empty key store, which is needed before setEntry can be
            // called.
            tmpStore.load(null);

            KeyStore.ProtectionParameter protectionParameter =
            new KeyStore.PasswordProtection(storePasswd.toCharArray());
            tmpStore.setEntry("tmp", sessionCert, protectionParameter);
        }
         
        HttpsClient client = new HttpsClient();
        client.appStage = appStage;
        client.sslKeyStore = tmpStore;
        client.keyPassword = storePasswd;   
        return client.DownloadFile(urlString, useCookie, cookie, useCert);        
    }
    
    /**
     * Builds the same cookie and temporary key store as DownloadData, posts data to the URL, and
     * turns the reply into a dialog. An empty reply counts as success with no message.
     */
    private void UploadData(String urlString, Boolean useCert, Boolean useCookie, byte[] data) throws Exception {
        String cookie = null;
        if (useCookie)
                cookie = signReq.getCookie().getName() + "=" + signReq.getCookie().getValue();
        
        KeyStore tmpStore = null;
        if (useCert)
        {
            tmpStore = KeyStore.getInstance(KeyStore.getDefaultType());
            tmpStore.load(null);

            KeyStore.ProtectionParameter protectionParameter =
            new KeyStore.PasswordProtection(storePasswd.toCharArray());
            tmpStore.setEntry("tmp", sessionCert, protectionParameter);
        }
        HttpsClient client = new HttpsClient();
        client.sslKeyStore = tmpStore;
        client.keyPassword = storePasswd;   
        client.appStage = appStage;
        byte[] resp = client.UploadFile(urlString, useCookie, cookie, useCert, data);  
        String response = "";
        if(resp.length > 0)
            response = new String(resp, "UTF-8");
        
        // Server reply is "0=<info text>" or "1=<error text>"
        String    retStatus = "OK";
        if(!response.isEmpty())
        {
            // A reply of two characters or fewer, such as "0=" alone, is rejected. "0=Saved"
            // becomes an information dialog showing "Saved", and "1=Denied" an error dialog. Any
            // other prefix throws HttpRequestException.
            if(response.length() <= 2)
                throw new HttpRequestException("Returned error string not suppoerted: " + response);
            if(response.substring(0, 2).equals("0="))
                retStatus = "INFO";
            else
                if(response.substring(0, 2).equals("1="))
                    retStatus = "ERROR";
                else
                    throw new HttpRequestException("Returned error string not suppoerted: " + response);
            response = response.substring(2);
        }
        if(retStatus.equals("INFO")){
            DlgMessage.ShowMessageDialog(appStage, response, false);
        }
        else
        if(retStatus.equals("ERROR"))
        {
            DlgMessage.ShowMessageDialog(appStage, response, true);
        }
    }           
     
    /**
     * The first argument is the envelope file path and any further arguments are only passed on to
     * launch; on macOS start ignores it and picks the file from Downloads.
     */
    public static void main(String[] args) {  
        if ( args.length>0) {        
            FileName  = args[0];      
        }
        launch(args);
    }
}
