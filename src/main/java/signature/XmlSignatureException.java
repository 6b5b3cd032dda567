/*
 * Checked message-only exception; Signature throws it when signing fails or its Signature is
 * missing.
 */
package signature;

public class XmlSignatureException extends Exception {

    public XmlSignatureException(String message) {
        super(message);
    }
}
