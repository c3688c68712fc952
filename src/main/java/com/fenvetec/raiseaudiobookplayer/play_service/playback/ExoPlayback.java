/*
 * Plays one audio file through ExoPlayer for PlaybackController, and keeps the book position and
 * duration in CurrentBookProvider while the player is paused, stopped or absent. play builds or
 * reuses a SimpleExoPlayer and attaches listeners to a new one. It then applies speed, balance and
 * a quarter-strength volume from the book's EQ status, prepares the file and seeks to the stored
 * position. Once the audio decoder starts, the analytics callback hands the audio session to
 * EQService and raises the volume to full. stop, stopTransient and finish release the player and
 * set it to null, so the next play builds a new player with fresh listeners.
 */
package com.fenvetec.raiseaudiobookplayer.play_service.playback;

import android.content.Context;
import android.net.Uri;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.fenvetec.raiseaudiobookplayer.play_service.MediaPlaybackService;
import com.fenvetec.raiseaudiobookplayer.services.CurrentBookProvider;
import com.fenvetec.raiseaudiobookplayer.services.EQService;

import io.vov.vitamio.MediaPlayer;

public class ExoPlayback implements Playback {
    private static final String TAG = ExoPlayback.class.getSimpleName();
    /**
     * Null before the first play and after stop, stopTransient or finish; the setters below do
     * nothing while it is null.
     */
    private SimpleExoPlayer mMediaPlayer;
    private static final float MAX_VOLUME = 1.0f;
    /**
     * Audio session id, read when the audio decoder starts and passed to
     * EQService.startEqualizing.
     */
    private int AudioSessionId;
    /**
     * Duration of the current path in ms, with 0 meaning not read yet; resetMediaPlayerToNewPath
     * sets it back to 0.
     */
    private int cacheDuration = 0;
    private int balance = 50;
    /**
     * Player volume, the int volume divided by 100, so the starting 80 gives 0.8.
     */
    private float generalVolume = intVolumeToFloatGeneralVolume(80);
    /**
     * Last volume given to setVolumeWithDeficit. onAudioDecoderInitialized restores it at full
     * strength.
     */
    private int beforeDeficitIntVolume = 80;

    /**
     * The live player position is used only while playing and ready. When paused, buffering or
     * without a player, the stored book position is returned instead.
     */
    @Override
    public int getCurrentStreamPosition(Context context) {
        return mMediaPlayer != null && mMediaPlayer.getPlayWhenReady() && mMediaPlayer.getPlaybackState() == Player.STATE_READY ?
                safeLongToInt(this.mMediaPlayer.getCurrentPosition()) :
                CurrentBookProvider.getCurrentPosition(context);
    }

    /**
     * While playing, a call that finds the cache at 0 reads the player's duration. An unknown
     * duration maps to 0 through safeLongToInt, so the cache stays empty and the next call reads
     * again. The stored total is written only while it is still 0, and it is returned as is when
     * not playing.
     */
    @Override
    public int getCurrentStreamDuration(Context context) {
        if (mMediaPlayer != null && mMediaPlayer.getPlayWhenReady()) {
            if (cacheDuration == 0) cacheDuration = safeLongToInt(this.mMediaPlayer.getDuration());
            if (CurrentBookProvider.getTotalDuration(context) == 0)
                CurrentBookProvider.setCurrentTrackDuration(context, cacheDuration);

            return cacheDuration;
        } else {

            return CurrentBookProvider.getTotalDuration(context);
        }
    }

    /**
     * No player builds one for the current path; a paused player on the same book only resumes;
     * any other state stops and reloads the path. Every branch then prepares the media again and
     * seeks to the stored position. The end of the stream is reported through
     * service.playbackOnComplete.
     */
    @Override
    public void play(Context context, int playerState,
                     MediaPlayer.OnCompletionListener onVitamioCompletionListener,
                     android.media.MediaPlayer.OnCompletionListener onAndroidCompletionListener,
                     MediaPlaybackService service) {
        String playablePath = CurrentBookProvider.getCurrentPlayablePath(context);
        // Listeners are added once, to a new player; each play would otherwise add another.
        boolean newPlayer = mMediaPlayer == null;
        // A resume needs an existing player, a paused state and no pending book change; for
        // example, a paused player with isBookChange true is stopped and reloaded instead.
        boolean resumed = !newPlayer && playerState == PlaybackStateCompat.STATE_PAUSED && !CurrentBookProvider.isBookChange();

        if (mMediaPlayer == null) {

            mMediaPlayer = new SimpleExoPlayer.Builder(context).setTrackSelector(new DefaultTrackSelector(context)).build();
            resetMediaPlayerToNewPath(context, playablePath);

        } else if (resumed) {

            mMediaPlayer.setPlayWhenReady(true);

        } else {

            mMediaPlayer.stop();
            resetMediaPlayerToNewPath(context, playablePath);
        }


        if (newPlayer) mMediaPlayer.addAnalyticsListener(new AnalyticsListener() {
            @Override
            public void onAudioEnabled(EventTime eventTime, DecoderCounters counters) {

            }

            @Override
            public void onAudioDecoderInitialized(EventTime eventTime, String decoderName, long initializedTimestampMs, long initializationDurationMs) {
                // The player holds its audio session from construction on and reports no change
                // later, so the session is read here, once this media's audio decoder is up.
                ExoPlayback.this.AudioSessionId = ExoPlayback.this.mMediaPlayer.getAudioSessionId();
                // A NullPointerException from EQService is only logged, so the volume and duration
                // steps below still run.
                try {
                    EQService.startEqualizing(context, AudioSessionId);
                } catch (NullPointerException e) {
                    Log.e(TAG, e.toString());
                }

                // Lifts the quarter volume back to the full stored value: a volume of 60, first
                // applied as 0.15, becomes 0.6.
                setVolume(beforeDeficitIntVolume);


                // Refreshes the cached duration now that the media is decoding; the null check
                // covers a player released before this callback runs.
                if(ExoPlayback.this.mMediaPlayer!=null)
                    cacheDuration = safeLongToInt(ExoPlayback.this.mMediaPlayer.getDuration());
            }

            @Override
            public void onAudioInputFormatChanged(EventTime eventTime, Format format) {

            }

            @Override
            public void onAudioDisabled(EventTime eventTime, DecoderCounters counters) {

            }

            @Override
            public void onAudioUnderrun(EventTime eventTime, int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {

            }
        });

        if (newPlayer) mMediaPlayer.addListener(new Player.EventListener() {
            @Override
            public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

            }

            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

            }

            @Override
            public void onLoadingChanged(boolean isLoading) {

            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                // Only the ended state is acted on; pausing, buffering and errors reach no code
                // here.
                if (playbackState == Player.STATE_ENDED) service.playbackOnComplete();
            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {

            }

            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {

            }

            @Override
            public void onPositionDiscontinuity(int reason) {

            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

            }

            @Override
            public void onSeekProcessed() {

            }
        });

        //Reset Player Property if there is deficit either from global or book attribute.
        switch (CurrentBookProvider.getCurrentBookEQSetStatus(context)) {
            // Each branch sets the speed and starts at a quarter of the chosen volume.
            // onAudioDecoderInitialized lifts it to the full value once the audio decoder is up.
            case DEFAULT:
                setSpeed(1f);
                setBalance(50);
                setVolumeWithDeficit(50);
                break;
            case USER_DEFAULT:
                setSpeed(EQService.getGlobalEQSet(context).getPlaySpeed());
                setBalance(EQService.getGlobalEQSet(context).getBalance());
                setVolumeWithDeficit(EQService.getGlobalEQSet(context).getVolume());
                break;
            case CUSTOM:
                setSpeed(CurrentBookProvider.getPlaySpeed(context));
                setBalance(CurrentBookProvider.getBalance(context));
                setVolumeWithDeficit(CurrentBookProvider.getVolume(context));
                break;
        }
        // A resumed player makes no new audio decoder, so the deficit is lifted here instead.
        if (resumed) setVolume(beforeDeficitIntVolume);

        // Every branch above reaches this point, so the path is prepared here a second time after
        // a reset and a first time after a resume.
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(context,
                Util.getUserAgent(context, "Raise-Audiobook-Player"));
        ProgressiveMediaSource videoSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                .createMediaSource(Uri.parse(playablePath));
        mMediaPlayer.prepare(videoSource);

        // Resume from the stored book position, which pause, stop and seekTo keep up to date.
        int currentPosition = CurrentBookProvider.getCurrentPosition(context);
        Log.i(TAG, "seekTo: " + currentPosition);
        mMediaPlayer.seekTo(currentPosition);
        mMediaPlayer.setPlayWhenReady(true);
    }

    @Override
    public void seekTo(Context context, int position) {
        if(mMediaPlayer!=null){
            mMediaPlayer.seekTo(position);
            // Stored too, as a paused player reports and resumes from the stored position.
            CurrentBookProvider.setCurrentPositionTransient(context, position);
        } else {
            CurrentBookProvider.setCurrentPositionTransient(context, position);
        }

    }

    @Override
    public void pause(Context context) {
        if (mMediaPlayer != null) {

            // Save the position before pausing so a recreated player resumes here. After a book
            // change the old stream's position is not saved into the new book.
            if (!CurrentBookProvider.isBookChange())
                CurrentBookProvider.setCurrentPositionTransient(context, safeLongToInt(this.mMediaPlayer.getCurrentPosition()));
            mMediaPlayer.setPlayWhenReady(false);
        }
    }

    /**
     * Releases the player without saving the position, unlike stop; the next play starts from
     * whatever position is already stored.
     */
    @Override
    public void finish() {
        if (mMediaPlayer != null) {

            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    /**
     * Saves the live position unless a book change is pending, then releases the player so that
     * the next play rebuilds it and its listeners.
     */
    @Override
    public void stop(Context context) {
        if (mMediaPlayer == null) return;
        if (!CurrentBookProvider.isBookChange())
            CurrentBookProvider.setCurrentPositionTransient(context, safeLongToInt(this.mMediaPlayer.getCurrentPosition()));
        mMediaPlayer.setPlayWhenReady(false);
        mMediaPlayer.stop();
        mMediaPlayer.release();
        mMediaPlayer = null;

    }

    /**
     * PlaybackController calls this when switching engines. It releases the player without saving
     * the position, so the stored position stays where pause or seekTo last left it.
     */
    @Override
    public void stopTransient() {
        if (mMediaPlayer != null) {

            mMediaPlayer.setPlayWhenReady(false);
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    /**
     * Speed is a multiplier, with 1f as normal rate. With no player the value is dropped, and play
     * sets it again from the EQ status.
     */
    @Override
    public void setSpeed(float speed) {
        if (mMediaPlayer != null) {
            mMediaPlayer.setPlaybackParameters(new PlaybackParameters(speed));
        }
    }

    @Override
    public void setBoost(float boost) {

    }

    @Override
    public void setVolume(int intVolume) {
        if (mMediaPlayer != null) {
            generalVolume = intVolumeToFloatGeneralVolume(intVolume);
            calAndSetVolumes();
        }
    }

    /**
     * Records the requested volume for the full-strength restore, then plays at a quarter of it:
     * 80 stores 80 and sets 0.8 / 4 = 0.2.
     */
    @Override
    public void setVolumeWithDeficit(int intVolume) {
        if (mMediaPlayer != null) {
            this.beforeDeficitIntVolume = intVolume;
            generalVolume = intVolumeToFloatGeneralVolume(intVolume);
            generalVolume /= 4;
            calAndSetVolumes();
        }
    }

    /**
     * Stores the balance and reapplies the volume.
     */
    @Override
    public void setBalance(int changedBalance) {
        if (mMediaPlayer != null) {
            balance = changedBalance;
            calAndSetVolumes();
        }
    }

    /**
     * Sets volume 0.8 and balance 50 but leaves beforeDeficitIntVolume alone, so a later decoder
     * start restores the last setVolumeWithDeficit value instead.
     */
    @Override
    public void useMPAttributeFromDefault() {
        if (mMediaPlayer != null) {
            generalVolume = intVolumeToFloatGeneralVolume(80);
            balance = 50;
            calAndSetVolumes();
        }
    }

    /**
     * Takes volume and balance from the current book, and acts only on an existing player.
     */
    @Override
    public void useMPAttributeFromCurrentBook(Context context) {
        if (mMediaPlayer != null) {
            generalVolume = intVolumeToFloatGeneralVolume(CurrentBookProvider.getVolume(context));
            balance = CurrentBookProvider.getBalance(context);
            calAndSetVolumes();
        }
    }

    /**
     * Same as the book variant, but reads from the global EQ set.
     */
    @Override
    public void useMPAttributeFromGlobalSet(Context context) {
        if (mMediaPlayer != null) {
            generalVolume = intVolumeToFloatGeneralVolume(EQService.getGlobalEQSet(context).getVolume());
            balance = (EQService.getGlobalEQSet(context).getBalance());
            calAndSetVolumes();
        }
    }

    /**
     * Builds a player if none exists, otherwise stops the current one, and then prepares the given
     * path from a new progressive source.
     */
    private void resetMediaPlayerToNewPath(Context context, String path) {
        if (mMediaPlayer == null) {

            mMediaPlayer = new SimpleExoPlayer.Builder(context).setTrackSelector(new DefaultTrackSelector(context)).build();
        } else {

            mMediaPlayer.stop();
        }
        // The new path's duration is read anew, not the one cached for the previous path.
        cacheDuration = 0;

        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(context, Util.getUserAgent(context, "yourApplicationName"));
        ProgressiveMediaSource videoSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                .createMediaSource(Uri.parse(path));
        mMediaPlayer.prepare(videoSource);

    }

    /**
     * Applies generalVolume as the player's single volume level.
     */
    private void calAndSetVolumes() {

        mMediaPlayer.setVolume(generalVolume);

    }

    /**
     * Divides by 100: 80 gives 0.8 and 50 gives 0.5.
     */
    private float intVolumeToFloatGeneralVolume(int intVolume) {
        return (float) intVolume / 100;
    }

    /**
     * Narrows a ms value to int and returns 0 outside the accepted range. 3,600,000 is kept and
     * 80,000,000 returns 0. An unknown duration such as ExoPlayer's C.TIME_UNSET lies far below
     * Integer.MIN_VALUE and also returns 0.
     */
    private static int safeLongToInt(long l) {
        if (l < Integer.MIN_VALUE || l > 72000000L) {
            return 0;
        }
        return (int) l;
    }
}
