// Stand-in for the datatransport runtime's default scheduler (served only by Google's Maven):
// its backend registry finds a backend by name, its guard runs a critical section under its lock,
// `storedEvents` holds the events stored for each transport context, and LOGGER is its logger.
package com.google.android.datatransport.runtime.scheduling;

import com.google.android.datatransport.runtime.EventInternal;
import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.backends.TransportBackend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class DefaultScheduler {
    public static final Logger LOGGER = Logger.getLogger("DefaultScheduler");
    public final BackendRegistry backendRegistry;
    public final Map<TransportContext, List<EventInternal>> storedEvents = new LinkedHashMap<>();
    public final SynchronizationGuard guard = new SynchronizationGuard();

    public DefaultScheduler(Map<String, TransportBackend> backends) {
        this.backendRegistry = new BackendRegistry(backends);
    }

    public static final class BackendRegistry {
        private final Map<String, TransportBackend> backends;

        BackendRegistry(Map<String, TransportBackend> backends) {
            this.backends = backends;
        }

        public TransportBackend get(String name) {
            return backends.get(name);
        }
    }

    public static final class SynchronizationGuard {
        public synchronized void runCriticalSection(Runnable criticalSection) {
            criticalSection.run();
        }
    }

    /** Stores an event for its context; the critical section of a scheduled event calls it. */
    public final void store(TransportContext transportContext, EventInternal event) {
        storedEvents.computeIfAbsent(transportContext, key -> new ArrayList<>()).add(event);
    }
}
