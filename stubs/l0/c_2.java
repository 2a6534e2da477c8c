// Stand-in for the datatransport runtime's backend, known to the project only by its obfuscated name
// (l0.c_2): a backend decorates each event before it is stored.
package l0;

import n0.h_2;

public interface c_2 {
    h_2 a(h_2 event);
}
