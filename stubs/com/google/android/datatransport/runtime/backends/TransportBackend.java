// Stand-in for the datatransport runtime's backend (served only by Google's Maven): a backend
// decorates each event before it is stored.
package com.google.android.datatransport.runtime.backends;

import com.google.android.datatransport.runtime.EventInternal;

public interface TransportBackend {
    EventInternal decorate(EventInternal event);
}
