// Stand-in for a library-internal class that the project reaches only by its obfuscated name
// (androidx.lifecycle.k_2): it throws the argument and null failures that its callers report, and
// as a transport schedule callback it hears each schedule's result (null on success, else the error).
package androidx.lifecycle;

public class k_2 {
    public void onSchedule(Exception error) {
    }

    public static void j(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void l(String message) {
        throw new NullPointerException(message);
    }
}
