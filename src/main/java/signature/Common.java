/*
 * Detects the host operating system from the os.name property and prints exceptions or
 * informational messages to standard output inside a banner. LogIt currently forwards straight to
 * the console printer.
 */
package signature;

public class Common {

    public static enum OsType {

        Windows,
        Mac,
        Unix,
        Other;
    }

    /**
     * Tests substrings in a fixed order: Windows, then Mac, then Unix. For example "Linux"
     * lowercases to "linux", which contains "nux" and gives Unix; names that match nothing give
     * Other.
     */
    public static OsType GetOsType() {

        String _os = System.getProperty("os.name").toLowerCase();

        if ((_os.indexOf("win") >= 0)) {
            return OsType.Windows;
        } else if (_os.indexOf("mac") >= 0) {
            return OsType.Mac;
        } else if ((_os.indexOf("nix") >= 0) || (_os.indexOf("nux") >= 0)) {
            return OsType.Unix;
        } else {
            return OsType.Other;
        }

    }

    /**
     * The unhandled flag only chooses which heading is printed above the details.
     */
    public static void LogIt(Exception ex, boolean unhandled) {
        Common.ConsoleLogIt(ex, unhandled);
    }

    /**
     * Prints a blank line, a rule, the heading, the exception class, the message and the full
     * stack trace to System.out.
     */
    public static void ConsoleLogIt(Exception ex, boolean unhandled) {
        System.out.println();

        if (unhandled) {
            System.out.println("##################################################################");
            System.out.println("UNHANDLED EXCEPTION:");
        } else {
            System.out.println("##################################################################");
            System.out.println("ERROR DETAILS:");
        }

        System.out.println("ERROR TYPE:" + ex.getClass().toString());

        System.out.println("MESSAGE: " + ex.getMessage());
        System.out.print("STACK TRACE: ");
        ex.printStackTrace(System.out);

        System.out.println();
    }

    public static void ConsoleLogIt(String msg) {
        System.out.println();

        System.out.println("##################################################################");

        System.out.println("INFO:");

        System.out.println(msg);

        System.out.println();
    }

}
