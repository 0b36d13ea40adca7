package com.vellezo.videoconverter;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;

import app.device.ConfigPrefs;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The host's part of running the app in Robolectric: permissions, Play services, the service's binder
 * and the main looper.
 */
public class Host {
    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Prepares the device; withPlayServices installs the Play services package. */
    public static void prepare(boolean withPlayServices) throws Exception {
        // a device's public folders and media folder lie on its primary storage
        File storage = Environment.getExternalStorageDirectory();
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.toPath());
        ShadowEnvironment.addExternalDir(storage.getPath());
        Field instance = ConfigPrefs.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);   // a singleton left by an earlier test's application
        // Made again for this test's application.
        ConfigPrefs.getInstance(app());
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (withPlayServices) {
            installPackage("com.google.android.gms");
        }
        // A real MainService is created and bindService hands back its binder, so the activity's
        // binding connects in-process.
        MainService service = Robolectric.buildService(MainService.class).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), MainService.class),
                service.onBind(null));
    }

    public static void installPackage(String name) {
        // A package name alone is enough for the app to find the package installed.
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    /** Starts MainActivity with the intent, as the system does. */
    public static MainActivity launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Runs the main looper until the condition holds; fails after the timeout. */
    public static void waitFor(String what, long timeoutMs, Callable<Boolean> condition) throws Exception {
        // Each pass idles the main looper first, so posted callbacks run on the test thread before
        // the condition is checked.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // The clock is read only after a failed check, so a condition that holds at the
            // deadline still passes.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // The pause lets worker threads move on between passes.
            Thread.sleep(20);
        }
    }
}
