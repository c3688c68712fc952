/*
 * Pauses on volume-down to silence by watching every change under the system settings URI and
 * reading the music stream volume each time. It calls the callback's onZero only when the volume
 * has fallen to zero since the previous change it saw. The observer is created once in the
 * constructor, so its baseline is the volume at construction time. start registers the observer
 * and stop unregisters it.
 */
package com.fenvetec.raiseaudiobookplayer.play_service.sub_service;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import android.provider.Settings;

public class PauseWhenVolumeZeroService {

    private Context context;
    private Callback callback;
    private ContentObserver mSettingsContentObserver;

    public PauseWhenVolumeZeroService(Context context, Callback callback) {
        this.context = context;
        this.callback = callback;
        // The no-argument Handler binds to the constructing thread's Looper, so onChange is
        // delivered on that thread.
        mSettingsContentObserver = new SettingsContentObserver(context, new Handler());
    }


    public void start() {
        // With notifyForDescendants true, any system setting change triggers onChange, not just
        // volume, so onChange must filter by reading the volume itself.
        context.getContentResolver().registerContentObserver( Settings.System.CONTENT_URI, true, mSettingsContentObserver );
    }


    public void stop() {
        context.getContentResolver().unregisterContentObserver(mSettingsContentObserver);
    }


    // Watches system settings and reports when the music volume is lowered to zero
    public class SettingsContentObserver extends ContentObserver {
        /**
         * Last music volume seen, updated on every change, including changes that do not trigger
         * the callback.
         */
        int previousVolume;
        Context context;

        private SettingsContentObserver(Context c, Handler handler) {
            super(handler);
            context = c;
            previousVolume = ((AudioManager) c.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC);
        }

        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            int currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);

            // Moving from 3 to 0 gives a delta of 3 and fires onZero. A later unrelated setting
            // change reads 0 to 0, a delta of 0, so it does not fire again.
            int delta = previousVolume - currentVolume;

            previousVolume = currentVolume;

            if (delta > 0 && currentVolume == 0) {
                callback.onZero();
            }
        }
    }

    public interface Callback {
        void onZero();

    }
}
