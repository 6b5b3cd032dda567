/*
 * Finds and opens the per-user client certificate store for the configured osType and returns it
 * as a KeyStore from a PrivilegedAction. Windows and Unix read a JKS file in the Java deployment
 * security folder and open it with StorePasswd, while Mac opens the login keychain through the
 * Apple KeychainStore provider without a password. Any failure, including a missing file, is
 * printed through Common.ConsoleLogIt and produces null, so callers must check the result. osType
 * must be set first, and StorePasswd too except on Mac.
 */
package signature;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.PrivilegedAction;

public class KeyStoreReader implements PrivilegedAction<KeyStore> {

    public Common.OsType osType;
    public String StorePasswd;

    @Override
    public KeyStore run() {

        try {

            // lokacija ključnika
            String _path = System.getProperty("user.home").replace("\\", "/");

            if (this.osType == Common.OsType.Windows) {

                String _appData = null;

                try {
                    // LOCALAPPDATA is preferred, with APPDATA used when it is unset or when
                    // reading it throws. If both are missing, the literal text "null" goes into
                    // the path and the existence checks fail.
                    _appData = System.getenv("LOCALAPPDATA");

                    if (_appData == null) {
                        _appData = System.getenv("APPDATA");
                    }
                } catch (Exception _ex) {
                    _appData = System.getenv("APPDATA");
                }

                if (_appData == null) {
                    _appData = "null";
                }

                System.out.println("AppData path: " + _appData);

                // Turns a Local folder into LocalLow, so C:/Users/u/AppData/Local becomes
                // C:/Users/u/AppData/LocalLow/Sun/Java/Deployment/security/trusted.clientcerts;
                // without a /Local/ segment the folder is left as it is.
                _path = ((_appData).replace("\\", "/") + "/").replace("/Local/", "/LocalLow/") + "Sun/Java/Deployment/security/trusted.clientcerts";
                File _file = new File(_path);

                // Falls back to the file directly under the AppData folder, and throws
                // StoreNotFoundException if that file is missing too.
                if (!_file.exists()) {
                    _path = (_appData).replace("\\", "/") + "/Sun/Java/Deployment/security/trusted.clientcerts";
                    _file = new File(_path);

                    if (!_file.exists()) {
                        _path = (_appData).replace("\\", "/") + "/Sun/Java/Deployment/security/trusted.clientcerts";
                        _file = new File(_path);
                        if (!_file.exists()) {
                            throw new StoreNotFoundException("Keystore file not found: " + _path);
                        }
                    }
                }

                System.out.println("Keystore path: " + _path);

            } else if (this.osType == Common.OsType.Unix) {

                _path += "/.java/deployment/security/trusted.clientcerts";

                File _file = new File(_path);

                if (!_file.exists()) {
                    throw new StoreNotFoundException("Keystore file not found: " + _path);
                }

            } else if (this.osType == Common.OsType.Mac) {

                // Tries login.keychain-db, then login.keychain, then the user name followed by
                // .keychain in the Keychains folder; the exception message shows the folder, not a
                // file.
                _path += "/Library/Keychains/";

                System.out.println("Keystore path: " + _path);

                String _storeName = "login.keychain-db";
                File _file = new File(_path + _storeName);

                if (_file.exists()) {
                    _path += _storeName;
                } else {

                    _storeName = "login.keychain";
                    _file = new File(_path + _storeName);

                    if (_file.exists()) {
                        _path += _storeName;
                    } else {
                        _storeName = System.getProperty("user.name") + ".keychain";
                        _file = new File(_path + _storeName);
                        if (!_file.exists()) {
                            throw new StoreNotFoundException("Keystore file not found: " + _path);
                        }
                        _path += _storeName;
                    }

                }

            } else {
                throw new StoreNotFoundException("Invalid operating system. Keystore file not found!");
            }

            KeyStore _ks = null;
            // The Apple KeychainStore type needs the Apple provider and throws
            // NoSuchProviderException where it is absent; other systems use JKS, whose load fails
            // on a file that is not JKS or on a wrong password.
            if (this.osType == Common.OsType.Mac) {
                _ks = KeyStore.getInstance("KeychainStore", "Apple");
            } else {
                _ks = KeyStore.getInstance("JKS");
            }

            try (FileInputStream _in = new FileInputStream(_path)) {
                if (this.osType == Common.OsType.Mac) {
                    // The keychain is loaded with a null password; on other systems a null
                    // StorePasswd throws NullPointerException, which is logged and makes the
                    // method return null.
                    _ks.load(_in, null);
                } else {
                    _ks.load(_in, this.StorePasswd.toCharArray());
                }
            }

            return _ks;

        } catch (Exception _ex) {
            // Any failure is printed as an unhandled exception, and the caller sees only the null
            // return.
            Common.ConsoleLogIt(_ex, true);
        }

        return null;
    }

}
