// Stand-in for the maker's analytics service: writes what it is told to the log.
package com.springwalk.analytics;

import android.util.Log;

import java.util.Arrays;

public class Analytics {
    private static final Analytics instance = new Analytics();

    public static Analytics getInstance() {
        return instance;
    }

    public void logException(Throwable t) {
        if (t != null) {
            Log.w("Analytics", t);
        }
    }

    public void logEvent(String category, String[] values) {
        Log.i("Analytics", category + " " + Arrays.toString(values));
    }

    public void logAdEvent(String network, String status, String action) {
        Log.i("Analytics", network + " " + status + " " + action);
    }

    public void flush() {
    }

    public void close() {
    }
}
