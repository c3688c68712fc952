/*
 * Plays the current book's track through a Vitamio MediaPlayer and keeps the position stored in
 * CurrentBookProvider in step with it. play() either resumes a paused player or points a player at
 * the current playable path and prepares it. The prepared listener then seeks to the stored
 * position and applies speed, amplify, balance and volume for the book's EQ set status. It starts
 * playback and, 200 ms later, starts equalizing and raises the volume from its quartered start
 * level to the chosen one. generalVolume and balance are shared state that every volume and
 * balance setter turns into left and right gains through calAndSetVolumes(). pause(), stop(),
 * stopTransient() and finish() differ in whether they save the position and release the player;
 * after a release, play() builds a new player.
 */
package com.fenvetec.raiseaudiobookplayer.play_service.playback;

import android.content.Context;
import android.os.Handler;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import com.fenvetec.raiseaudiobookplayer.play_service.MediaPlaybackService;
import com.fenvetec.raiseaudiobookplayer.services.CurrentBookProvider;
import com.fenvetec.raiseaudiobookplayer.services.EQService;

import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.Vitamio;

import java.io.IOException;

public class VitamioPlayback implements Playback {
    /**
     * Null until play() creates it, and null again after stop(), stopTransient() or finish()
     * release it; every public method but play() checks it before touching the player.
     */
    private MediaPlayer mMediaPlayer;

    private static final float MAX_VOLUME = 1.0f;
    /**
     * Duration of the prepared track in ms; 0 means not yet known, which makes
     * getCurrentStreamDuration read it from the player.
     */
    private int cacheDuration = 0;
    /**
     * Balance on a 0 to 100 scale with 50 as centre, as calAndSetVolumes reads it.
     */
    private int balance = 50;
    private final static String TAG = VitamioPlayback.class.getSimpleName();

    /**
     * Gain before balance is applied, as a fraction: an int volume of 80 gives 0.8.
     */
    private float generalVolume = intVolumeToFloatGeneralVolume(80); // from 80
    /**
     * Volume chosen before setVolumeWithDeficit quartered it; the delayed task in play() passes it
     * to setVolume to restore the full level.
     */
    private int beforeDeficitIntVolume = 80;
    /**
     * Each holds only the lowered side's gain from the last calAndSetVolumes call; the initial 80
     * is overwritten before it ever reaches the player.
     */
    private float rightVolume = 80;
    private float leftVolume = 80;

    @Override
    public int getCurrentStreamPosition(Context context) {
        // While playing, the live player position is used; when paused, stopped or not yet
        // created, it falls back to the position saved by pause(), stop() or seekTo().
        return mMediaPlayer != null && mMediaPlayer.isPlaying() ?
                safeLongToInt(mMediaPlayer.getCurrentPosition()) : CurrentBookProvider.getCurrentPosition(context);
    }

    @Override
    public int getCurrentStreamDuration(Context context) {
        if(mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            // Read from the player once per prepared track; onPrepared also refreshes this value.
            if(cacheDuration == 0)
                cacheDuration = safeLongToInt(mMediaPlayer.getDuration());

            // Seeds the stored track duration only when none is stored, so a known total is never
            // replaced.
            if(CurrentBookProvider.getTotalDuration(context) == 0)
                CurrentBookProvider.setCurrentTrackDuration(context, cacheDuration);
            return cacheDuration;
        } else {
            return CurrentBookProvider.getTotalDuration(context);
        }
    }


    @Override
    public void play(final Context context, int state, MediaPlayer.OnCompletionListener vitOnCompletionListener
                     , android.media.MediaPlayer.OnCompletionListener onCompletionListener, MediaPlaybackService service) {

        // Without an initialized Vitamio library nothing is created or played; the failure is only
        // logged.
        if(!Vitamio.isInitialized(context)) {
            Log.e(TAG, "Vitamio.isInitialized fail!");
            return;
        }

        String currentPlayablePath = CurrentBookProvider.getCurrentPlayablePath(context);

        if(mMediaPlayer == null) { // not paused or stopped
            mMediaPlayer = new MediaPlayer(context);
            resetMediaPlayerToNewPath(context, currentPlayablePath);
        } else { // mediaPlayer was paused or stopped
            // Resuming in place happens only for a pause of the same book; any other state with a
            // live player reloads the path, and onPrepared restores the stored position.
            if(state == PlaybackStateCompat.STATE_PAUSED
                    && !CurrentBookProvider.isBookChange()) {
                mMediaPlayer.start();
            } else { // in case the book was changed while the music is paused
                mMediaPlayer.stop();
                resetMediaPlayerToNewPath(context, currentPlayablePath);
            }
        }

        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                VitamioPlayback.this.mMediaPlayer = mp;// prevent long running

                //only for Log.d
                String bookName = CurrentBookProvider.getBookName(context);
                int trackNum = CurrentBookProvider.getCurrentTrackNum(context);
                int position = CurrentBookProvider.getCurrentPosition(context);
                Log.d(TAG, "Book: " + bookName + " TrackNum: " + trackNum + " Position:" + position);

                //TODO find better way to guarantee equalizing is working (receiver..?)

                int storedPosition = CurrentBookProvider.getCurrentPosition(context);
                // Seeking before start() makes playback begin at the saved position rather than at
                // 0.
                mMediaPlayer.seekTo(storedPosition);

                // Each handled status sets all four attributes. Volume goes through
                // setVolumeWithDeficit, so playback starts at a quarter of the target level;
                // DEFAULT uses speed 1, amplify 1, centre balance and volume 50.
                switch (CurrentBookProvider.getCurrentBookEQSetStatus(context)) {
                    case DEFAULT:
                        mMediaPlayer.setPlaybackSpeed(1f);
                        mMediaPlayer.setAudioAmplify(1f);
                        setBalance(50);
                        setVolumeWithDeficit(50);
                        break;
                    case USER_DEFAULT:
                        // TODO check whether preset is exist before applying to it
                        mMediaPlayer.setPlaybackSpeed(EQService.getGlobalEQSet(context).getPlaySpeed());
                        mMediaPlayer.setAudioAmplify(EQService.getGlobalEQSet(context).getBoost());
                        setBalance(EQService.getGlobalEQSet(context).getBalance());
                        setVolumeWithDeficit(EQService.getGlobalEQSet(context).getVolume());
                        break;
                    case CUSTOM:
                        mMediaPlayer.setPlaybackSpeed(CurrentBookProvider.getPlaySpeed(context));
                        mMediaPlayer.setAudioAmplify(CurrentBookProvider.getBoost(context));
                        setBalance(CurrentBookProvider.getBalance(context));
                        setVolumeWithDeficit(CurrentBookProvider.getVolume(context));
                        break;
                    case PRESET:
                            throw new RuntimeException("PRESET case not implemented.");
                }

                mMediaPlayer.start();

                // The Handler binds to the looper of the thread running onPrepared, so the task
                // runs on that thread after 200 ms.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            EQService.startEqualizing(context, mMediaPlayer.getAudioSessionId());
                        }catch (NullPointerException e) {
                            // the player may already be released
                            Log.e(TAG, e.toString());
                        }
                        // Restores the level chosen in the switch: with DEFAULT, 50 gives 50/100/4
                        // = 0.125 at start and 0.5 here.
                        setVolume(beforeDeficitIntVolume);
                    }
                    //to prevent surge on audio when start playing.
                }, 200);

                // Replaces any cached duration from the previous track with that of the newly
                // prepared one.
                cacheDuration = safeLongToInt(mMediaPlayer.getDuration());
            }
        });

        // when the book is finished
        mMediaPlayer.setOnCompletionListener(vitOnCompletionListener);
        try {
            // A resumed player is already prepared and started, so only another one is prepared.
            // On IOException or IllegalStateException (no data source was set) the error is only
            // printed and play() returns normally.
            if (!mMediaPlayer.isPlaying()) mMediaPlayer.prepare();
        } catch (IOException | IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void seekTo(Context context, int pos) {
        if (mMediaPlayer != null) { //TODO mp 처리 버그. 구현할때 각별히 조심할 것
            mMediaPlayer.seekTo(pos);
            // Stored too, as a paused player reports the stored position.
            CurrentBookProvider.setCurrentPositionTransient(context, pos);
        } else {
            //store it to storage in case user exited the app before mMediaPlayer.start()
            CurrentBookProvider.setCurrentPositionTransient(context, pos);
        }
    }

    @Override
    public void pause(Context context) {
        if (mMediaPlayer != null) {
            mMediaPlayer.pause();
            // The position is saved after pausing, so getCurrentStreamPosition and the next
            // prepare resume from here. After a book change the old stream's position is not
            // saved, so it cannot overwrite the new book's position.
            if (!CurrentBookProvider.isBookChange())
                CurrentBookProvider.setCurrentPositionTransient(context, safeLongToInt(mMediaPlayer.getCurrentPosition()));
        }
    }

    /**
     * Releases the player without saving the position, so the next play() resumes from whatever
     * was stored last.
     */
    @Override
    public void finish() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    /**
     * Saves the position as pause() does, then releases the player; the next play() creates a new
     * one and seeks back in onPrepared.
     */
    @Override
    public void stop(Context context) {
        // if already released
        if (mMediaPlayer == null) return;
        mMediaPlayer.pause();
        if (!CurrentBookProvider.isBookChange())
            CurrentBookProvider.setCurrentPositionTransient(context, safeLongToInt(mMediaPlayer.getCurrentPosition()));
        mMediaPlayer.stop();
        mMediaPlayer.reset();
        mMediaPlayer.release();
        mMediaPlayer = null;
    }

    /**
     * Releases the player without reset() and without saving the position.
     */
    @Override
    public void stopTransient() {
        if (mMediaPlayer != null) {
            mMediaPlayer.pause();
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    /**
     * Speed and amplify changes made while no player exists are dropped, not stored; play()
     * applies the EQ set again in onPrepared.
     */
    @Override
    public void setSpeed(float speed) {
        if (mMediaPlayer != null) {
            mMediaPlayer.setPlaybackSpeed(speed);
        }
    }

    @Override
    public void setBoost(float boost) {
        if (mMediaPlayer != null) {
            mMediaPlayer.setAudioAmplify(boost);
        }
    }

    /**
     * Also dropped without a player, since generalVolume is only updated inside the check.
     */
    @Override
    public void setVolume(int intVolume) {
        if (mMediaPlayer != null) {
            generalVolume = intVolumeToFloatGeneralVolume(intVolume);
            calAndSetVolumes();
        }
    }

    /**
     * Example: 80 gives 0.8/4 = 0.2 at once, and the delayed task in play() later calls
     * setVolume(80) for 0.8.
     */
    @Override
    public void setVolumeWithDeficit(int intVolume) {
        if (mMediaPlayer != null) {
            beforeDeficitIntVolume = intVolume;
            // surge deficit: 4.0f
            generalVolume = intVolumeToFloatGeneralVolume(intVolume)/4f;
            calAndSetVolumes();
        }
    }

    /**
     * Stored only while a player exists; the new value reaches both channels at once through
     * calAndSetVolumes.
     */
    @Override
    public void setBalance(int intBalance) {
        if (mMediaPlayer != null) {
            balance = intBalance;
            calAndSetVolumes();
        }
    }

    @Override
    public void useMPAttributeFromDefault() {
        if (mMediaPlayer != null) {
            // Media player는 speed, boost setting 즉시 MP에 반영하지 않는
            // Exoplayer와 달리 즉시 반영하므로, null검사 해 줌.
            mMediaPlayer.setPlaybackSpeed(1f);
            mMediaPlayer.setAudioAmplify(1f);
            // Same values as the field initializers: 0.8 volume and centred balance, with speed
            // and amplify at 1.
            generalVolume = intVolumeToFloatGeneralVolume(80);
            balance = 50;
            calAndSetVolumes();
        }
    }

    @Override
    public void useMPAttributeFromCurrentBook(Context context) {
        if (mMediaPlayer != null) {
            mMediaPlayer.setPlaybackSpeed(CurrentBookProvider.getPlaySpeed(context));
            mMediaPlayer.setAudioAmplify(CurrentBookProvider.getBoost(context));
            // Volume goes straight to the full level here, without the quartering that onPrepared
            // uses at start.
            generalVolume = intVolumeToFloatGeneralVolume(CurrentBookProvider.getVolume(context));
            balance = CurrentBookProvider.getBalance(context);
            calAndSetVolumes();
        }
    }

    @Override
    public void useMPAttributeFromGlobalSet(Context context) {
        if (mMediaPlayer != null) {
            mMediaPlayer.setPlaybackSpeed(EQService.getGlobalEQSet(context).getPlaySpeed());
            mMediaPlayer.setAudioAmplify(EQService.getGlobalEQSet(context).getBoost());
            generalVolume = intVolumeToFloatGeneralVolume(EQService.getGlobalEQSet(context).getVolume());
            balance = EQService.getGlobalEQSet(context).getBalance();
            calAndSetVolumes();
        }
    }

    /**
     * Leaves the player idle with path as its data source; on IOException the error is only logged
     * and no new source is set.
     */
    private void resetMediaPlayerToNewPath(Context context, String path) {
        if(mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer(context);
        } else {
            // stop() then reset() returns an existing player to the idle state that setDataSource
            // requires.
            mMediaPlayer.stop();
            mMediaPlayer.reset();
        }

        try {
            mMediaPlayer.setDataSource(path);
        } catch (IOException e) {
            Log.e(TAG, e.toString());
        }
    }

    private void calAndSetVolumes () {
        // Example with generalVolume 0.8: balance 50 sends 0.8 to both channels.
        if (balance == 50) {
            //in normal case, do not adjust volumes
            mMediaPlayer.setVolume(generalVolume, generalVolume);
        } else {
            //otherwise lower the side opposite to the balance by the rate of its distance from 50
            if(balance < 50) {
                // balance 30: right = 0.8 / 50 * 30 = 0.48; balance 0 mutes the right channel.
                rightVolume = generalVolume / (50f) * balance;
                mMediaPlayer.setVolume(generalVolume, rightVolume);
            } else {
                // balance 70: left = 0.8 - 0.016 * 20 = 0.48; balance 100 mutes the left channel.
                leftVolume = generalVolume - (generalVolume / (50f)) * (balance - 50);
                mMediaPlayer.setVolume(leftVolume, generalVolume);
            }
        }
    }

    private float intVolumeToFloatGeneralVolume(int intVolume) {
        // Maps 0 to 100 onto 0.0 to 1.0, e.g. 80 to 0.8; casting before the division keeps the
        // fraction.
        return (float)intVolume /100;
    }

    /**
     * Values below Integer.MIN_VALUE also give 0; any other value, negative ones included, is cast
     * unchanged, e.g. 3,600,000 stays 3,600,000.
     */
    private static int safeLongToInt(long l) {
        // values above 72,000,000 ms (20 hours) are treated as invalid
        if (l < Integer.MIN_VALUE || l > 72000000L) {
            return 0;
        }
        return (int) l;
    }
}
