/*
 * Shows one notification, id 1, for the current ConversionJob and is reached through
 * ServiceConnector.LocalBinder. startJob() stores the job and goes to the foreground with an
 * ongoing notification. updateProgress() reposts it with the job's current progress and message.
 * finishJob() leaves the foreground and posts a final, dismissible notification. buildNotification
 * reads the job field, so updateProgress() is usable only between startJob() and finishJob().
 */
package com.vellezo.videoconverter;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.device.ForegroundCompat;
import app.service.ServiceConnector;
import com.vellezo.videoconverter.model.ConversionJob;

/**
 * Keeps the app in the foreground while a job runs, with the job's progress in a notification.
 */
public class MainService extends Service {
    private static final int NOTIFICATION_ID = 1;
    private ConversionJob job;

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceConnector.LocalBinder(this);
    }

    public void startJob(ConversionJob job) {
        this.job = job;
        ForegroundCompat.startForeground(this, NOTIFICATION_ID, buildNotification(true));
    }

    public void updateProgress() {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, buildNotification(true));
    }

    public void finishJob() {
        ForegroundCompat.stopForeground(this, false);
        // Clearing job afterwards means a second finishJob() posts nothing.
        if (job != null) {      // a job with nothing to run was never started
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, buildNotification(false));
            job = null;
        }
    }

    private Notification buildNotification(boolean running) {
        // job.progress is shown against a maximum of 100. Passing running = false makes the
        // notification swipe-dismissible.
        return new Notification.Builder(this)
                .setSmallIcon(R.drawable.mc_icon)
                .setContentTitle(job.output)
                .setContentText(job.statusMessage)
                .setProgress(100, job.progress, false)
                .setOngoing(running)
                .build();
    }
}
