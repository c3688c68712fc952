/*
 * Builds the playback service's media notification and keeps the service in the foreground with
 * it. showInit(), show() and showError() each create the channel if needed and call
 * startForeground with the same id, so every call replaces the last notification; stop() removes
 * it. showInit() posts a play-only notification, and show() a full transport set whose buttons
 * send media-button intents. showError() posts a plain text notice that opens ListActivity. Both
 * player notifications need a current book. Without one, showInit() falls back to showError(),
 * while show() sends a separate error notification and leaves the foreground state unchanged.
 */
package com.fenvetec.raiseaudiobookplayer.play_service.sub_service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.NotificationCompat;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.session.MediaButtonReceiver;

import com.fenvetec.raiseaudiobookplayer.R;
import com.fenvetec.raiseaudiobookplayer.library_list_activity.ListActivity;
import com.fenvetec.raiseaudiobookplayer.play_service.MediaPlaybackService;
import com.fenvetec.raiseaudiobookplayer.services.CurrentBookProvider;
import com.fenvetec.raiseaudiobookplayer.util.ErrorTextNotificationUtil;

public class MediaNotificationService {
    private static final String MEDIA_NOTI_CHANNEL_ID = "com.fenvetec.raiseaudiobookplayer.stream_audio";
    /**
     * One id for all three notification kinds, so each startForeground call replaces the previous
     * one; it is also the request code of the error PendingIntent.
     */
    private static final int NOTIFICATION_ID = 0x27;

    private final MediaBrowserServiceCompat service;

    private final NotificationManager nm;
    private final Resources res;

    /**
     * Built once and reused; each sends its PlaybackStateCompat action as a media-button pending
     * intent built by MediaButtonReceiver.
     */
    private final NotificationCompat.Action actionPause;
    private final NotificationCompat.Action actionPlay;
    private final NotificationCompat.Action actionRewind;
    private final NotificationCompat.Action actionClose;
    private final NotificationCompat.Action actionSkipToNext;
    private final NotificationCompat.Action actionSkipToPrevious;

    public MediaNotificationService(MediaBrowserServiceCompat service) {
        this.service = service;

        res = service.getResources();
        nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

        // action titles are hardcoded
        actionPause = new NotificationCompat.Action(R.drawable.ic_pause_white_24dp,
                "Pause", MediaButtonReceiver.buildMediaButtonPendingIntent(service,
                PlaybackStateCompat.ACTION_PAUSE));
        actionPlay = new NotificationCompat.Action(R.drawable.ic_play_arrow_white_24dp,
                "Play", MediaButtonReceiver.buildMediaButtonPendingIntent(service,
                PlaybackStateCompat.ACTION_PLAY));
        actionRewind = new NotificationCompat.Action(R.drawable.ic_fast_rewind_white_24dp,
                "Rewind", MediaButtonReceiver.buildMediaButtonPendingIntent(service,
                PlaybackStateCompat.ACTION_REWIND));
        actionClose = new NotificationCompat.Action(R.drawable.ic_stop_white_24dp,
                "Stop", MediaButtonReceiver.buildMediaButtonPendingIntent(service,
                PlaybackStateCompat.ACTION_STOP));
        actionSkipToNext = new NotificationCompat.Action(R.drawable.ic_skip_next_white_24dp,
                "SkipToNext", MediaButtonReceiver.buildMediaButtonPendingIntent(service,
                PlaybackStateCompat.ACTION_SKIP_TO_NEXT));
        actionSkipToPrevious = new NotificationCompat.Action(R.drawable.ic_skip_previous_white_24dp,
                 "SkipToPrevious", MediaButtonReceiver.buildMediaButtonPendingIntent(service,
                PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS));
    }

    /**
     * Shows the initial notification with only a play action.
     */
    public void showInit(MediaSessionCompat mediaSession) {
        // Without a current book the error notice is posted instead, which still brings the
        // service to the foreground.
        if (!CurrentBookProvider.hasCurrentBook(service)) {
            showError(res.getString(R.string.no_curr_book_desc_noti));
            return;
        }

        createChannel();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(service, MEDIA_NOTI_CHANNEL_ID);
        // Compact view index 0 is the only action here, Play.
        builder
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                        .setShowActionsInCompactView(0)
                        .setMediaSession(mediaSession.getSessionToken()))
                .addAction(actionPlay)
                .setCategory(Notification.CATEGORY_TRANSPORT)
                .setPriority(Notification.PRIORITY_HIGH)
                .setShowWhen(false)
                .setSmallIcon(R.drawable.ic_play_arrow_white_24dp)
                .setContentTitle(CurrentBookProvider.getBookName(service))
                .setContentIntent(mediaSession.getController().getSessionActivity())
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setChannelId(MEDIA_NOTI_CHANNEL_ID)
                .setWhen(0);

        // Posting through startForeground marks the service as foreground with this notification
        // rather than just showing it.
        service.startForeground(NOTIFICATION_ID, builder.build());
    }

    public void show(MediaSessionCompat mediaSession, boolean isPlaying) {
        if (!CurrentBookProvider.hasCurrentBook(service)) {
           // Unlike showInit(), this path posts through a separate utility and does not call
           // startForeground.
           ErrorTextNotificationUtil.send(service, service.getString(R.string.no_curr_book),
                   service.getString(R.string.no_curr_book_desc_noti));
            return;
        }

        createChannel();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(service, MEDIA_NOTI_CHANNEL_ID);
        // Action indices follow the addAction order: 0 play or pause, 1 rewind, 2 stop, 3
        // previous, 4 next. The cancel button and swiping the notification away both send
        // ACTION_STOP.
        builder
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                        .setShowCancelButton(true)
                        .setCancelButtonIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(service,
                                PlaybackStateCompat.ACTION_STOP))
                        .setShowActionsInCompactView(0,1,2,3,4)
                        .setMediaSession(mediaSession.getSessionToken()))
                .addAction(isPlaying ? actionPause : actionPlay)
                .addAction(actionRewind)
                .addAction(actionClose)
                .addAction(actionSkipToPrevious)
                .addAction(actionSkipToNext)
                .setCategory(Notification.CATEGORY_TRANSPORT)
                .setPriority(Notification.PRIORITY_HIGH)
                .setShowWhen(false)
                .setSmallIcon(R.drawable.ic_play_arrow_white_24dp)
                .setLargeIcon(CurrentBookProvider.getLargeIconBitmap(service))
                .setContentTitle(CurrentBookProvider.getBookName(service))
                .setContentIntent(mediaSession.getController().getSessionActivity())
                .setDeleteIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(service,
                        PlaybackStateCompat.ACTION_STOP))
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setChannelId(MEDIA_NOTI_CHANNEL_ID)
                .setWhen(0);

        service.startForeground(NOTIFICATION_ID, builder.build());
    }

    public void showError(String msg) {
        // TODO reserve intent until internet connection is available
        createChannel();

        // Tapping the error notice opens the library list in a new task.
        Intent notificationIntent = new Intent(service, ListActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_UPDATE_CURRENT reuses a pending intent with the same request code and replaces its
        // extras.
        PendingIntent intent = PendingIntent.getActivity(service, NOTIFICATION_ID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(service, MEDIA_NOTI_CHANNEL_ID);
        builder
                .setContentText(msg)
                .setContentIntent(intent)
                .setSmallIcon(R.drawable.ic_play_arrow_white_24dp);

        service.startForeground(NOTIFICATION_ID, builder.build());
    }

    /**
     * Scans running services for this service's class name; the first match flagged foreground
     * returns true, otherwise false. Integer.MAX_VALUE asks for the list without a practical
     * limit.
     */
    public static boolean isAlreadyForeground(MediaPlaybackService service) {
        ActivityManager manager = (ActivityManager) service.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo serviceInfo : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (service.getClass().getName().equals(serviceInfo.service.getClassName())) {
                if (serviceInfo.foreground) return true;
            }
        }
        return false;
    }

    public void stop() {
        // Passing true also removes the notification, not just the foreground state.
        service.stopForeground(true);
    }

    private void createChannel () {
        // only versions above API level 26(8.0) need to create notification channel.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        // An existing channel is left untouched, so changes to its name, importance or sound below
        // reach only devices that have not created it yet.
        if (nm.getNotificationChannel(MEDIA_NOTI_CHANNEL_ID) != null) return;

        NotificationChannel notificationChannel = new NotificationChannel(
                MEDIA_NOTI_CHANNEL_ID,
                res.getString(R.string.noti_media_chan_name),
                NotificationManager.IMPORTANCE_LOW);

        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        notificationChannel.setShowBadge(false);
        notificationChannel.setDescription(res.getString(R.string.noti_media_chan_msg));
        notificationChannel.setSound (null, null);

        nm.createNotificationChannel(notificationChannel);
    }
}
