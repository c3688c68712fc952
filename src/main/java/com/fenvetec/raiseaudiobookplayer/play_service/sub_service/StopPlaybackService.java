/*
 * Offers two ways to end playback. The first is an in-process broadcast carrying a boolean extra:
 * the receiver registered in the constructor turns it into callback.stop, but only while playback
 * is playing or paused and a current book exists. The second is an explicit Intent addressed to
 * MediaPlaybackService: handleExplicitIntent turns it into callback.exit. The receiver stays
 * registered until stop is called.
 */
package com.fenvetec.raiseaudiobookplayer.play_service.sub_service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenvetec.raiseaudiobookplayer.play_service.MediaPlaybackService;
import com.fenvetec.raiseaudiobookplayer.play_service.playback.PlaybackController;
import com.fenvetec.raiseaudiobookplayer.services.CurrentBookProvider;

/* A helper to communicate with UI to ask to stop playback */
public class StopPlaybackService {
    private static final String EXPLICIT_INTENT_ACTION = "SERVICE_INTENT_ACTION";
    private static final String EXPLICIT_INTENT_ACTION_EXIT = "SERVICE_INTENT_ACTION_EXIT";
    private static final String IMPLICIT_INTENT_STR = "stop-playback";
    private static final String IMPLICIT_INTENT_KEY = "stopPlayback";

    private LocalBroadcastManager broadcastManager;
    private Callback callback;

    public StopPlaybackService(Context context, Callback callback) {
        broadcastManager = LocalBroadcastManager.getInstance(context);
        this.callback = callback;

        broadcastManager.registerReceiver(stopPlaybackReceiver, new IntentFilter(IMPLICIT_INTENT_STR));
    }

    private BroadcastReceiver stopPlaybackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            // The key must be present and true; a missing or false extra is ignored.
            if (extras != null && extras.containsKey(IMPLICIT_INTENT_KEY) && extras.getBoolean(IMPLICIT_INTENT_KEY)) {
                Log.d("StopPlaybackService", "Receive!");
                if (PlaybackController.getState() == PlaybackStateCompat.STATE_PLAYING
                        || PlaybackController.getState() == PlaybackStateCompat.STATE_PAUSED) {
                    // This also skips the stop when nothing is loaded, even if the playback state
                    // is playing or paused.
                    if (CurrentBookProvider.hasCurrentBook(context)) {
                        callback.stop();
                    }
                }
            }
        }
    };


    public void stop() throws NullPointerException, IllegalArgumentException {
        broadcastManager.unregisterReceiver(stopPlaybackReceiver);
    }


    public static void sendImplicitIntent(Context context) {
        // The per-second updater is halted before the broadcast, so no more position writes or
        // STATE_PLAYING publishes follow the stop request.
        PlayingStateUpdater.stop();

        Intent intent = new Intent(IMPLICIT_INTENT_STR);
        intent.putExtra(IMPLICIT_INTENT_KEY, true);
        // sendBroadcastSync runs matching receivers before it returns, so callback.stop has
        // already run, if its conditions held, when this method returns.
        LocalBroadcastManager.getInstance(context).sendBroadcastSync(intent);
    }

    /**
     * Pairs with handleExplicitIntent: the service that receives this Intent passes it there to
     * trigger exit.
     */
    public static Intent buildExplicitIntent(Context context){
        Intent intent = new Intent(context, MediaPlaybackService.class);
        intent.putExtra(EXPLICIT_INTENT_ACTION, EXPLICIT_INTENT_ACTION_EXIT);
        return intent;
    }

    public void handleExplicitIntent(Intent intent) {
        if (intent != null) {
            // Only the exit value of this extra triggers exit; other intents are ignored.
            if (intent.hasExtra(EXPLICIT_INTENT_ACTION) &&
                    intent.getStringExtra(EXPLICIT_INTENT_ACTION).equals(EXPLICIT_INTENT_ACTION_EXIT)) {
                callback.exit();
            }
        }
    }

    public interface Callback {
        void stop();

        void exit();

    }
}
