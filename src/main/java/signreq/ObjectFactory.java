package signreq;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each Java content interface and Java element interface generated in the
 * signreq package.
 * <p>
 * An ObjectFactory allows you to programatically construct new instances of the Java representation for
 * XML content. The Java representation of XML content can consist of schema derived interfaces and classes representing
 * the binding of schema type definitions, element declarations and model groups. Factory methods for each of these
 * are provided in this class.
 */
@XmlRegistry
public class ObjectFactory
{


    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package:
     * signreq
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link Document.Signature }
     */
    public Document.Signature createDocumentSignature() {
        // Every factory method returns a new, empty instance. Nothing is shared between calls or
        // filled in beforehand.
        return new Document.Signature();
    }

    /**
     * Create an instance of {@link Document.Files2Sign }
     */
    public Document.Files2Sign createDocumentFiles2Sign() {
        return new Document.Files2Sign();
    }

    /**
     * Create an instance of {@link Document }
     */
    public Document createDocument() {
        // Document needs no element declaration method here because it carries @XmlRootElement.
        // JAXBContext.newInstance with the package name finds this registry to learn which classes
        // are bound.
        return new Document();
    }

    /**
     * Create an instance of {@link Document.Cookie }
     */
    public Document.Cookie createDocumentCookie() {
        return new Document.Cookie();
    }

    /**
     * Create an instance of {@link Document.CertificateChangeRequest }
     */
    public Document.CertificateChangeRequest createDocumentCertificateChangeRequest() {
        return new Document.CertificateChangeRequest();
    }

    /**
     * Create an instance of {@link Document.Transform }
     */
    public Document.Transform createDocumentTransform() {
        return new Document.Transform();
    }

    /**
     * Create an instance of {@link Document.Files2Sign.Files }
     */
    public Document.Files2Sign.Files createDocumentFiles2SignFiles() {
        return new Document.Files2Sign.Files();
    }

    /**
     * Create an instance of {@link Document.Signature.DetachedSignature.References }
     */
    public Document.Signature.DetachedSignature.References createDocumentSignatureDetachedSignatureReferences() {
        return new Document.Signature.DetachedSignature.References();
    }

    /**
     * Create an instance of {@link Document.Signature.DetachedSignature }
     */
    public Document.Signature.DetachedSignature createDocumentSignatureDetachedSignature() {
        return new Document.Signature.DetachedSignature();
    }

}
