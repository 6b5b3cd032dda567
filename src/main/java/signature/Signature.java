/*
 * Produces and checks XML signatures over documents passed in as byte arrays. Each call parses the
 * bytes into a DOM and returns freshly serialized bytes. SignXADES first has AddTimeStampToRoot
 * append a QualifyingProperties block to the root, then serializes and reparses the document. It
 * signs the requested elements plus the SignedProperties block, then moves QualifyingProperties
 * into an Object inside the new Signature. SignEnveloped signs the whole document with an
 * enveloped-signature transform, and VerifySignature validates the first XML Signature element or
 * asks the user whether to continue when there is none. The propId and qualifyingPropertiesElem
 * fields carry values from AddTimeStampToRoot to the later steps of one SignXADES call.
 */
package signature;

import application.AbortException;
import application.DlgMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.UUID;

import javafx.stage.Stage;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Holds no configuration; every public method builds its own parser, signature factory and
 * serializer on each call.
 */
public class Signature {
   /**
    * Id of the SignedProperties element, set by AddTimeStampToRoot to "SigProp-" plus an
    * upper-case random UUID and used, prefixed with "#", as the URI of the last reference in
    * SignXADES.
    */
   private String propId;
   /**
    * Set to the created QualifyingProperties in AddTimeStampToRoot, but SignXADES reassigns it
    * from the reparsed document before moving it, because reparsing replaces every node.
    */
   private Element qualifyingPropertiesElem;
   
    /** 
     * Create new XADES signature on given byte array by signing it with given KeyCertPair
     * @param keyCert
     * @param bDoc
     * @param nodesWithRefs
     * @param append2Node
     * @return
     * @throws Exception 
     */
    public byte[] SignXADES(KeyStore.PrivateKeyEntry keyCert, byte[] bDoc, List<SigReference> nodesWithRefs, String append2Node) throws Exception {
        // The only return is after the QualifyingProperties move succeeds; every other path ends
        // in an exception, so partially signed bytes are never returned.
        try {
            // 1. Create namespace aware document
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            // Must run before newDocumentBuilder so the builder is created with these features
            // applied.
            DisableExternalEntities(dbf);
            DocumentBuilder dBuilder = dbf.newDocumentBuilder();
            InputStream inStream = new ByteArrayInputStream(bDoc);
            Document doc = dBuilder.parse(inStream);
            // Random per call: "Signature-" followed by 36 upper-case UUID characters. It becomes
            // the Id of the Signature element and the Target of QualifyingProperties, which ties
            // the two together.
            String sigId = "Signature-"+UUID.randomUUID().toString().toUpperCase();
            // Sets propId and qualifyingPropertiesElem as a side effect; the SignedProperties
            // reference built below needs propId, so this call must come first.
            AddTimeStampToRoot(doc, keyCert, sigId);
            ByteArrayOutputStream outStr = new ByteArrayOutputStream();
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer trans = tf.newTransformer();
            // Serializing and reparsing turns the plain xmlns attributes added by
            // AddTimeStampToRoot into real namespace declarations, so the reparsed elements carry
            // those namespaces when they are digested.
            trans.transform(new DOMSource(doc), new StreamResult(outStr));
            bDoc = outStr.toByteArray();
            
            // 1. Create namespace aware document
            dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            DisableExternalEntities(dbf);
            dBuilder = dbf.newDocumentBuilder();
            inStream = new ByteArrayInputStream(bDoc);
            doc = dBuilder.parse(inStream);

            // 2. Create an XMLSignature factory to sign document
            XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
            // Passing the root as parent makes sign() append the Signature element as the root's
            // last child.
            DOMSignContext dsc = new DOMSignContext(keyCert.getPrivateKey(), doc.getDocumentElement());

            // 3. Set digest for each reference in document
            DigestMethod digestMethod = fac.newDigestMethod(DigestMethod.SHA1, null);
            List<Reference> refList = new ArrayList<>();
            // Only the first element with each tag is signed, and an empty list leaves the
            // SignedProperties reference as the only one. Example: NodeName "data" with
            // ReferenceDesc "D1" gives the first data element Id="D1" and a reference to "#D1".
            for (int i=0; i<nodesWithRefs.size(); i++) {
                String nodeName = nodesWithRefs.get(i).NodeName;
                String refDesc = nodesWithRefs.get(i).ReferenceDesc;
                // Find node by name and register its Id with the DOMSignContext
                NodeList nl = doc.getElementsByTagName(nodeName);
                if (nl != null && nl.getLength() > 0) {
                    // Check if Element already has an "Id" attribute with the reference value
                    Boolean attrFind = false;
                    NamedNodeMap attributes = nl.item(0).getAttributes();
                    for (int j=0;j<attributes.getLength();j++) {
                        Node attribute = attributes.item(j);
                        // A match needs an attribute whose local name is Id and whose value
                        // already equals refDesc; an Id with a different value is overwritten
                        // below.
                        if (attribute.getLocalName() != null && attribute.getLocalName().equals("Id")) {
                            if (attribute.getNodeValue() != null && attribute.getNodeValue().equals(refDesc))
                                attrFind = true;
                        }
                    }
                    // If not than set it
                    if (!attrFind) {
                        Element e = (Element)nl.item(0);
                        e.setAttribute("Id", refDesc);
                    }
                    // Create reference
                    refList.add(fac.newReference("#" + refDesc, digestMethod));
                    // Registering the attribute as an XML ID lets sign() resolve the "#refDesc"
                    // URI to this element; without it the reference cannot be dereferenced.
                    dsc.setIdAttributeNS((Element)nl.item(0), null, "Id");
                } else {
                    // Thrown when no element has the requested tag. The general handler below
                    // catches it, logs it and rethrows it unchanged.
                    throw new XmlDocumentException("Ne najdem ustreznega vozli\ufffd\ufffda <" + nodeName + ">!");    
                }
            }
            // The Type URI marks this reference as pointing at the signed properties; propId must
            // match the Id written by AddTimeStampToRoot.
            refList.add(fac.newReference(
                "#"+propId,
                digestMethod, null,
                "http://uri.etsi.org/01903/v1.1.1#SignedProperties", null));
            // Register Id of SignedProperties element
            NodeList nlqp = doc.getElementsByTagName("SignedProperties");
            if (nlqp != null && nlqp.getLength() >= 1) {
                // The last match in document order is the block just added, because it was
                // appended as the root's last child; any SignedProperties already in the input is
                // left unregistered.
                dsc.setIdAttributeNS((Element)nlqp.item(nlqp.getLength()-1), null, "Id");
            } else {
                throw new XmlDocumentException("Ne najdem ustreznega vozli\ufffd\ufffda <SignedProperties>!");    
            }
            
            // 4. Create the SignedInfo.
            CanonicalizationMethod canonMethod = fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null);
            SignatureMethod signMethod = fac.newSignatureMethod(SignatureMethod.RSA_SHA1, null);

            SignedInfo si = fac.newSignedInfo(canonMethod, signMethod, refList);

            // 5. Create a key info object populated with the X509 certificate
            KeyInfoFactory kif = fac.getKeyInfoFactory();
            X509Certificate cert = (X509Certificate)keyCert.getCertificate();
            List x509Content = new ArrayList();
            x509Content.add(cert);
            X509Data xd = kif.newX509Data(x509Content);
            // KeyInfo carries only the signing certificate, not its chain.
            KeyInfo ki = kif.newKeyInfo(Collections.singletonList(xd));

            // 6. Create the XMLSignature and sign it
            XMLSignature xmlSignature = fac.newXMLSignature(si, ki, null, sigId, null);            
            xmlSignature.sign(dsc);
            // QualifyingProperties stays under the root until after signing, so it is moved only
            // once all digests and the signature value are computed.
            nlqp = doc.getElementsByTagName("QualifyingProperties");
            if (nlqp != null && nlqp.getLength() >= 1) {
                qualifyingPropertiesElem = (Element)nlqp.item(nlqp.getLength()-1);
                
                // Move QualifyingProperties into an Object element of the Signature
                NodeList nodeList = doc.getElementsByTagName("Signature");
                Element elementSig = null;
                for (int i=0;i<nodeList.getLength(); i++) {
                    String valueId = ((Element)nodeList.item(i)).getAttribute("Id");
                    if (sigId.equals(valueId)) {
                        elementSig = (Element)nodeList.item(i);
                        break;
                    }
                }
                if (elementSig != null) {
                    // Appended as the last child of Signature, after SignedInfo, SignatureValue
                    // and KeyInfo.
                    Element obj = doc.createElement("Object");
                    elementSig.appendChild(obj);
                    // removeChild needs QualifyingProperties to be a direct child of the root, as
                    // AddTimeStampToRoot placed it and the reparse preserved.
                    doc.getDocumentElement().removeChild(qualifyingPropertiesElem);
                    obj.appendChild(qualifyingPropertiesElem);
                    
                    outStr = new ByteArrayOutputStream();
                    tf = TransformerFactory.newInstance();
                    trans = tf.newTransformer();
                    trans.transform(new DOMSource(doc), new StreamResult(outStr));
                    return outStr.toByteArray();
                }
                else
                    throw new XmlSignatureException("Unable to find Signature element with Id: " + sigId);
           } else {
                throw new XmlDocumentException("Ne najdem ustreznega vozli\ufffd\ufffda <QualifyingProperties>!");    
           }
        }
        catch (ParserConfigurationException ex) {
            // Checked library exceptions are logged and rewrapped in this package's exception
            // types, and only the cause's message text is kept.
            Common.ConsoleLogIt(ex, false);
            throw new XmlDocumentException("Error parsing xml document (ParserConfigurationException): " + ex.getMessage());
        }
        catch (SAXException ex) {
            Common.ConsoleLogIt(ex, false);
            throw new XmlDocumentException("Error parsing xml document (SAXException):" + ex.getMessage());
        }
        catch (XMLSignatureException ex) {
            Common.ConsoleLogIt(ex, false);
            throw new XmlSignatureException("Error signing xml document (XMLSignatureException):" + ex.getMessage());
        }
        catch (MarshalException ex) {
            Common.ConsoleLogIt(ex, false);
            throw new XmlSignatureException("Error signing xml document (MarshalException):" + ex.getMessage());
        }
        catch (TransformerException ex) {
            Common.ConsoleLogIt(ex, false);
            throw new XmlDocumentException("Error serializing signed document (TransformerException):" + ex.getMessage());
        }
        catch (Exception ex) {
            // Catches everything else, including the XmlDocumentException and
            // XmlSignatureException thrown inside the try; those are logged and rethrown
            // unchanged.
            Common.ConsoleLogIt(ex, true);
            throw ex;
        }
    }
    
    // Prevent resolving external entities and DTDs while parsing
    private static void DisableExternalEntities(DocumentBuilderFactory dbf) throws ParserConfigurationException {
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        // A parser that does not recognise this feature makes setFeature throw
        // ParserConfigurationException, which stops every method of this class before parsing.
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    }
    
    /**
     * A fresh attribute is built on every call because a DOM attribute node can belong to only one
     * element at a time. It is a plain attribute named xmlns whose value is the namespace URI.
     */
    private Attr GetUriEtsiNS(Document doc) {
        Attr attrNS = doc.createAttribute("xmlns");
        attrNS.setValue("http://uri.etsi.org/01903/v1.1.1#");
        return attrNS;        
    }
    
    /**
     * Same as GetUriEtsiNS but with the XML Signature namespace; used only for the issuer name and
     * serial number elements.
     */
    private Attr GetXmlDsigNS(Document doc) {
        Attr attrNS = doc.createAttribute("xmlns");
        attrNS.setValue(XMLSignature.XMLNS);
        return attrNS;        
    }
    
    /**
     * Builds QualifyingProperties > SignedProperties > SignedSignatureProperties, holding the
     * signing time, the signing certificate's digest and issuer/serial, and an implied signature
     * policy. The elements come from createElement and gain namespaces only after SignXADES
     * serializes and reparses the document.
     */
    private void AddTimeStampToRoot(Document doc, KeyStore.PrivateKeyEntry cert, String sigId) throws Exception {
        Element rootElem = doc.getDocumentElement();
        Element qp = doc.createElement("QualifyingProperties");
        qp.setAttributeNodeNS(GetUriEtsiNS(doc));
        qualifyingPropertiesElem = qp;
        qp.setAttribute("Target", "#" + sigId);
        
        // Appending as the root's last child is what lets SignXADES find this block as the last
        // QualifyingProperties and SignedProperties in document order.
        rootElem.appendChild(qp);
        Element sp = doc.createElement("SignedProperties");
        sp.setAttributeNodeNS(GetUriEtsiNS(doc));
        // Stored in the field so SignXADES can build the matching reference after this method
        // returns.
        propId = "SigProp-"+UUID.randomUUID().toString().toUpperCase();
        sp.setAttribute("Id", propId);
        qp.appendChild(sp);
        Element ssp = doc.createElement("SignedSignatureProperties");
        ssp.setAttributeNodeNS(GetUriEtsiNS(doc));
        sp.appendChild(ssp);
        Element st = doc.createElement("SigningTime");
        st.setAttributeNodeNS(GetUriEtsiNS(doc));
        // Current time in the default time zone; XMLGregorianCalendar.toString yields its lexical
        // dateTime form, including milliseconds and the zone offset.
        Calendar cal = Calendar.getInstance();
        GregorianCalendar gCalendar = new GregorianCalendar();
        gCalendar.setTime(cal.getTime());
        DatatypeFactory df = DatatypeFactory.newInstance();
        XMLGregorianCalendar dateTime = df.newXMLGregorianCalendar(gCalendar);
        st.setTextContent(dateTime.toString());
        ssp.appendChild(st);
        Element sc = doc.createElement("SigningCertificate");
        sc.setAttributeNodeNS(GetUriEtsiNS(doc));
        ssp.appendChild(sc);
        
        X509Certificate x509 = (X509Certificate)cert.getCertificate();
        Element cer = doc.createElement("Cert");
        cer.setAttributeNodeNS(GetUriEtsiNS(doc));
        sc.appendChild(cer);
        Element cd = doc.createElement("CertDigest");
        cd.setAttributeNodeNS(GetUriEtsiNS(doc));
        cer.appendChild(cd);
        Element dm = doc.createElement("DigestMethod");
        dm.setAttributeNodeNS(GetUriEtsiNS(doc));
        // Names SHA-1 as the algorithm of the certificate digest whose text is written below.
        dm.setAttribute("Algorithm", DigestMethod.SHA1);
        cd.appendChild(dm);
        Element dv = doc.createElement("DigestValue");
        dv.setAttributeNodeNS(GetUriEtsiNS(doc));
        dv.setTextContent(CertFactory.getThumbPrint(x509));
        cd.appendChild(dv);
        Element is = doc.createElement("IssuerSerial");
        is.setAttributeNodeNS(GetUriEtsiNS(doc));
        cer.appendChild(is);
        Element xin = doc.createElement("X509IssuerName");
        // Issuer name and serial use the XML Signature namespace, unlike every other element built
        // here.
        xin.setAttributeNodeNS(GetXmlDsigNS(doc));
        xin.setTextContent(x509.getIssuerX500Principal().toString());
        is.appendChild(xin);
        Element xsn = doc.createElement("X509SerialNumber");
        xsn.setAttributeNodeNS(GetXmlDsigNS(doc));
        xsn.setTextContent(x509.getSerialNumber().toString());
        is.appendChild(xsn);
        
        // The empty SignaturePolicyImplied child records that no explicit policy is referenced.
        Element spi = doc.createElement("SignaturePolicyIdentifier");
        spi.setAttributeNodeNS(GetUriEtsiNS(doc));
        ssp.appendChild(spi);
        Element spimp = doc.createElement("SignaturePolicyImplied");
        spimp.setAttributeNodeNS(GetUriEtsiNS(doc));
        spi.appendChild(spimp);
    }
    
    /**
     * Create new signature on given byte array using the KeyCertPair
     * @param keyCert
     * @param bDoc original file content
     * @return signed byte array
     * @throws Exception 
     */
    public byte[] SignEnveloped(KeyStore.PrivateKeyEntry keyCert, byte[] bDoc) throws Exception {
        // Everything up to KeyInfo is independent of the input; only the DOM parsed below depends
        // on bDoc.
        try {
            // 1. Create namespace aware document
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            DisableExternalEntities(dbf);
            
            XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
            DigestMethod digestMethod = fac.newDigestMethod(DigestMethod.SHA1, null);
            // The enveloped-signature transform excludes the Signature element itself from the
            // digested data, so inserting it into the document leaves the digest unchanged.
            Transform sigTrans = fac.newTransform("http://www.w3.org/2000/09/xmldsig#enveloped-signature", (TransformParameterSpec) null);
            List<Transform> transforms = Collections.singletonList(sigTrans);
            // An empty URI refers to the whole document containing the signature, so no Id
            // registration is needed, unlike in SignXADES.
            Reference ref = fac.newReference("", digestMethod, transforms, null, null);
            CanonicalizationMethod canonMethod = fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null);
            SignatureMethod signMethod = fac.newSignatureMethod(SignatureMethod.RSA_SHA1, null);
            SignedInfo si = fac.newSignedInfo(canonMethod, signMethod, Collections.singletonList(ref));
            KeyInfoFactory kif = fac.getKeyInfoFactory();
            X509Certificate cert = (X509Certificate)keyCert.getCertificate();
            List x509Content = new ArrayList();
            // X509Data holds three entries: the subject name string, the certificate and an
            // issuer-serial pair.
            x509Content.add(cert.getSubjectX500Principal().getName());
            x509Content.add(cert);
            x509Content.add(kif.newX509IssuerSerial(cert.getIssuerDN().toString(), cert.getSerialNumber()));
            
            X509Data xd = kif.newX509Data(x509Content);
            KeyInfo ki = kif.newKeyInfo(Collections.singletonList(xd));
            
            DocumentBuilder dBuilder = dbf.newDocumentBuilder();
            InputStream inStream = new ByteArrayInputStream(bDoc);
            Document doc = dBuilder.parse(inStream);
            // With the root as parent, sign() appends the Signature as the root's last child.
            DOMSignContext dsc = new DOMSignContext(keyCert.getPrivateKey(), doc.getDocumentElement());

            XMLSignature xmlSignature = fac.newXMLSignature(si, ki);
            xmlSignature.sign(dsc);
                
            ByteArrayOutputStream outStr = new ByteArrayOutputStream();
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer trans = tf.newTransformer();
            trans.transform(new DOMSource(doc), new StreamResult(outStr));

           return outStr.toByteArray();
        }
        catch (ParserConfigurationException ex) {
            Common.ConsoleLogIt(ex, false);
            throw new XmlDocumentException("Error parsing xml document (ParserConfigurationException): " + ex.getMessage());
        }
        catch (SAXException ex) {
            Common.ConsoleLogIt(ex, false);
            throw new XmlDocumentException("Error parsing xml document (SAXException):" + ex.getMessage());
        }
        catch (XMLSignatureException ex) {
            Common.ConsoleLogIt(ex, false);
            throw new XmlSignatureException("Error signing xml document (XMLSignatureException):" + ex.getMessage());
        }
        catch (MarshalException ex) {
            Common.ConsoleLogIt(ex, false);
            throw new XmlSignatureException("Error signing xml document (MarshalException):" + ex.getMessage());
        }
        catch (TransformerException ex) {
            Common.ConsoleLogIt(ex, false);
            throw new XmlDocumentException("Error serializing signed document (TransformerException):" + ex.getMessage());
        }
        catch (Exception ex) {
            Common.ConsoleLogIt(ex, true);
            throw ex;
        }
    }
    
    /**
     * If signature is not valid, throws AbortException
     * @param stage
     * @param bDoc
     * @throws Exception 
     */
    public void VerifySignature(Stage stage, byte[] bDoc) throws Exception {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            DisableExternalEntities(dbf);
            DocumentBuilder dBuilder = dbf.newDocumentBuilder();
            InputStream inStream = new ByteArrayInputStream(bDoc);
            Document doc = dBuilder.parse(inStream);
            
            // Parsing is namespace aware, so only elements in the XML Signature namespace count; a
            // Signature in another namespace or none is treated as absent.
            NodeList listSign = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
            if (listSign.getLength() <= 0) {
                // If the user agrees, the method returns normally and the unsigned document is
                // accepted.
                if (!DlgMessage.ShowQuestionDialog(stage, "The request for signature has been received from anonymous source and is not signed.", "This could be a security problem. Do you want to continue?"))
                    throw new AbortException();
            }
            else {
                // Only the first Signature element is validated; any later ones are not examined.
                Node signatureNode = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
                // The validation key is chosen by KeyValueKeySelector, which receives the stage
                // before use.
                KeyValueKeySelector keySel = new KeyValueKeySelector();
                keySel.appStage = stage;
                DOMValidateContext valContext = new DOMValidateContext(keySel, signatureNode);
                XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
                XMLSignature xmlSignature = factory.unmarshalXMLSignature(valContext);
                // validate returns true only when the signature value and every reference digest
                // verify.
                Boolean valid = xmlSignature.validate(valContext);
                if (!valid) {
                    DlgMessage.ShowMessageDialog(stage, "MDSIGN file signature is not valid!", true);
                    throw new AbortException();
                }
            }

        }
        catch (Exception ex) {
            // The AbortException from either refusal path also passes through here, so it is
            // logged before reaching the caller.
            Common.ConsoleLogIt(ex, true);
            throw ex;
        }        
    }
    
}
