// Stand-in for the InMobi SDK's logger: writes to the log.
package com.inmobi.commons.core.utilities;

import android.util.Log;

public class Logger {
    public enum InternalLogLevel { DEBUG, INTERNAL }

    public static void log(InternalLogLevel level, String tag, String message) {
        Log.println(level == InternalLogLevel.DEBUG ? Log.DEBUG : Log.VERBOSE, tag, message);
    }

    public static void logThrowable(InternalLogLevel level, String tag, String message, Throwable t) {
        log(level, tag, message + "\n" + Log.getStackTraceString(t));
    }
}
