/*
 * Routes playback commands to one Playback engine chosen by file extension: ".m4b" and ".opus" go
 * to ExoPlayback, ".wav" to AndroidPlayback, and everything else to VitamioPlayback. When the
 * extension calls for a different engine, play releases the old one through stopTransient before
 * building and playing the new one. Every other method forwards to whichever engine is current.
 * The shared mState is passed into each play so an engine can tell a resume from a fresh start,
 * and play, seekTo and pause first give a short vibration.
 */
package com.fenvetec.raiseaudiobookplayer.play_service.playback;

import android.content.Context;
import android.os.Vibrator;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import com.fenvetec.raiseaudiobookplayer.play_service.MediaPlaybackService;
import com.fenvetec.raiseaudiobookplayer.services.CurrentBookProvider;

import io.vov.vitamio.MediaPlayer;

public class PlaybackController {
    private static final String TAG = PlaybackController.class.getName();
    /**
     * Starts as a VitamioPlayback to match currentPlayer's default of 0, so a first play of a
     * Vitamio file reuses this instance instead of building another.
     */
    private static Playback playback = new VitamioPlayback();
    private static final int VITAMIO = 0;
    private static final int ANDROID = 1;
    private static final int EXO = 2;
    /**
     * Which engine type playback holds, compared against the three constants above.
     */
    private static int currentPlayer;

    public static int getState() {
        return mState;
    }

    /**
     * Set by callers outside this class; play only reads it.
     */
    public static void setmState(int mState) {
        PlaybackController.mState = mState;
    }

    /**
     * Playback state as a PlaybackStateCompat value; STATE_PAUSED lets ExoPlayback resume instead
     * of reloading.
     */
    private static int mState = PlaybackStateCompat.STATE_STOPPED;


    public static void play(Context context,
                            MediaPlayer.OnCompletionListener vitamioOnCompletionListener,
                            android.media.MediaPlayer.OnCompletionListener androidOnCompletionListener,
                            MediaPlaybackService service) {
        vibrate(context);
        String lowerCasePath = CurrentBookProvider.getCurrentPlayablePath(context).toLowerCase();
        // The match takes any case, so a ".M4B" file plays on ExoPlayback too, as the library finds
        // it. The path must not be null.
        if(lowerCasePath.endsWith(".m4b")||lowerCasePath.endsWith(".opus")){
            Log.i(TAG, "Using ExoPlayback service");
            // The outgoing engine is stopped before the new one is created and played. A new
            // engine has no player yet, so ExoPlayback treats this play as a fresh start even when
            // mState is paused.
            if(currentPlayer!=EXO){
                currentPlayer = EXO;
                playback.stopTransient();
                playback = new ExoPlayback();
                playback.play(context, mState, vitamioOnCompletionListener, androidOnCompletionListener, service);
            } else  playback.play(context, mState, vitamioOnCompletionListener, androidOnCompletionListener, service);

        } else if(lowerCasePath.endsWith(".wav")){
            Log.i(TAG, "Using AndroidPlayback service");
            if(currentPlayer!=ANDROID){
                currentPlayer = ANDROID;
                playback.stopTransient();
                playback = new AndroidPlayback();
                playback.play(context, mState, vitamioOnCompletionListener, androidOnCompletionListener, service);
            } else  playback.play(context, mState, vitamioOnCompletionListener, androidOnCompletionListener, service);

        }  else {
            Log.i(TAG, "Using VitamioPlayback service");
            if(currentPlayer!=VITAMIO){
                currentPlayer = VITAMIO;
                playback.stopTransient();
                playback = new VitamioPlayback();
                playback.play(context, mState, vitamioOnCompletionListener, androidOnCompletionListener, service);
            } else  playback.play(context, mState, vitamioOnCompletionListener, androidOnCompletionListener, service);
        }
    }

    /**
     * Answered by whichever engine is current, so after a switch the new engine reports;
     * ExoPlayback, for example, gives the stored position until it is playing.
     */
    public static int getCurrentStreamPosition(Context context){
        return playback.getCurrentStreamPosition(context);
    }

    public static int getCurrentStreamDuration(Context context){
        return playback.getCurrentStreamDuration(context);
    }


    public static void seekTo(Context context, int position) {
        vibrate(context);
        playback.seekTo(context, position);
    }

    public static void pause(Context context) {
        vibrate(context);
        playback.pause(context);
    }

    public static void finish() {
        playback.finish();
    }

    public static void stop(Context context) {

        playback.stop(context);
    }

    public static void setSpeed(float speed) {
        playback.setSpeed(speed);
    }

    public static void setBoost(float boost) {
        playback.setBoost(boost);
    }

    public static void setVolume(int intVolume) {
        playback.setVolume(intVolume);
    }


    public static void setVolumeWithDeficit(int intVolume) {
        playback.setVolumeWithDeficit(intVolume);
    }

    public static void setBalance(int changedBalance) {
        playback.setBalance(changedBalance);
    }


    public static void useMPAttributeFromDefault() {
        playback.useMPAttributeFromDefault();

    }

    public static void useMPAttributeFromCurrentBook(Context context) {
        playback.useMPAttributeFromCurrentBook(context);

    }

    public static void useMPAttributeFromGlobalSet(Context context) {
        playback.useMPAttributeFromGlobalSet(context);

    }

    /**
     * Vibrates for 40 ms as feedback on play, seekTo and pause.
     */
    private static void vibrate(Context context) {
        Vibrator v = (Vibrator) context.getSystemService(context.VIBRATOR_SERVICE);
        v.vibrate(40);
    }

}
