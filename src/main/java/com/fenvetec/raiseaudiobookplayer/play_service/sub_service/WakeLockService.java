package com.fenvetec.raiseaudiobookplayer.play_service.sub_service;

import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps the CPU running while playing, so playback goes on with the screen off. The lock is not
 * reference counted: start may run on every play and a single stop releases it.
 */
public class WakeLockService {

    private static final String WAKE_LOCK_TAG = "raiseaudiobookplayer:playback";

    private PowerManager.WakeLock wakeLock;

    public WakeLockService(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_TAG);
        wakeLock.setReferenceCounted(false);
    }

    public void start() {
        wakeLock.acquire();
    }

    /**
     * May run without start, for example when playback closes before it ever played; releasing a
     * lock that is not held does nothing.
     */
    public void stop() {
        wakeLock.release();
    }
}
