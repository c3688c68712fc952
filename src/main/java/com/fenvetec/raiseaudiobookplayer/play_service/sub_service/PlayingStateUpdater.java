/*
 * Keeps a playing media session current by posting a runnable once a second on one static Handler.
 * Each run records the current stream position and republishes STATE_PLAYING. All state is static,
 * so there is one updater per process. start always calls stop first, so pending posts from an
 * earlier run never overlap with a new one.
 */
package com.fenvetec.raiseaudiobookplayer.play_service.sub_service;

import android.content.Context;
import android.os.Handler;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.fenvetec.raiseaudiobookplayer.play_service.PlaybackUtilityService;
import com.fenvetec.raiseaudiobookplayer.play_service.playback.PlaybackController;
import com.fenvetec.raiseaudiobookplayer.services.CurrentBookProvider;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class PlayingStateUpdater {
    // Update the current position every second
    private static final int PULSE = 1000;  // interval
    private static final int INITIAL_DELAY = PULSE;
    private static Runnable runnable = null;
    /**
     * Created when the class is first loaded, so it binds to the Looper of whichever thread first
     * touches this class.
     */
    private static final Handler playbackStateUpdateHandler = new Handler();
    private static final AtomicBoolean shouldContinue = new AtomicBoolean(false);
    /**
     * With a 1000 ms pulse, the position is persisted every 180 runs, about every three minutes.
     * The other 179 runs only use the transient setter.
     */
    private static final int MAX_COUNT = 180;
    private static final AtomicInteger counter = new AtomicInteger(0);

    public static void start(Context context, MediaSessionCompat mediaSession) {
        stop();
        shouldContinue.set(true);
        counter.set(0);
        runnable = new Runnable() {
            @Override
            public void run() {
                if (shouldContinue.get()) {
                    try {
                        // Persist the position every MAX_COUNT pulses, otherwise keep it transient
                        if (counter.incrementAndGet() >= MAX_COUNT) {
                            counter.set(0);
                            CurrentBookProvider.setCurrentBookPosition(context, PlaybackController.getCurrentStreamPosition(context));
                        } else {
                            CurrentBookProvider.setCurrentPositionTransient(context, PlaybackController.getCurrentStreamPosition(context));
                        }
                        mediaSession.setPlaybackState(
                                PlaybackUtilityService.buildState(PlaybackStateCompat.STATE_PLAYING, context));
                    } catch (NullPointerException npe) {
                        // The repost below still happens once, but that next run sees the flag as
                        // false and ends the loop without reposting.
                        shouldContinue.set(false);
                    }
                    playbackStateUpdateHandler.postDelayed(this, PULSE);
                }
            }
        };
        playbackStateUpdateHandler.postDelayed(runnable, INITIAL_DELAY);
    }

    public static void stop() {
        shouldContinue.set(false);
        counter.set(0);
        // A null token removes every pending post on this shared handler, including any queued by
        // an earlier start.
        playbackStateUpdateHandler.removeCallbacksAndMessages(null);
        runnable = null;
    }

}
