/*
 * Requests permanent music-stream audio focus for playback and turns the system's focus changes
 * into pause, resume and stop calls on an AudioFocusCallback. The isPauseAutoResumable flag ties
 * these together. A transient loss while PlaybackController reports playing sets it and pauses,
 * and a later gain resumes only if it is still set. tryGetFocus() and setNoResume() clear it, so a
 * pause the user chose is not undone by a focus gain.
 */
package com.fenvetec.raiseaudiobookplayer.play_service.sub_service;

import android.content.Context;
import android.media.AudioManager;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import com.fenvetec.raiseaudiobookplayer.play_service.playback.PlaybackController;

/*
 *  Requests audio focus and reports focus changes to the callback.
 */
public class AudioFocusService {
    private static final String TAG = AudioFocusService.class.getName();

    private AudioManager mAudioManager;
    private AudioManager.OnAudioFocusChangeListener afChangeListener;
    /**
     * True only between a transient loss that paused playback and the next tryGetFocus() or
     * setNoResume(); a focus gain does not clear it.
     */
    private boolean isPauseAutoResumable = false;
    private AudioFocusCallback callback;

    public AudioFocusService(Context context, AudioFocusCallback callback) {
        this.callback = callback;

        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        afChangeListener = new OnAudioFocusChangeListenerImpl();
    }

    /**
     * Clearing the flag first means a gain that follows this request without a transient pause in
     * between does not call onResume. Returns false when the request is not granted.
     */
    public boolean tryGetFocus() {
        setNoResume();
        int result = mAudioManager.requestAudioFocus(afChangeListener,
                // Use the music stream.
                AudioManager.STREAM_MUSIC,
                // Request permanent focus.
                AudioManager.AUDIOFOCUS_GAIN);

        return (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
    }

    public void setNoResume() {
        isPauseAutoResumable = false;
    }

    public boolean getIsPauseResumable() {
        return isPauseAutoResumable;
    }

    public void stop() {
        mAudioManager.abandonAudioFocus(afChangeListener);
    }

    private class OnAudioFocusChangeListenerImpl implements AudioManager.OnAudioFocusChangeListener {
        @Override
        public void onAudioFocusChange(int focusState) {
            Log.i(TAG, "onAudioFocusChange state => " + focusState);

            switch (focusState) {

                //phone call. Let user to listen their book after call ends.
                case AudioManager.AUDIOFOCUS_GAIN:
                    if(isPauseAutoResumable)
                        callback.onResume();
                    break;

                //stop()
                case AudioManager.AUDIOFOCUS_LOSS:
                    // A permanent loss gives focus up here, so playback needs another
                    // tryGetFocus() before it holds focus again.
                    mAudioManager.abandonAudioFocus(afChangeListener);
                    callback.onStop();
                    break;

                //pause() (phone call, navi etc)
                // don't implement AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK because it's weird for audiobook
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK :
                    // Only a pause made while playing is marked resumable; a loss while already
                    // paused leaves the flag as it was.
                    if (PlaybackController.getState() == PlaybackStateCompat.STATE_PLAYING) {
                        isPauseAutoResumable = true;
                        callback.onPause();
                    }
                    break;
            }
        }
    }

    // event should be handled on MediaPlaybackService
    public interface AudioFocusCallback {
        void onResume();
        void onPause();
        void onStop();
    }
}
