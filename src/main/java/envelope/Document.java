package envelope;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "encrypted",
    "certificate",
    "content"
})
@XmlRootElement(name = "Document")
public class Document {

    @XmlElement(name = "Encrypted", namespace = "http://www.mojdenar.si/xsd/signature/2013/10/Envelope.xsd")
    protected boolean encrypted;
    @XmlElement(name = "Certificate", namespace = "http://www.mojdenar.si/xsd/signature/2013/10/Envelope.xsd")
    protected Document.Certificate certificate;
    @XmlElement(name = "Content", namespace = "http://www.mojdenar.si/xsd/signature/2013/10/Envelope.xsd", required = true)
    protected byte[] content;

    /**
     * Gets the value of the encrypted property.
     * 
     */
    public boolean isEncrypted() {
        return encrypted;
    }

    /**
     * Sets the value of the encrypted property.
     * 
     */
    public void setEncrypted(boolean value) {
        this.encrypted = value;
    }

    /**
     * Gets the value of the certificate property.
     * 
     * @return
     *     possible object is
     *     {@link Document.Certificate }
     *     
     */
    public Document.Certificate getCertificate() {
        return certificate;
    }

    /**
     * Sets the value of the certificate property.
     * 
     * @param value
     *     allowed object is
     *     {@link Document.Certificate }
     *     
     */
    public void setCertificate(Document.Certificate value) {
        this.certificate = value;
    }

    /**
     * Gets the value of the content property.
     * 
     * @return
     *     possible object is
     *     byte[]
     */
    public byte[] getContent() {
        return content;
    }

    /**
     * Sets the value of the content property.
     * 
     * @param value
     *     allowed object is
     *     byte[]
     */
    public void setContent(byte[] value) {
        this.content = value;
    }


    /**
     * <p>Java class for anonymous complex type.
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "serial",
        "issuer",
        "method"
    })
    public static class Certificate {

        @XmlElement(name = "Serial", namespace = "http://www.mojdenar.si/xsd/signature/2013/10/Envelope.xsd", required = true)
        protected String serial;
        @XmlElement(name = "Issuer", namespace = "http://www.mojdenar.si/xsd/signature/2013/10/Envelope.xsd", required = true)
        protected String issuer;
        @XmlElement(name = "Method", namespace = "http://www.mojdenar.si/xsd/signature/2013/10/Envelope.xsd")
        protected String method;

        /**
         * Gets the value of the serial property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getSerial() {
            return serial;
        }

        /**
         * Sets the value of the serial property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setSerial(String value) {
            this.serial = value;
        }

        /**
         * Gets the value of the issuer property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getIssuer() {
            return issuer;
        }

        /**
         * Sets the value of the issuer property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setIssuer(String value) {
            this.issuer = value;
        }

        /**
         * Gets the value of the method property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getMethod() {
            return method;
        }

        /**
         * Sets the value of the method property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setMethod(String value) {
            this.method = value;
        }

    }

}
