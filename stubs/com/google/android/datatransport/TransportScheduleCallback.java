// Stand-in for datatransport's schedule callback (served only by Google's Maven): it hears each
// schedule's result, null on success, else the error.
package com.google.android.datatransport;

public interface TransportScheduleCallback {
    void onSchedule(Exception error);
}
