/*
 * Plays the current book's file through Android's MediaPlayer and keeps CurrentBookProvider's
 * stored position in step with it. play either resumes the existing player or points it at the
 * provider's current path, then prepares it. When preparation completes, the prepared callback
 * seeks to the stored position, applies balance and a quarter-strength volume from the book's EQ
 * status, and starts playback. After 200 ms it attaches the equalizer and restores the full
 * volume. While playing, position and duration come from the player; otherwise they come from the
 * provider, which pause and stop update unless a book change is flagged. setSpeed and setBoost do
 * nothing.
 */
package com.fenvetec.raiseaudiobookplayer.play_service.playback;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import com.fenvetec.raiseaudiobookplayer.play_service.MediaPlaybackService;
import com.fenvetec.raiseaudiobookplayer.services.CurrentBookProvider;
import com.fenvetec.raiseaudiobookplayer.services.EQService;

import java.io.IOException;

public class AndroidPlayback implements Playback {
    private static final String TAG = "AndroidPlayback";
    private static final float MAX_VOLUME = 1.0f;

    private MediaPlayer mMediaPlayer;
    /**
     * Refreshed each time a track is prepared. It is filled lazily while playing only if it is
     * still 0.
     */
    private int cacheDuration = 0; //duration of the prepared track
    /**
     * 50 means centred. Below 50 lowers the right channel and above 50 lowers the left, as worked
     * out in calAndSetVolumes.
     */
    private int balance = 50;

    //While starting, the volume is held at a quarter (the "deficit") and raised back after a short delay
    private float generalVolume = intVolumeToFloatGeneralVolume(80);
    /**
     * Integer volume on a 0-100 scale that the delayed task restores once the start-up deficit
     * ends.
     */
    private int beforeDeficitIntVolume = 80;
    /**
     * Holds the last lowered side computed in calAndSetVolumes. These fields are written only
     * there.
     */
    private float leftVolume = 80;
    private float rightVolume = 80;

    public AndroidPlayback() {}

    @Override
    public int getCurrentStreamPosition(Context context) {
        // Falls back to the stored position whenever the player is missing or not playing. This is
        // why pause and stop save the position before they return.
        return mMediaPlayer != null && mMediaPlayer.isPlaying() ?
            safeLongToInt(mMediaPlayer.getCurrentPosition()) : CurrentBookProvider.getCurrentPosition(context);
    }

    @Override
    public int getCurrentStreamDuration(Context context) {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            if (cacheDuration == 0) {
                cacheDuration = safeLongToInt(mMediaPlayer.getDuration());
            }
            // When the book has no total duration yet, the player's duration is saved as the
            // current track duration. Either branch returns the cached value.
            if (CurrentBookProvider.getTotalDuration(context) == 0) {
                CurrentBookProvider.setCurrentTrackDuration(context, cacheDuration);
                return cacheDuration;
            } else {
                return cacheDuration;
            }
        } else {
            return CurrentBookProvider.getTotalDuration(context);
        }
    }

    @Override
    public void play(final Context context, final int state, io.vov.vitamio.MediaPlayer.OnCompletionListener onVitamioCompletionListener, MediaPlayer.OnCompletionListener onAndroidCompletionListener, MediaPlaybackService service) {
        // The path is read once and used by both the new-player branch and the reset branch.
        final String playablePath = CurrentBookProvider.getCurrentPlayablePath(context);
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
            resetMediaPlayerToNewPath(context, playablePath);
        } else {
            // The existing player is only resumed when it was paused and no book change is
            // pending. Any other state, or a book change, stops it and loads the current path
            // again.
            if (state == PlaybackStateCompat.STATE_PAUSED && !CurrentBookProvider.isBookChange()) {
                mMediaPlayer.start();
            } else {
                mMediaPlayer.stop();
                resetMediaPlayerToNewPath(context, playablePath);
            }
        }

        // The listener and the completion callback are attached before prepare is called, so they
        // are in place when preparation finishes.
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mMediaPlayer = mp;

                int currPos = CurrentBookProvider.getCurrentPosition(context);

                // Seeking to the stored position before start makes playback resume where it was
                // last saved.
                mMediaPlayer.seekTo(currPos);
                // The EQ status chooses where balance and volume come from: fixed 50/50, the
                // global EQ set, or the book's own values. Volume is applied with the quarter
                // deficit.
                switch (CurrentBookProvider.getCurrentBookEQSetStatus(context)) {
                    case DEFAULT:
                        setBalance(50);
                        setVolumeWithDeficit(50);
                        break;
                    case USER_DEFAULT:
                        setBalance(EQService.getGlobalEQSet(context).getBalance());
                        setVolumeWithDeficit(EQService.getGlobalEQSet(context).getVolume());
                        break;
                    case CUSTOM:
                        setBalance(CurrentBookProvider.getBalance(context));
                        setVolumeWithDeficit(CurrentBookProvider.getVolume(context));
                        break;
                    case PRESET:
                        throw new RuntimeException("PRESET case not implemented.");
                }

                mMediaPlayer.start();

                // Handler() posts to the current thread's looper. For example, a volume of 80
                // starts at 0.2 and is raised to 0.8 after 200 ms. A NullPointerException from
                // starting the equalizer is logged and does not stop that raise.
                int delay = 200;
                new Handler().postDelayed(new Runnable(){
                    public void run(){
                        try {
                            EQService.startEqualizing(context, mMediaPlayer.getAudioSessionId());
                        } catch (NullPointerException e) {
                            Log.e(TAG, e.toString());
                        }
                        //Raise the volume back from the deficit
                        setVolume(beforeDeficitIntVolume);
                    }
                }, delay);
                // The duration of each newly prepared track replaces the cached one.
                cacheDuration = safeLongToInt(mMediaPlayer.getDuration());
                }
        });
        mMediaPlayer.setOnCompletionListener(onAndroidCompletionListener);
        // prepare runs synchronously. Its IOException and IllegalStateException are caught here
        // and not passed on.
        try {
            mMediaPlayer.prepare();
        } catch (IOException | IllegalStateException e) {
            //Failures to prepare are ignored
        }
    }

    @Override
    public void seekTo(Context context, int pos) {
        if (mMediaPlayer != null) {
            // The position is stored in both branches, so a seek made with no player still sets
            // the point where the next play resumes.
            mMediaPlayer.seekTo(pos);
            // Stored too, as a paused player reports the stored position.
            CurrentBookProvider.setCurrentPositionTransient(context, pos);
        } else {
            CurrentBookProvider.setCurrentPositionTransient(context, pos);
        }
    }

    @Override
    public void setSpeed(float speed) {}

    @Override
    public void pause(Context context) {
        // During a book change the stored position is left alone, so the new book's saved position
        // is not overwritten by the old stream's offset.
        if (mMediaPlayer != null) {
            mMediaPlayer.pause();
            if (!CurrentBookProvider.isBookChange()) {
                CurrentBookProvider.setCurrentPositionTransient(context, safeLongToInt(mMediaPlayer.getCurrentPosition()));
            }
        }
    }

    @Override
    public void setBoost(float db) { }

    @Override
    public void finish() {
        // Releases the player without saving the position. A later play builds a new player.
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    @Override
    public void stop(Context context) {
        // The player is paused first so its position can be saved before stop and release. Setting
        // it to null makes the next play create a fresh player.
        if (mMediaPlayer == null) return;
        mMediaPlayer.pause();
        if (!CurrentBookProvider.isBookChange())
            CurrentBookProvider.setCurrentPositionTransient(context, safeLongToInt(mMediaPlayer.getCurrentPosition()));
        mMediaPlayer.stop();
        mMediaPlayer.release();
        mMediaPlayer = null;
    }

    //Stops without saving the position
    @Override
    public void stopTransient() {
        if (mMediaPlayer != null) {
            mMediaPlayer.pause();
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    @Override
    public void setVolume(int intVolume) {
        if (mMediaPlayer != null) {
            generalVolume = intVolumeToFloatGeneralVolume(intVolume);
            calAndSetVolumes();
        }
    }

    @Override
    public void setVolumeWithDeficit(int intVolume) {
        if (mMediaPlayer != null) {
            beforeDeficitIntVolume = intVolume;
            // For example, 60 becomes 0.6 / 4 = 0.15 until the delayed task calls setVolume with
            // 60.
            generalVolume = intVolumeToFloatGeneralVolume(intVolume) / 4;
            calAndSetVolumes();
        }
    }

    @Override
    public void setBalance(int balance) {
        // With no player the new balance is dropped entirely, not kept for later.
        if (mMediaPlayer != null) {
            this.balance = balance;
            calAndSetVolumes();
        }
    }

    @Override
    public void useMPAttributeFromDefault() {
        // Default is 80, which becomes 0.8, with balance centred at 50.
        if (mMediaPlayer != null) {
            generalVolume = intVolumeToFloatGeneralVolume(80);
            balance = 50;
            calAndSetVolumes();
        }
    }

    @Override
    public void useMPAttributeFromCurrentBook(Context context) {
        if (mMediaPlayer != null) {
            generalVolume = intVolumeToFloatGeneralVolume(CurrentBookProvider.getVolume(context));
            balance = CurrentBookProvider.getBalance(context);
            calAndSetVolumes();
        }
    }

    @Override
    public void useMPAttributeFromGlobalSet(Context context) {
        if (mMediaPlayer != null) {
            generalVolume = intVolumeToFloatGeneralVolume(EQService.getGlobalEQSet(context).getVolume());
            balance = EQService.getGlobalEQSet(context).getBalance();
            calAndSetVolumes();
        }
    }

    /**
     * A missing player is created; an existing one is stopped and reset so it accepts a new data
     * source. A failure in setDataSource is logged and not rethrown.
     */
    private void resetMediaPlayerToNewPath(Context context, String newPath) {
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
        } else {
            mMediaPlayer.stop();
            mMediaPlayer.reset();
        }
        try {
            mMediaPlayer.setDataSource(newPath);
        } catch (IOException e) {
            Log.e(TAG, e.toString());
        }
    }

    //Pseudo balance by lowering the volume of one side
    private void calAndSetVolumes() {
        // With a general volume of 0.8: balance 25 gives right = 0.8 / 50 * 25 = 0.4 and left 0.8;
        // balance 75 gives left = 0.8 - 0.016 * 25 = 0.4; balance 0 or 100 silences one side.
        if (balance == 50) {
            mMediaPlayer.setVolume(generalVolume, generalVolume);
        } else if (balance < 50) {
            rightVolume = generalVolume / 50 * balance;
            mMediaPlayer.setVolume(generalVolume, rightVolume);
        } else {
            leftVolume = generalVolume - generalVolume / 50 * (balance - 50);
            mMediaPlayer.setVolume(leftVolume, generalVolume);
        }
    }

    private float intVolumeToFloatGeneralVolume(int intVolume) {
        // Maps the 0-100 scale to the player's 0.0-1.0 gain, for example 80 becomes 0.8.
        return ((float) intVolume) / 100;
    }

    private static int safeLongToInt(long l){
        // 72,000,000 ms is 20 hours. Values below Integer.MIN_VALUE also return 0, so the cast
        // below never overflows.
        if(l < Integer.MIN_VALUE || l > 72000000L){
            //Values above 20 hours count as 0
            return 0;
        }
        return (int) l;
    }
}
