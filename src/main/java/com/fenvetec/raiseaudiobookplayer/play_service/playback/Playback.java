/*
 * Common contract for the playback engines that PlaybackController swaps between by file type. The
 * controller holds one implementation at a time and forwards each call to it. Positions and
 * durations are ints, and each implementation scales the int volumes itself.
 */
package com.fenvetec.raiseaudiobookplayer.play_service.playback;

import android.content.Context;

import com.fenvetec.raiseaudiobookplayer.play_service.MediaPlaybackService;

import io.vov.vitamio.MediaPlayer;

public interface Playback {
    public int getCurrentStreamPosition(Context context);

    public int getCurrentStreamDuration(Context context);

    public void play(Context context, int playerState,
                     MediaPlayer.OnCompletionListener onVitamioCompletionListener,
                     android.media.MediaPlayer.OnCompletionListener onAndroidCompletionListener,
                     MediaPlaybackService service);

    public void seekTo(Context context, int position);

    public void pause(Context context);

    public void finish();

    public void stop(Context context);

    /**
     * In ExoPlayback, this releases the engine without the position save that stop does, for
     * handing over to another engine.
     */
    void stopTransient();

    public void setSpeed(float speed);

    public void setBoost(float boost);

    public void setVolume(int intVolume);

    void setVolumeWithDeficit(int intVolume);

    public void setBalance(int changedBalance);

    public void useMPAttributeFromDefault();

    public void useMPAttributeFromCurrentBook(Context context);

    public void useMPAttributeFromGlobalSet(Context context);

}
