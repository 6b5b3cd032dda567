/*
 * Checked exception carrying only a caller-supplied message, with no cause.
 */
package signature;

public class StoreNotFoundException extends Exception {

    public StoreNotFoundException(String message) {
        super(message);
    }
}
