/*
 * Checked exception that carries only a message describing the failure.
 */
package signature;

public class CertNotFoundException extends Exception {
    public CertNotFoundException(String message) {
        super(message);
    }
}
