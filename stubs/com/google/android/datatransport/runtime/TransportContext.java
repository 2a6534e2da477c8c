// Stand-in for the datatransport runtime's transport context (served only by Google's Maven): it
// names the backend that carries its events.
package com.google.android.datatransport.runtime;

public class TransportContext {
    private final String backendName;

    public TransportContext(String backendName) {
        this.backendName = backendName;
    }

    public String getBackendName() {
        return backendName;
    }
}
