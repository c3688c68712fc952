/*
 * Runs a 720-second countdown once playback pauses, and closes by calling the callback's onFinish
 * when it runs out. On each one-second tick, while the audio focus service still reports the pause
 * as resumable, it refreshes three thresholds from preferences. Once enough paused time has passed
 * it asks the callback to rewind a single time. Past a later threshold it tells the audio focus
 * service not to resume. start always calls stop first, which cancels the previous timer and
 * clears the rewind flag, so each pause gets its own countdown and at most one rewind.
 */
package com.fenvetec.raiseaudiobookplayer.play_service.sub_service;

import android.content.SharedPreferences;
import android.os.CountDownTimer;

import java.util.concurrent.TimeUnit;

public class PauseThenCloseService {
    public static final int SEC_TO_CLOSE_WHEN_PAUSED = 720;
    private Callback callback;
    private SharedPreferences prefs;
    /**
     * Set by the first rewind of a countdown and cleared by stop, so onRewind fires at most once
     * per start.
     */
    private boolean isRewinded;
    private long milliSecToDisableAutoResume;
    private long milliSecToEnableAutoRewind;
    private long milliSecRewindAmount;

    private CountDownTimer autoCloseWhenPauseTimer;

    public PauseThenCloseService(SharedPreferences prefs, Callback callback) {
        this.callback = callback;
        this.prefs = prefs;

    }

    public void start(final AudioFocusService audioFocusService) {
        stop();
        getSecsFromPref();

        // Thresholds below are compared against the remaining time l, which counts down from
        // 720000 ms.
        autoCloseWhenPauseTimer = new CountDownTimer(TimeUnit.SECONDS.toMillis(SEC_TO_CLOSE_WHEN_PAUSED), 1000) {
            long lastSecsInTens = 0;

            @Override
            public void onTick(long l) {
                // Ticks are ignored while the pause is not resumable, but the countdown keeps
                // running and onFinish still fires at the end.
                if (!audioFocusService.getIsPauseResumable()) return;

                // Re-read the preferences every ten seconds
                long secsInTens = l / 10000;
                // lastSecsInTens starts at 0 while the first tick gives about 71, so preferences
                // are also re-read on the first tick.
                if (secsInTens != lastSecsInTens) {
                    lastSecsInTens = secsInTens;
                    getSecsFromPref();
                }

                if (l <= milliSecToEnableAutoRewind && !isRewinded) {
                    isRewinded = true;
                    callback.onRewind(milliSecRewindAmount);
                }
                // This check has no flag, so setNoResume is called again on every later tick.
                if (l <= milliSecToDisableAutoResume) {
                    audioFocusService.setNoResume();
                }
            }

            @Override
            public void onFinish() {
                callback.onFinish();
            }
        };
        autoCloseWhenPauseTimer.start();
    }

    private void getSecsFromPref() {
        // Values are stored as strings, so a stored value that is not an integer makes parseInt
        // throw NumberFormatException.
        int secsToDisableAutoResume = Integer.parseInt(prefs.getString("pref_sec_disable_auto_resume", "16"));
        int secsToEnableAutoRewind = Integer.parseInt(prefs.getString("pref_sec_auto_resume_rewind", "6"));
        int secsAutoRewind = Integer.parseInt(prefs.getString("pref_sec_auto_resume_rewind_amount", "4"));

        // Thresholds are times remaining, not elapsed. With the defaults, 720 - 16 = 704 s gives
        // 704000 ms, so resume is disabled 16 s into the pause. The rewind threshold is 714000 ms,
        // so a 4000 ms rewind happens 6 s in.
        milliSecToDisableAutoResume = TimeUnit.SECONDS.toMillis(SEC_TO_CLOSE_WHEN_PAUSED - secsToDisableAutoResume);
        milliSecToEnableAutoRewind = TimeUnit.SECONDS.toMillis(SEC_TO_CLOSE_WHEN_PAUSED - secsToEnableAutoRewind);
        milliSecRewindAmount = TimeUnit.SECONDS.toMillis(secsAutoRewind);
    }

    public void stop() {
        isRewinded = false;
        if (autoCloseWhenPauseTimer != null) {
            autoCloseWhenPauseTimer.cancel();
        }
    }

    public interface Callback {
        void onRewind(long amount);

        void onFinish();

    }
}
