// Stand-in for Play's datatransport alarm receiver (served only by Google's Maven): the project
// reads only its static field `a`, the alarm's request code.
package com.google.android.datatransport.runtime.scheduling.jobscheduling;

public class AlarmManagerSchedulerBroadcastReceiver {
    public static final int a = 0;
}
