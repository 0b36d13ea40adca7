// Stand-in for the InMobi SDK's telemetry: writes each event to the log.
package com.inmobi.commons.core.events;

import android.util.Log;

import java.util.Map;

public class EventTracker {
    private static final EventTracker instance = new EventTracker();

    public static EventTracker getInstance() {
        return instance;
    }

    public void trackEvent(String component, String name, Map<String, Object> payload) {
        Log.i("EventTracker", component + " " + name + " " + payload);
    }
}
