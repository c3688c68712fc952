/*
 * Runs a sleep countdown whose length comes from a preference in seconds. Each second it
 * broadcasts the remaining milliseconds over LocalBroadcastManager, and at zero it calls
 * callback.finish. Every field is static, so the most recently constructed instance's prefs,
 * callback and broadcast manager serve all static methods. cancel, reStart and resetTimerIfRunning
 * set isOn and then send a start broadcast. The instance's receiver turns that into a restart,
 * only while playing, or into a cleared display and cancelled timer. The receiver is registered in
 * the constructor and removed in stop.
 */
package com.fenvetec.raiseaudiobookplayer.play_service.sub_service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenvetec.raiseaudiobookplayer.play_service.playback.PlaybackController;

import java.util.concurrent.TimeUnit;

public class SleepTimerService {
    private static final String TAG = SleepTimerService.class.getCanonicalName();
    private static Callback callback;
    private static boolean isOn = false;
    /**
     * Consumed by the next start call, which then keeps the running timer instead of rebuilding
     * it.
     */
    private static boolean skipResetTimer = false;
    private static SharedPreferences prefs;
    private static LocalBroadcastManager broadcastManager;
    // For clock-time update
    public static final String UPDATE_TIME_INTENT_KEY = "sleeptimer-update-time-intent";
    public static final String UPDATE_TIME_VALUE = "sleeptimer-update-time-value";
    // For start
    private static final String START_INTENT_KEY = "sleeptimer-start-intent";

    private static CountDownTimer sleepTimerCloseTimer;

    public SleepTimerService(SharedPreferences prefs, Context context, Callback callback) {
        this.callback = callback;
        this.prefs = prefs;
        broadcastManager = LocalBroadcastManager.getInstance(context);

        broadcastManager.registerReceiver(sleepTimerStartMessageReceiver, new IntentFilter(START_INTENT_KEY));
    }

    // Restarts the timer while playing, or clears it when switched off
    private BroadcastReceiver sleepTimerStartMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // isOn has already been set by the static method that sent this broadcast.
            if (isOn) {
                // When not playing, isOn stays true but the timer is left unchanged.
                if (PlaybackController.getState() == PlaybackStateCompat.STATE_PLAYING) {
                    start();
                }
            } else {
                sendCurrentTick(0);
                if (sleepTimerCloseTimer != null) {
                    sleepTimerCloseTimer.cancel();
                }
            }
        }
    };

    public void start() {
        isOn = true;
        // isOn is still set to true here even when the rebuild is skipped.
        if (skipResetTimer) {
            skipResetTimer = false;
            return;
        }
        // The default of 2400 s is a 40-minute timer, or 2400000 ms.
        final int sleepTimerSecs = prefs.getInt("pref_sleep_timer_sec", 2400);
        Log.d(TAG, "buildSleepTimer with " + sleepTimerSecs);

        // The old timer is cancelled before it is replaced, so only one countdown ever sends ticks
        // or calls finish.
        if (sleepTimerCloseTimer != null) sleepTimerCloseTimer.cancel();
        sleepTimerCloseTimer = new CountDownTimer(TimeUnit.SECONDS.toMillis(sleepTimerSecs), 1000) {
            @Override
            public void onTick(long l) {
                sendCurrentTick(safeLongToInt(l));
            }

            @Override
            public void onFinish() {
                callback.finish();
            }
        };
        sleepTimerCloseTimer.start();
    }

    @SuppressWarnings("WeakerAccess")
    public static void skipNextReset(){
        skipResetTimer = true;
    }

    public void stop() {
        isOn = false;
        sendCurrentTick(0);
        if (sleepTimerCloseTimer != null) sleepTimerCloseTimer.cancel();
        // After this, cancel and reStart broadcasts no longer reach this instance.
        broadcastManager.unregisterReceiver(sleepTimerStartMessageReceiver);
    }

    public static void cancel(Context context) {
        isOn = false;
        skipResetTimer = false;
        // The receiver sees isOn as false, so it sends a zero tick and cancels the timer.
        Intent intent = new Intent(START_INTENT_KEY);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @SuppressWarnings("WeakerAccess")
    public static void reStart(Context context) {
        isOn = true;
        Intent intent = new Intent(START_INTENT_KEY);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void resetTimerIfRunning(Context context) {
        if (isOn) {
            reStart(context);
        }
    }


    public interface Callback {
        void finish();
    }

    @SuppressWarnings("WeakerAccess")
    public static boolean isDefaultSetOn(SharedPreferences prefs) {
        return prefs.getBoolean("pref_sleep_timer_toggle", false);
    }

    public static boolean isOn() {
        return isOn;
    }



    /*
        SleepTimer Broadcast methods
     */

    private void sendCurrentTick(int millis) {
        // Listeners get the remaining time in milliseconds; 0 means the timer is off or cleared.
        Intent intent = new Intent(UPDATE_TIME_INTENT_KEY);
        intent.putExtra(UPDATE_TIME_VALUE, millis);
        broadcastManager.sendBroadcast(intent);
    }

    // Values above 20 hours are reported as 0
    private int safeLongToInt(long l) {
        // With a 24-hour preference, the first ticks carry up to 86400000 ms and are sent as 0
        // until the remaining time falls to 72000000 ms.
        if (l < Integer.MIN_VALUE || l > 72000000L) {
            return 0;
        }
        return (int) l;
    }
}
