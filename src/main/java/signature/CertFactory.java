/*
 * Finds a certificate entry in a KeyStore by serial number and issuer, then fetches its private
 * key entry or certificate, with matching rules and passwords that depend on osType. A static
 * helper turns a certificate's SHA-1 digest into Base64 text. osType must be set before FindCert
 * or GetPrivateKey are called, since a null value takes the non-Mac branches.
 */
package signature;

import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Enumeration;

public class CertFactory {

    /**
     * Hashes the certificate's DER encoding with SHA-1, which gives a 20-byte digest and therefore
     * 28 Base64 characters. Crypto.GetSec keeps the first 8 of them.
     */
    public static String getThumbPrint(X509Certificate cert) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        byte[] der = cert.getEncoded();
        md.update(der);
        byte[] digest = md.digest();
        return new String(Base64.getEncoder().encode(digest), "UTF-8");
    }

    public Common.OsType osType;

    /**
     * Walks the aliases in the store's order and returns the first one whose certificate matches,
     * or null if none does. Both sides are lowercased, the serial is compared as unpadded hex
     * (serial 255 becomes "ff"), and the issuer is compared as the issuer DN string.
     */
    public String FindCert(KeyStore store, String certSerial, String certIssuer) throws Exception {

        String _certAlias = null;

        Enumeration<String> _aliases = store.aliases();

        while (_aliases.hasMoreElements()) {

            String _alias = _aliases.nextElement();

            if (this.osType == Common.OsType.Mac) {
                if (store.isKeyEntry(_alias)) {
                    X509Certificate _tmpCert = (X509Certificate) store.getCertificate(_alias);
                    if (_tmpCert != null) {
                        String _issuer = _tmpCert.getIssuerDN().toString().toLowerCase();
                        String _serial = _tmpCert.getSerialNumber().toString(16).toLowerCase();

                        // On Mac only key entries are checked, and containment is enough, so a
                        // certSerial of "00ff" matches a certificate serial of "ff".
                        if (certSerial.toLowerCase().contains(_serial.trim())) {
                            if (certIssuer.toLowerCase().contentEquals(_issuer)) {
                                _certAlias = _alias;
                                break;
                            }
                        }
                    }
                }
            } else {
                X509Certificate _tmpCert = (X509Certificate) store.getCertificate(_alias);

                if (_tmpCert != null) {
                    String _issuer = _tmpCert.getIssuerDN().toString().toLowerCase();
                    String _serial = _tmpCert.getSerialNumber().toString(16).toLowerCase();

                    // Exact equality here, so a certSerial with leading zeros such as "00ff" does
                    // not match "ff"; entries of any type that hold a certificate are considered.
                    if (certSerial.toLowerCase().contentEquals(_serial)) {
                        if (certIssuer.toLowerCase().contentEquals(_issuer)) {
                            _certAlias = _alias;
                            break;
                        }
                    }

                }

            }
        }

        return _certAlias;
    }

    /**
     * Mac keychain entries are opened with the certificate password and other stores with the
     * store password. The cast throws ClassCastException if the alias holds an entry that is not a
     * private key entry.
     */
    public KeyStore.PrivateKeyEntry GetPrivateKey(KeyStore store, String alias, String storePasswd, String certPasswd) throws Exception {

        KeyStore.PrivateKeyEntry keyEntry = null;

        if (this.osType == Common.OsType.Mac) {
            keyEntry = (KeyStore.PrivateKeyEntry) store.getEntry(alias, new KeyStore.PasswordProtection(certPasswd.toCharArray()));
        } else {
            keyEntry = (KeyStore.PrivateKeyEntry) store.getEntry(alias, new KeyStore.PasswordProtection(storePasswd.toCharArray()));
        }

        return keyEntry;
    }

    /**
     * Returns the certificate stored under alias, or null when the store has none for it.
     */
    public Certificate GetCertificate(KeyStore store, String alias, String storePasswd) throws Exception {

        Certificate cert = null;

        if (this.osType == Common.OsType.Mac) {
            cert = store.getCertificate(alias);
        } else {
            cert = store.getCertificate(alias);
        }

        return cert;
    }

}
