/*
 * Posts a high-priority error notification with the given title and text, expandable to show long
 * text, that opens LaunchActivity in a fresh task when tapped. Every call uses the same id, so
 * each new error replaces the previous notification. On Android O and later the error channel is
 * registered before posting; older versions post through NotificationManagerCompat.
 */
package com.fenvetec.raiseaudiobookplayer.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.fenvetec.raiseaudiobookplayer.LaunchActivity;
import com.fenvetec.raiseaudiobookplayer.R;

public class ErrorTextNotificationUtil {

    private static final String ERROR_CHANNEL_ID = "com.fenvetec.raiseaudiobookplayer.error";
    private static final int NOTI_ID = 42;

    public static void send(Context context, String title, String text) {
        Intent notificationIntent = new Intent(context, LaunchActivity.class);
        // NEW_TASK lets the activity start from a non-activity context; CLEAR_TASK drops the
        // existing task so the app restarts from its launch screen.
        notificationIntent.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK
        );
        PendingIntent pendingIntent =
                PendingIntent.getActivity(context, 0,notificationIntent,0);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, ERROR_CHANNEL_ID)
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true)
                        .setSmallIcon(R.drawable.ic_settings_white_24dp)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                        .setCategory(NotificationCompat.CATEGORY_ERROR)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel errorChannel =
                    new NotificationChannel(
                            ERROR_CHANNEL_ID,
                            context.getString(R.string.app_name),
                            importance);

            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Registered on every send and before notify, because from Android O on a notification
            // whose channel does not exist is not shown.
            notificationManager.createNotificationChannel(errorChannel);
            notificationManager.notify(NOTI_ID, mBuilder.build());
        } else {
            NotificationManagerCompat.from(context).notify(NOTI_ID, mBuilder.build());
        }
    }
}
