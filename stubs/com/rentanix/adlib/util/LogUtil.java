// Stand-in for the Adlib ad SDK's logger: writes what it is told to the log.
package com.rentanix.adlib.util;

import android.util.Log;

public class LogUtil {
    private static final LogUtil instance = new LogUtil();

    public static LogUtil getInstance() {
        return instance;
    }

    public void a(Class<?> c, Throwable t) {
        Log.w(c.getSimpleName(), t);
    }

    public void b(Class<?> c, String msg) {
        Log.d(c.getSimpleName(), msg);
    }

    public void b(Class<?> c, Throwable t) {
        Log.d(c.getSimpleName(), "", t);
    }

    public void e(Class<?> c, String msg) {
        Log.e(c.getSimpleName(), msg);
    }

    public void debug(Class<?> c, String msg) {
        Log.d(c.getSimpleName(), msg);
    }

    public void info(Class<?> c, String msg) {
        Log.i(c.getSimpleName(), msg);
    }

    public void error(Class<?> c, String msg) {
        Log.e(c.getSimpleName(), msg);
    }

    public void error(Class<?> c, Throwable t) {
        Log.e(c.getSimpleName(), "", t);
    }

    public void logException(Class<?> c, Throwable t) {
        Log.e(c.getSimpleName(), "", t);
    }
}
