// Stand-in for the datatransport runtime's event, known to the project only by its obfuscated name
// (n0.h_2): `a` is the event's payload.
package n0;

public class h_2 {
    public final String a;

    public h_2(String payload) {
        this.a = payload;
    }
}
