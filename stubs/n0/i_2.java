// Stand-in for the datatransport runtime's transport context, known to the project only by its
// obfuscated name (n0.i_2): `a` is the name of the backend that carries its events.
package n0;

public class i_2 {
    public final String a;

    public i_2(String backendName) {
        this.a = backendName;
    }
}
