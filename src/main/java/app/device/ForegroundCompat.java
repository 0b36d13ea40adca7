/*
 * Calls Context methods by name through reflection, so the same code runs whether or not the
 * running platform offers them. Each public helper tries the newer method and falls back or
 * returns a marker value when the lookup or the call throws. startForeground and stopForeground
 * fall back to setForeground(boolean), and getExternalFilesDirs returns null. invokeMethod does
 * the lookup and the call for all of them.
 */
package app.device;

import android.app.Notification;
import android.content.Context;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reflection helpers for foreground service control and external file directories.
 */
public class ForegroundCompat {
    private static final String[] foregroundModes = new String[]{
            "OFF",
            "ON",
            "ON_DEMAND",
    };

    public static boolean startForeground(Context context, int foregroundId, Notification notification) {
        boolean foreground = true;
        try {
            invokeMethod(context, "startForeground", new Class<?>[]{Integer.TYPE,
                            Notification.class},
                    new Object[]{foregroundId, notification});
        } catch (Exception ex) {
            try {
                invokeBoolean(context, "setForeground", true);
            } catch (Exception ex1) {
                // NOOP
            }

            // false tells the caller that the service got at most the older setForeground
            // treatment.
            foreground = false;
        }

        return foreground;
    }

    public static boolean stopForeground(Context context, boolean removeNotification) {
        boolean stopped = false;
        try {
            invokeBoolean(context, "stopForeground", removeNotification);

            // Reached only when stopForeground(boolean) exists and ran without throwing.
            stopped = true;
        } catch (Exception ex) {
            // Fallback to setForeground(false)
            try {
                invokeBoolean(context, "setForeground", false);
            } catch (Exception ex1) {
                // NOOP
            }
        }

        return stopped;
    }

    public static File[] getExternalFilesDirs(Context context, String type) {
        File[] paths = null;
        try {
            paths = (File[]) invokeString(context, "getExternalFilesDirs", type);
        } catch (Exception ex) {
            // NOOP
        }

        return paths;
    }

    public static Object invokeBoolean(Object receiver, String methodName, boolean arg) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        return invokeMethod(receiver, methodName, new Class[]{boolean.class}, new Object[]{arg});
    }

    public static Object invokeString(Object receiver, String methodName, String arg) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        return invokeMethod(receiver, methodName, new Class[]{String.class}, new Object[]{arg});
    }

    public static Object invokeMethod(Object receiver, String methodName, Class[] argTypes, Object[] args) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // getMethod finds public methods, inherited ones included, that match the exact parameter
        // types. A missing one throws NoSuchMethodException, and an exception raised inside the
        // target arrives wrapped in InvocationTargetException.
        Method method = receiver.getClass().getMethod(methodName, argTypes);
        return method.invoke(receiver, args);
    }
}
