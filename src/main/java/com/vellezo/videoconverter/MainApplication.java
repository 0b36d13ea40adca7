/*
 * On process start, calls ConfigPrefs.getInstance and fills AppConfig. A background thread then
 * runs "ffmpeg -version" and sets AppConfig.state to 1 on exit code 0, or to -1 on a non-zero exit
 * or any exception.
 */
package com.vellezo.videoconverter;

import android.app.Application;

import app.device.ConfigPrefs;

/**
 * Prepares the settings and checks the ffmpeg engine before the main screen uses them.
 */
public class MainApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ConfigPrefs.getInstance(this);
        AppConfig.init(this);
        new Thread() {
            public void run() {
                try {
                    Process p = new ProcessBuilder("ffmpeg", "-version").redirectErrorStream(true).start();
                    // Draining the output keeps ffmpeg from blocking on a full pipe before waitFor
                    // returns.
                    while (p.getInputStream().read() != -1) {
                    }
                    AppConfig.state = p.waitFor() == 0 ? 1 : -1;
                } catch (Exception e) {
                    AppConfig.state = -1;
                }
            }
        }.start();
    }
}
