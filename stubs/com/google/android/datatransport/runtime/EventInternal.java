// Stand-in for the datatransport runtime's event (served only by Google's Maven): `payload` is the
// event's payload.
package com.google.android.datatransport.runtime;

public class EventInternal {
    public final String payload;

    public EventInternal(String payload) {
        this.payload = payload;
    }
}
