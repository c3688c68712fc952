package com.fenvetec.raiseaudiobookplayer.android_widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.RemoteViews;

import com.fenvetec.raiseaudiobookplayer.R;
import com.fenvetec.raiseaudiobookplayer.play_service.MediaPlaybackService;
import com.fenvetec.raiseaudiobookplayer.play_service.playback.PlaybackController;
import com.fenvetec.raiseaudiobookplayer.services.CurrentBookProvider;

/**
 * Home-screen player widget: the current book's name, a rewind button and a play/pause button.
 * The buttons start MediaPlaybackService with a boolean extra that WidgetButtonService reads;
 * while playing, WidgetService keeps the icon and title up to date.
 */
public class PlayerWidgetProvider extends AppWidgetProvider {

    /**
     * PendingIntents that differ only in their extras count as the same one, so each button needs
     * its own request code or the later one replaces the earlier.
     */
    private static final int PLAY_PAUSE_REQUEST_CODE = 0;
    private static final int REWIND_REQUEST_CODE = 1;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.player_widget_activity);

        remoteViews.setOnClickPendingIntent(R.id.playBtn,
                buildServicePendingIntent(context, "widget-play-pause", PLAY_PAUSE_REQUEST_CODE));
        remoteViews.setOnClickPendingIntent(R.id.rewindBtn,
                buildServicePendingIntent(context, "widget-rewind", REWIND_REQUEST_CODE));

        if (CurrentBookProvider.hasCurrentBook(context)) {
            remoteViews.setTextViewText(R.id.title, CurrentBookProvider.getBookName(context));
        } else {
            remoteViews.setTextViewText(R.id.title, context.getString(R.string.no_curr_book_widget));
        }

        remoteViews.setImageViewResource(R.id.playBtn,
                PlaybackController.getState() == PlaybackStateCompat.STATE_PLAYING
                        ? R.drawable.ic_pause_white_24dp
                        : R.drawable.ic_play_arrow_white_24dp);

        appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);
    }

    private static PendingIntent buildServicePendingIntent(Context context, String extraKey, int requestCode) {
        Intent intent = new Intent(context, MediaPlaybackService.class);
        intent.putExtra(extraKey, true);
        // From API 26 a service started from the background must go foreground, which
        // MediaPlaybackService does on start (see MediaPlaybackService.start).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return PendingIntent.getForegroundService(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
