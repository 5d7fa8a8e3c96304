/*
 * Wraps one Notification.Builder and the manager for a download notification: showNotification
 * sets its content and shows it as ongoing, updateProgress posts it again with a bar and a percent
 * text, and showCompleted turns it into a finished notification the user can clear. All three
 * reuse the same builder, so later calls keep earlier settings, and they post under the id of the
 * last showNotification.
 */
package com.telvolio.webapp.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

/**
 * One notification that shows a download's start, progress and completion.
 */
public class NotificationHelper {
    private static final String CHANNEL_ID = "download";
    private final NotificationManager manager;
    private final Notification.Builder builder;
    /**
     * Starts as the constructor's id and is replaced by each showNotification id.
     */
    private int notificationId;

    public NotificationHelper(Context context, int id) {
        notificationId = id;
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android 8 and newer require a channel; creating one that already exists changes
            // nothing, so every instance can call this, and low importance makes no sound.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "下载", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
    }

    public void showNotification(PendingIntent intent, int icon, String ticker, String title, String text,
                                 boolean sound, boolean vibrate, boolean lights, int id) {
        notificationId = id;
        // E.g. sound and lights without vibrate give DEFAULT_SOUND | DEFAULT_LIGHTS; all false
        // gives 0, no defaults.
        int defaults = (sound ? Notification.DEFAULT_SOUND : 0) | (vibrate ? Notification.DEFAULT_VIBRATE : 0)
                | (lights ? Notification.DEFAULT_LIGHTS : 0);
        builder.setContentIntent(intent).setSmallIcon(icon).setTicker(ticker).setContentTitle(title)
                .setContentText(text).setDefaults(defaults).setOngoing(true);
        manager.notify(notificationId, builder.build());
    }

    public void updateProgress(int max, int progress, boolean indeterminate) {
        // The percent is integer, e.g. max 200 and progress 50 give "25%"; multiplying before
        // dividing keeps small ratios from dropping to 0.
        builder.setProgress(max, progress, indeterminate).setContentText(progress * 100 / max + "%");
        manager.notify(notificationId, builder.build());
    }

    public void showCompleted(String text) {
        // setProgress(0, 0, false) removes the bar; no longer ongoing and auto-cancel let the user
        // swipe it away or have it cleared when tapped.
        builder.setProgress(0, 0, false).setContentText(text).setOngoing(false).setAutoCancel(true);
        manager.notify(notificationId, builder.build());
    }
}
