package com.vellezo.videoconverter;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.provider.Settings;

import app.device.CountryResolver;
import app.device.ForegroundCompat;

import java.io.File;

/**
 * The app's settings, filled once by the Application at start.
 */
public class AppConfig {
    /**
     * 0 while the engine is checked, 1 when it works, -1 when it does not.
     */
    public static volatile int state = 0;
    public static String versionName;
    public static int versionCode;
    // a placeholder: the pref "t.h" gives the settings server
    public static String serverHost = "http://settings.invalid";
    public static String country;
    public static String updateUrlFormat = "market://details?id=%s";
    public static String appCode;
    /**
     * Built from the placeholder when the class loads, so later changes to serverHost do not reach
     * it.
     */
    public static String fallbackUrl = serverHost + "/";
    public static String rootPath;
    public static String[] externalPaths = new String[0];

    /**
     * Must run before canNavigateUp, whose startsWith throws NullPointerException while rootPath
     * is null.
     */
    static void init(Context context) {
        // When the package lookup fails, versionName stays null and versionCode stays 0.
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = info.versionName;
            versionCode = info.versionCode;
        } catch (Exception e) {
        }
        appCode = context.getPackageName();
        country = CountryResolver.getCountryCode2(context);
        rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        File[] dirs = ForegroundCompat.getExternalFilesDirs(context, null);
        if (dirs != null) {
            // A null directory stays a null entry, which canNavigateUp skips.
            externalPaths = new String[dirs.length];
            for (int i = 0; i < dirs.length; i++) {
                externalPaths[i] = dirs[i] != null ? dirs[i].getAbsolutePath() : null;
            }
        }
    }

    public static String keyMaterial(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Whether the folder chooser may show the given folder: only within the storage roots.
     */
    public static boolean canNavigateUp(String path) {
        if (path == null) {
            return false;
        }
        // A plain prefix test, so any path beginning with the root string passes.
        if (path.startsWith(rootPath)) {
            return true;
        }
        for (String root : externalPaths) {
            if (root != null && path.startsWith(root)) {
                return true;
            }
        }
        return false;
    }
}
