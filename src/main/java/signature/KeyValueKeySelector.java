/*
 * Supplies the key used to check an XML signature: select walks the KeyInfo content and returns
 * the public key of the first KeyValue entry, wrapped in a KeySelectorResult. The purpose, method
 * and context arguments are not looked at, so a KeyValue key is taken as given.
 */
package signature;

import java.security.Key;
import java.security.KeyException;
import java.security.PublicKey;

import javafx.stage.Stage;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyValue;

/**
 * Selects the public key that the signature carries in its KeyInfo/KeyValue element.
 */
public class KeyValueKeySelector extends KeySelector {

    public Stage appStage;

    @Override
    public KeySelectorResult select(KeyInfo keyInfo, KeySelector.Purpose purpose, AlgorithmMethod method, XMLCryptoContext context) throws KeySelectorException {
        if (keyInfo != null) {
            // Entries are checked in document order, and entries of any other kind are skipped.
            for (Object info : keyInfo.getContent()) {
                if (info instanceof KeyValue) {
                    try {
                        final PublicKey key = ((KeyValue) info).getPublicKey();
                        return new KeySelectorResult() {
                            @Override
                            public Key getKey() {
                                return key;
                            }
                        };
                    } catch (KeyException ex) {
                        // A KeyValue that getPublicKey cannot turn into a key is reported as a
                        // KeySelectorException, the only checked exception select declares.
                        throw new KeySelectorException(ex);
                    }
                }
            }
        }
        // Reached both for a null KeyInfo and for one without a KeyValue, so validation stops
        // instead of going on without a key.
        throw new KeySelectorException("No KeyValue element found in the signature's KeyInfo!");
    }
}
