/*
 * Checked message-only exception; Signature throws it for parsing, serialization and
 * missing-element failures.
 */
package signature;

public class XmlDocumentException extends Exception {

    public XmlDocumentException(String message) {
        super(message);
    }
}
