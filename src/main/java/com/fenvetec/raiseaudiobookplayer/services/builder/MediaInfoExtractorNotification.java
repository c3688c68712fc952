/*
 * Shows a low-priority progress notification while media info is extracted. The constructor
 * prepares one builder. start registers the channel and posts the notification at zero.
 * updateProgress reposts the same builder under the same ID with a new position, and stop cancels
 * it. start must run before updateProgress so the channel exists on Android 8 and later.
 */
package com.fenvetec.raiseaudiobookplayer.services.builder;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.fenvetec.raiseaudiobookplayer.R;

/**
 * Responsible for showing notification for the MediaInfoExtractorService.
 */
class MediaInfoExtractorNotification {
    /**
     * The bar has four steps, so updateProgress takes values from MIN to MAX; for example, 2 shows
     * it half full.
     */
    private static final int MAX = 4;
    private static final int MIN = 0;
    private static final String CHANNEL_ID = "MediaInfoExtractorNotification_ID";
    /**
     * One fixed ID means each notify replaces the previous notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 63;
    /**
     * The builder is reused, so each update changes only the progress value.
     */
    private NotificationCompat.Builder builder;
    private NotificationManagerCompat notificationManager;
    private Context context;

    MediaInfoExtractorNotification(Context context) {
        this.context = context;
        notificationManager = NotificationManagerCompat.from(context);
        builder = new NotificationCompat.Builder(
                context, CHANNEL_ID)
                .setOngoing(false)
                .setSmallIcon(R.drawable.ic_wait_white_24dp)
                .setContentTitle(context.getString(R.string.noti_extracting))
                .setPriority(NotificationCompat.PRIORITY_LOW);
    }

    void start() {
        createNotificationChannel();
        builder.setProgress(MAX, MIN, false);
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    void updateProgress(int progress) {
        builder.setProgress(MAX, progress, false);
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    void stop() {
        notificationManager.cancel(NOTIFICATION_ID);
    }

    /**
     * Calling this on every start is harmless, because creating a channel whose ID already exists
     * adds no second channel.
     */
    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.noti_extract_chan_title), importance);
            channel.setDescription(context.getString(R.string.noti_extract_chan_msg));
            // A null sound keeps the channel silent, so repeated progress updates make no noise.
            channel.setSound(null, null);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager =
                    context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

}
