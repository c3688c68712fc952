/*
 * Calls a callback whenever Android broadcasts that audio is about to become noisy, such as when
 * headphones are unplugged, but only while the receiver is registered between start() and stop().
 */
package com.fenvetec.raiseaudiobookplayer.play_service.sub_service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

public class BecomeNoisyService {
    // when the user disconnect earphone, stop audio. Just like most music player app.
    private BroadcastReceiver mNoisyReceiver;
    private Service service;

    public interface BecomeNoisyCallback {
        public void onReceive();
    }

    public BecomeNoisyService(final Service service, final BecomeNoisyCallback callback) {
        this.service = service;

        mNoisyReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                callback.onReceive();
            }
        };
    }

    public void start() {
        IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        // Registered on the application context, so stop() unregisters from that same context.
        service.getApplication().registerReceiver(mNoisyReceiver, filter);
    }

    public void stop() {
        // Calling stop() before start(), or twice, throws IllegalArgumentException; catching it
        // lets stop() be called in any state.
        try {
            service.getApplication().unregisterReceiver(mNoisyReceiver);
        } catch (IllegalArgumentException e) {
            // receiver was not registered
        }
    }
}
