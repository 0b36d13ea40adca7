package app.device;

import android.util.Log;

public class Logger {
    public static String TAG = "northfield";

    /**
     * Retrieves the caller signature.
     *
     * @param level index of the caller in the current stack trace
     * @return caller signature in the form of {class}.{method}()
     */
    public static String callerTag(int level) {
        // The level counts frames from getStackTrace itself. Level 3 in the log methods skips
        // getStackTrace, callerTag and the log method to reach their caller.
        StackTraceElement[] ste = Thread.currentThread().getStackTrace();
        String cname = ste[level].getClassName();
        // Keeps only the simple class name, for example "a.b.Foo" becomes "Foo.run()".
        return cname.substring(cname.lastIndexOf('.') + 1) + "." + ste[level].getMethodName() + "()";
    }

    public static void logDebug(String pattern, Object ... args) {
        Log.d(TAG, callerTag(3) + " " + String.format(pattern, args));
    }

    public static void logError(Throwable e) {
        Log.e(TAG, callerTag(3), e);
    }
}
