/*
 * Binds an XML signing request to Java objects through JAXB. A root Document holds a version, a
 * list of download and upload URL pairs, an optional cookie, the transform and signature settings,
 * an optional certificate change request, a silent-mode flag and three minimum version numbers.
 * Each nested static class maps one child element and that element's own children. The propOrder
 * lists fix the order in which those elements are written and read. Apart from plain getters and
 * setters, the only logic is in two list getters. They create their list on first call, so those
 * lists are filled by adding to the returned list, since neither has a setter.
 */
package signreq;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Field access means JAXB reads and writes the fields directly, so the getters and setters below
 * serve only callers. The empty type name makes this an anonymous type local to the root element.
 * The propOrder entries are Java field names, so renaming a field without updating this list
 * breaks the binding.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "version",
    "files2Sign",
    "cookie",
    "transform",
    "signature",
    "certificateChangeRequest",
    "silentMode",
    "minWinVer",
    "minUxVer",
    "minMacVer"
})
@XmlRootElement(name = "Document")
public class Document
{
    // Every element names its namespace explicitly because the package-level schema namespace,
    // with no element form default set, qualifies only the root element. Without this attribute a
    // local element would be unqualified. The field is a primitive int, so a missing Version
    // element reads back as 0 and cannot be told apart from an explicit 0.
    @XmlElement(name = "Version", namespace = "http://www.mojdenar.si/xsd/signature/2013/10/SignReq.xsd")
    protected int version;
    // The required flag only shapes the binding metadata, and nothing in these classes rejects
    // null. A Document built in code can therefore still lack this element.
    @XmlElement(name = "Files2Sign", namespace = "http://www.mojdenar.si/xsd/signature/2013/10/SignReq.xsd", required = true)
    protected Files2Sign files2Sign;
    @XmlElement(name = "Cookie", namespace = "http://www.mojdenar.si/xsd/signature/2013/10/SignReq.xsd")
    protected Cookie cookie;
    @XmlElement(name = "Transform", namespace = "http://www.mojdenar.si/xsd/signature/2013/10/SignReq.xsd", required = true)
    protected Transform transform;
    @XmlElement(name = "Signature", namespace = "http://www.mojdenar.si/xsd/signature/2013/10/SignReq.xsd")
    protected Signature signature;
    @XmlElement(name = "CertificateChangeRequest", namespace = "http://www.mojdenar.si/xsd/signature/2013/10/SignReq.xsd")
    protected CertificateChangeRequest certificateChangeRequest;
    // Wrapper types stay null when their element is absent. So isSilentMode, getMinWinVer,
    // getMinUxVer and getMinMacVer can return null, and unboxing their results directly, for
    // example in an if test, throws a NullPointerException.
    @XmlElement(name = "SilentMode", namespace = "http://www.mojdenar.si/xsd/signature/2013/10/SignReq.xsd")
    protected Boolean silentMode;
    @XmlElement(name = "MinWinVer", namespace = "http://www.mojdenar.si/xsd/signature/2013/10/SignReq.xsd")
    protected Integer minWinVer;
    @XmlElement(name = "MinUxVer", namespace = "http://www.mojdenar.si/xsd/signature/2013/10/SignReq.xsd")
    protected Integer minUxVer;
    @XmlElement(name = "MinMacVer", namespace = "http://www.mojdenar.si/xsd/signature/2013/10/SignReq.xsd")
    protected Integer minMacVer;

    // Returns 0 when the request carried no Version element.
    public int getVersion() {
        return this.version;
    }

    public void setVersion(int value) {
        this.version = value;
    }

    public Files2Sign getFiles2Sign() {
        return this.files2Sign;
    }

    public void setFiles2Sign(Files2Sign value) {
        this.files2Sign = value;
    }

    public Cookie getCookie() {
        return this.cookie;
    }

    public void setCookie(Cookie value) {
        this.cookie = value;
    }

    public Transform getTransform() {
        return this.transform;
    }

    public void setTransform(Transform value) {
        this.transform = value;
    }

    public Signature getSignature() {
        return this.signature;
    }

    public void setSignature(Signature value) {
        this.signature = value;
    }

    public CertificateChangeRequest getCertificateChangeRequest() {
        return this.certificateChangeRequest;
    }

    public void setCertificateChangeRequest(CertificateChangeRequest value) {
        this.certificateChangeRequest = value;
    }

    // Returns null, not false, when SilentMode was absent.
    public Boolean isSilentMode() {
        return this.silentMode;
    }

    public void setSilentMode(Boolean value) {
        this.silentMode = value;
    }

    // May return null, like the other two minimum version getters, when the element was absent.
    public Integer getMinWinVer() {
        return this.minWinVer;
    }

    public void setMinWinVer(Integer value) {
        this.minWinVer = value;
    }

    public Integer getMinUxVer() {
        return this.minUxVer;
    }

    public void setMinUxVer(Integer value) {
        this.minUxVer = value;
    }

    public Integer getMinMacVer() {
        return this.minMacVer;
    }

    public void setMinMacVer(Integer value) {
        this.minMacVer = value;
    }

    // An optional block made entirely of strings. Only the serial and issuer elements are marked
    // required; the others may be absent and then stay null.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "namespace",
        "serialStrNode",
        "issuerStrNode",
        "subjectStrNode",
        "nameStrNode",
        "validFromDateNode",
        "validToDateNode",
        "publicKeyBase64StrNode"
    })
    public static class CertificateChangeRequest
    {
        @XmlElement(name = "Namespace", namespace = "http://www.mojdenar.si/xsd/signature/2013/10/SignReq.xsd")
        protected String namespace;
        @XmlElement(name = "SerialStrNode", namespace = "http://www.mojdenar.si/xsd/signature/2013/10/SignReq.xsd", required = true)
        protected String serialStrNode;
        @XmlElement(name = "IssuerStrNode", namespace = "http://www.mojdenar.si/xsd/signature/2013/10/SignReq.xsd", required = true)
        protected String issuerStrNode;
        @XmlElement(name = "SubjectStrNode", namespace = "http://www.mojdenar.si/xsd/signature/2013/10/SignReq.xsd")
        protected String subjectStrNode;
        @XmlElement(name = "NameStrNode", namespace = "http://www.mojdenar.si/xsd/signature/2013/10/SignReq.xsd")
        protected String nameStrNode;
        // The validity dates are kept as plain strings, and this class does no date parsing or
        // format check. A caller must convert them and handle any bad text itself.
        @XmlElement(name = "ValidFromDateNode", namespace = "http://www.mojdenar.si/xsd/signature/2013/10/SignReq.xsd")
        protected String validFromDateNode;
        @XmlElement(name = "ValidToDateNode", namespace = "http://www.mojdenar.si/xsd/signature/2013/10/SignReq.xsd")
        protected String validToDateNode;
        // Holds the text exactly as received, with no Base64 decoding or checking in this class.
        @XmlElement(name = "PublicKeyBase64StrNode", namespace = "http://www.mojdenar.si/xsd/signature/2013/10/SignReq.xsd")
        protected String publicKeyBase64StrNode;

        public String getNamespace() {
            return this.namespace;
        }

        public void setNamespace(String value) {
            this.namespace = value;
        }

        public String getSerialStrNode() {
            return this.serialStrNode;
        }

        public void setSerialStrNode(String value) {
            this.serialStrNode = value;
        }

        public String getIssuerStrNode() {
            return this.issuerStrNode;
        }

        public void setIssuerStrNode(String value) {
            this.issuerStrNode = value;
        }

        public String getSubjectStrNode() {
            return this.subjectStrNode;
        }

        public void setSubjectStrNode(String value) {
            this.subjectStrNode = value;
        }

        public String getNameStrNode() {
            return this.nameStrNode;
        }

        public void setNameStrNode(String value) {
            this.nameStrNode = value;
        }

        public String getValidFromDateNode() {
            return this.validFromDateNode;
        }

        public void setValidFromDateNode(String value) {
            this.validFromDateNode = value;
        }

        public String getValidToDateNode() {
            return this.validToDateNode;
        }

        public void setValidToDateNode(String value) {
            this.validToDateNode = value;
        }

        public String getPublicKeyBase64StrNode() {
            return this.publicKeyBase64StrNode;
        }

        public void setPublicKeyBase64StrNode(String value) {
            this.publicKeyBase64StrNode = value;
        }
    }


    // A name and value pair whose two elements are both marked required. The class stores them as
    // given, without escaping or checks.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "name",
        "value"
    })
    public static class Cookie
    {
        @XmlElement(name = "Name", namespace = "http://www.mojdenar.si/xsd/signature/2013/10/SignReq.xsd", required = true)
        protected String name;
        @XmlElement(name = "Value", namespace = "http://www.mojdenar.si/xsd/signature/2013/10/SignReq.xsd", required = true)
        protected String value;

        public String getName() {
            return this.name;
        }

        public void setName(String value) {
            this.name = value;
        }

        public String getValue() {
            return this.value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }


    // Wraps the file list, and propOrder places the optional access flag before the repeated Files
    // elements.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "useCertInEnvelope4Access",
        "files"
    })
    public static class Files2Sign
    {
        // A Boolean wrapper, so isUseCertInEnvelope4Access returns null when the element is
        // absent.
        @XmlElement(name = "UseCertInEnvelope4Access", namespace = "http://www.mojdenar.si/xsd/signature/2013/10/SignReq.xsd")
        protected Boolean useCertInEnvelope4Access;
        // Each list entry is written as its own Files element, so two entries produce two sibling
        // Files elements with no extra wrapper around them.
        @XmlElement(name = "Files", namespace = "http://www.mojdenar.si/xsd/signature/2013/10/SignReq.xsd", required = true)
        protected List<Files> files;

        public Boolean isUseCertInEnvelope4Access() {
            return this.useCertInEnvelope4Access;
        }

        public void setUseCertInEnvelope4Access(Boolean value) {
            this.useCertInEnvelope4Access = value;
        }

        // There is no setter for this list. Callers add entries to the returned live list, and
        // JAXB fills that same list when reading.
        public List<Files> getFiles() {
            // Lazy creation means this getter never returns null, even for a request with no Files
            // elements. An empty list then means none were present.
            if (this.files == null) {
                this.files = new ArrayList<>();
            }
            return this.files;
        }


        // Holds one download URL and one upload URL. Both are required elements, kept as
        // unvalidated strings.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "downloadURL",
            "uploadURL"
        })
        public static class Files
        {
            @XmlElement(name = "DownloadURL", namespace = "http://www.mojdenar.si/xsd/signature/2013/10/SignReq.xsd", required = true)
            protected String downloadURL;
            @XmlElement(name = "UploadURL", namespace = "http://www.mojdenar.si/xsd/signature/2013/10/SignReq.xsd", required = true)
            protected String uploadURL;

            public String getDownloadURL() {
                return this.downloadURL;
            }

            public void setDownloadURL(String value) {
                this.downloadURL = value;
            }

            public String getUploadURL() {
                return this.uploadURL;
            }

            public void setUploadURL(String value) {
                this.uploadURL = value;
            }
        }
    }


    // Signature settings in which the search option and signature type are required strings and
    // the rest are optional. The method names are free strings and are not checked against any
    // list of algorithms here.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "certificateSearchOption",
        "signatureType",
        "detachedSignature",
        "signatureMethod",
        "digestMethod",
        "includeCertPublicKey"
    })
    public static class Signature
    {
        @XmlElement(name = "CertificateSearchOption", namespace = "http://www.mojdenar.si/xsd/signature/2013/10/SignReq.xsd", required = true)
        protected String certificateSearchOption;
        @XmlElement(name = "SignatureType", namespace = "http://www.mojdenar.si/xsd/signature/2013/10/SignReq.xsd", required = true)
        protected String signatureType;
        // Null unless the request contains a DetachedSignature element.
        @XmlElement(name = "DetachedSignature", namespace = "http://www.mojdenar.si/xsd/signature/2013/10/SignReq.xsd")
        protected DetachedSignature detachedSignature;
        @XmlElement(name = "SignatureMethod", namespace = "http://www.mojdenar.si/xsd/signature/2013/10/SignReq.xsd")
        protected String signatureMethod;
        @XmlElement(name = "DigestMethod", namespace = "http://www.mojdenar.si/xsd/signature/2013/10/SignReq.xsd")
        protected String digestMethod;
        // A Boolean wrapper, so isIncludeCertPublicKey may return null when the element is absent.
        @XmlElement(name = "IncludeCertPublicKey", namespace = "http://www.mojdenar.si/xsd/signature/2013/10/SignReq.xsd")
        protected Boolean includeCertPublicKey;

        public String getCertificateSearchOption() {
            return this.certificateSearchOption;
        }

        public void setCertificateSearchOption(String value) {
            this.certificateSearchOption = value;
        }

        public String getSignatureType() {
            return this.signatureType;
        }

        public void setSignatureType(String value) {
            this.signatureType = value;
        }

        public DetachedSignature getDetachedSignature() {
            return this.detachedSignature;
        }

        public void setDetachedSignature(DetachedSignature value) {
            this.detachedSignature = value;
        }

        public String getSignatureMethod() {
            return this.signatureMethod;
        }

        public void setSignatureMethod(String value) {
            this.signatureMethod = value;
        }

        public String getDigestMethod() {
            return this.digestMethod;
        }

        public void setDigestMethod(String value) {
            this.digestMethod = value;
        }

        public Boolean isIncludeCertPublicKey() {
            return this.includeCertPublicKey;
        }

        public void setIncludeCertPublicKey(Boolean value) {
            this.includeCertPublicKey = value;
        }


        // Names the node the signature is appended to, gives an optional namespace for that node,
        // and lists the references.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "appendSignature2NodeName",
            "appendSignature2NodeNamespace",
            "references"
        })
        public static class DetachedSignature
        {
            @XmlElement(name = "AppendSignature2NodeName", namespace = "http://www.mojdenar.si/xsd/signature/2013/10/SignReq.xsd", required = true)
            protected String appendSignature2NodeName;
            // Optional, and stays null when absent. A caller must decide how to treat a node name
            // that has no namespace.
            @XmlElement(name = "AppendSignature2NodeNamespace", namespace = "http://www.mojdenar.si/xsd/signature/2013/10/SignReq.xsd")
            protected String appendSignature2NodeNamespace;
            // As with the Files list, each entry marshals as a separate References element.
            @XmlElement(name = "References", namespace = "http://www.mojdenar.si/xsd/signature/2013/10/SignReq.xsd", required = true)
            protected List<References> references;

            public String getAppendSignature2NodeName() {
                return this.appendSignature2NodeName;
            }

            public void setAppendSignature2NodeName(String value) {
                this.appendSignature2NodeName = value;
            }

            public String getAppendSignature2NodeNamespace() {
                return this.appendSignature2NodeNamespace;
            }

            public void setAppendSignature2NodeNamespace(String value) {
                this.appendSignature2NodeNamespace = value;
            }

            // Uses the same lazy pattern as getFiles, so it never returns null. The returned list
            // is the one JAXB marshals, so changing it changes the output.
            public List<Document.Signature.DetachedSignature.References> getReferences() {
                if (this.references == null) {
                    this.references = new ArrayList<>();
                }
                return this.references;
            }


            // Each entry wraps a single Reference string. A list of N entries yields N References
            // elements, each holding one Reference child.
            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "", propOrder = {
                "reference"
            })
            public static class References
            {
                @XmlElement(name = "Reference", namespace = "http://www.mojdenar.si/xsd/signature/2013/10/SignReq.xsd", required = true)
                protected String reference;

                public String getReference() {
                    return this.reference;
                }

                public void setReference(String value) {
                    this.reference = value;
                }
            }
        }
    }


    // Transform settings in which Enable is a primitive while the two other fields are optional
    // wrappers or strings.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "enable",
        "useCertInEnvelope4Access",
        "useGenericVisualizationFromURL"
    })
    public static class Transform
    {
        // A primitive boolean, so an absent Enable element reads as false. Because a primitive is
        // never null, marshalling always writes this element.
        @XmlElement(name = "Enable", namespace = "http://www.mojdenar.si/xsd/signature/2013/10/SignReq.xsd")
        protected boolean enable;
        @XmlElement(name = "UseCertInEnvelope4Access", namespace = "http://www.mojdenar.si/xsd/signature/2013/10/SignReq.xsd")
        protected Boolean useCertInEnvelope4Access;
        // Kept as a string and not parsed or checked as a URL here.
        @XmlElement(name = "UseGenericVisualizationFromURL", namespace = "http://www.mojdenar.si/xsd/signature/2013/10/SignReq.xsd")
        protected String useGenericVisualizationFromURL;

        public boolean isEnable() {
            return this.enable;
        }

        public void setEnable(boolean value) {
            this.enable = value;
        }

        // Returns null when the element is absent, unlike isEnable, which falls back to false.
        public Boolean isUseCertInEnvelope4Access() {
            return this.useCertInEnvelope4Access;
        }

        public void setUseCertInEnvelope4Access(Boolean value) {
            this.useCertInEnvelope4Access = value;
        }

        public String getUseGenericVisualizationFromURL() {
            return this.useGenericVisualizationFromURL;
        }

        public void setUseGenericVisualizationFromURL(String value) {
            this.useGenericVisualizationFromURL = value;
        }
    }
}
