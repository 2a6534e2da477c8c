// Stand-in for a library-internal class that the project reaches only by its obfuscated name
// (androidx.lifecycle.k_2): it throws the argument and null failures that its callers report.
package androidx.lifecycle;

public class k_2 {
    public static void j(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void l(String message) {
        throw new NullPointerException(message);
    }
}
