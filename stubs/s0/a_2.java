// Stand-in for the datatransport runtime's default scheduler, known to the project only by its
// obfuscated name (s0.a_2): `c` finds a backend by name, `e` runs a critical section under its lock,
// `d` holds the events stored for each transport context, and `f` is its logger.
package s0;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class a_2 {
    public static final Logger f = Logger.getLogger("DefaultScheduler");
    public final Backends c;
    public final Map<n0.i_2, List<n0.h_2>> d = new LinkedHashMap<>();
    public final Guard e = new Guard();

    public a_2(Map<String, l0.c_2> backends) {
        this.c = new Backends(backends);
    }

    public static final class Backends {
        private final Map<String, l0.c_2> backends;

        Backends(Map<String, l0.c_2> backends) {
            this.backends = backends;
        }

        public l0.c_2 a(String name) {
            return backends.get(name);
        }
    }

    public static final class Guard {
        public synchronized void f(Runnable criticalSection) {
            criticalSection.run();
        }
    }

    /** Stores an event for its context; the critical section of a scheduled event calls it. */
    public final void store(n0.i_2 transportContext, n0.h_2 event) {
        d.computeIfAbsent(transportContext, key -> new ArrayList<>()).add(event);
    }
}
