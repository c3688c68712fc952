/*
 * Turns taps on the home-screen widget, delivered as boolean extras on an Intent, into callback
 * calls. Play-pause toggles based on the current playback state, and rewind asks for a rewind.
 * Both act only when a current book exists. The class extends WidgetService and sets the same
 * widget manager, views and component the superclass uses.
 */
package com.fenvetec.raiseaudiobookplayer.play_service.sub_service;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.RemoteViews;

import com.fenvetec.raiseaudiobookplayer.R;
import com.fenvetec.raiseaudiobookplayer.android_widget.PlayerWidgetProvider;
import com.fenvetec.raiseaudiobookplayer.play_service.playback.PlaybackController;
import com.fenvetec.raiseaudiobookplayer.services.CurrentBookProvider;
import com.fenvetec.raiseaudiobookplayer.services.builder.LibraryBuilder;
import com.fenvetec.raiseaudiobookplayer.services.builder.MediaInfoExtractorService;

public class WidgetButtonService extends WidgetService {

    /**
     * Holds the same Context the superclass stores, under the same name.
     */
    private Context context;
    private Callback callback;

    public WidgetButtonService(Context context, Callback callback) {
        super(context);
        this.callback = callback;
        this.context = context;
        appWidgetManager = AppWidgetManager.getInstance(context);
        remoteViews = new RemoteViews(context.getPackageName(), R.layout.player_widget_activity);
        thisWidget = new ComponentName(context, PlayerWidgetProvider.class);
    }

    public void handleExplicitIntent(Intent intent) {
        if (intent != null && intent.getExtras() != null) {
            // Play-pause is checked first, so an intent with both extras set to true is handled
            // only as play-pause.
            if (intent.hasExtra("widget-play-pause") &&
                    intent.getBooleanExtra("widget-play-pause", false)) {
                if (CurrentBookProvider.hasCurrentBook(context)) {
                    // Any state other than playing, such as paused, stopped or none, is treated as
                    // a request to play.
                    if (PlaybackController.getState() != PlaybackStateCompat.STATE_PLAYING) {
                        callback.onPlay();
                        // The library refresh and media info extraction start only after onPlay
                        // has been called.
                        LibraryBuilder.updateLibrary(context);
                        MediaInfoExtractorService.start(context);
                    } else {
                        callback.onPause();
                    }
                }
            } else if (intent.hasExtra("widget-rewind") &&
                    intent.getBooleanExtra("widget-rewind", false)) {
                if (CurrentBookProvider.hasCurrentBook(context)) {
                    callback.onRewind();
                }
            }
        }
    }

    public interface Callback {
        void onRewind();

        void onPause();

        void onPlay();
    }
}
