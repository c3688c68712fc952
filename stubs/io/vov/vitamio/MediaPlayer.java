/*
 * Stand-in for the Vitamio library's io.vov.vitamio.MediaPlayer.
 *
 * Vitamio is not served by any package registry this build can reach, so this class takes its
 * place with only the members the app calls. It hands all the work on to the host's
 * android.media.MediaPlayer: decoding, playback, seeking and completion come from there. The
 * listeners receive this wrapper, as Vitamio's would.
 *
 * The wrapper keeps track of the host player's state so that calls the app makes in states where
 * the host player would fail (stop() before prepare, prepare() again on a resumed player, anything
 * after release()) are skipped instead of throwing. Speed goes through PlaybackParams, which the
 * host only accepts while playing without also starting playback, so a speed set at another time
 * is kept and applied on start(). The audio boost is a LoudnessEnhancer on the player's session.
 */
package io.vov.vitamio;

import android.content.Context;
import android.media.PlaybackParams;
import android.media.audiofx.LoudnessEnhancer;
import android.os.Build;
import android.util.Log;

import java.io.IOException;

public class MediaPlayer {

    public interface OnCompletionListener {
        void onCompletion(MediaPlayer mp);
    }

    public interface OnPreparedListener {
        void onPrepared(MediaPlayer mp);
    }

    private enum State { IDLE, INITIALIZED, PREPARED, STARTED, PAUSED, STOPPED, COMPLETED, ERROR, END }

    private static final String TAG = "VitamioStandIn";

    private final android.media.MediaPlayer player = new android.media.MediaPlayer();
    private State state = State.IDLE;
    private float speed = 1f;
    private LoudnessEnhancer enhancer;
    private OnCompletionListener completionListener;
    private OnPreparedListener preparedListener;

    public MediaPlayer(Context context) {
        player.setOnPreparedListener(new android.media.MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(android.media.MediaPlayer mp) {
                if (preparedListener != null && state != State.END) {
                    preparedListener.onPrepared(MediaPlayer.this);
                }
            }
        });
        player.setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(android.media.MediaPlayer mp) {
                if (state == State.STARTED) {
                    state = State.COMPLETED;
                }
                if (completionListener != null && state != State.END) {
                    completionListener.onCompletion(MediaPlayer.this);
                }
            }
        });
        player.setOnErrorListener(new android.media.MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(android.media.MediaPlayer mp, int what, int extra) {
                Log.e(TAG, "Playback error " + what + "/" + extra);
                state = State.ERROR;
                // false: the host then reports completion, as it does for any unhandled error.
                return false;
            }
        });
    }

    /** Sets the file to play on a new or reset player; anything else fails with IOException. */
    public void setDataSource(String path) throws IOException {
        if (path == null) {
            throw new IOException("No path to play");
        }
        if (state != State.IDLE) {
            throw new IOException("setDataSource needs a reset player, it is " + state);
        }
        player.setDataSource(path);
        state = State.INITIALIZED;
    }

    /**
     * Prepares synchronously; the prepared listener is then called by the host's event handler.
     * On a player that is already prepared (a paused player being resumed) this does nothing.
     */
    public void prepare() throws IOException {
        if (state == State.INITIALIZED || state == State.STOPPED) {
            try {
                player.prepare();
            } catch (IOException e) {
                state = State.ERROR;
                throw e;
            }
            state = State.PREPARED;
        } else if (!isPrepared()) {
            throw new IOException("Nothing to prepare, the player is " + state);
        }
    }

    public void start() {
        if (!isPrepared()) {
            return;
        }
        applySpeed();
        player.start();
        state = State.STARTED;
    }

    public void pause() {
        if (state == State.STARTED) {
            player.pause();
            state = State.PAUSED;
        }
    }

    public void stop() {
        if (isPrepared() || state == State.STOPPED) {
            player.stop();
            state = State.STOPPED;
        }
    }

    public void reset() {
        if (state != State.END) {
            player.reset();
            state = State.IDLE;
        }
    }

    public void release() {
        if (state == State.END) {
            return;
        }
        if (enhancer != null) {
            enhancer.release();
            enhancer = null;
        }
        player.release();
        state = State.END;
    }

    public boolean isPlaying() {
        return state != State.END && state != State.ERROR && player.isPlaying();
    }

    public long getDuration() {
        return isPrepared() || state == State.STOPPED ? player.getDuration() : 0;
    }

    public long getCurrentPosition() {
        return state == State.END || state == State.ERROR ? 0 : player.getCurrentPosition();
    }

    public void seekTo(long msec) {
        if (isPrepared()) {
            player.seekTo((int) Math.max(0, Math.min(msec, Integer.MAX_VALUE)));
        }
    }

    public int getAudioSessionId() {
        return state == State.END ? 0 : player.getAudioSessionId();
    }

    public void setVolume(float leftVolume, float rightVolume) {
        if (state != State.END && state != State.ERROR) {
            player.setVolume(leftVolume, rightVolume);
        }
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        completionListener = listener;
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        preparedListener = listener;
    }

    /**
     * Sets the playback rate (1 is normal). The host starts playback when a rate is set on a
     * prepared or paused player, so outside playback the rate is only kept for the next start().
     */
    public void setPlaybackSpeed(float speed) {
        if (speed <= 0) {
            return;
        }
        this.speed = speed;
        if (state == State.STARTED) {
            applySpeed();
        }
    }

    /**
     * Amplifies the sound by the given factor (1 is unchanged, 2 doubles the amplitude) with a
     * LoudnessEnhancer on the player's audio session. A device without that effect plays unboosted.
     */
    public void setAudioAmplify(float ratio) {
        if (state == State.END) {
            return;
        }
        int gainMillibel = ratio > 1f ? Math.round((float) (2000 * Math.log10(ratio))) : 0;
        try {
            if (enhancer == null) {
                if (gainMillibel == 0) {
                    return;
                }
                enhancer = new LoudnessEnhancer(player.getAudioSessionId());
            }
            enhancer.setTargetGain(gainMillibel);
            enhancer.setEnabled(gainMillibel > 0);
        } catch (RuntimeException e) {
            Log.w(TAG, "No loudness enhancer: " + e);
        }
    }

    private boolean isPrepared() {
        return state == State.PREPARED || state == State.STARTED
                || state == State.PAUSED || state == State.COMPLETED;
    }

    private void applySpeed() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            player.setPlaybackParams(new PlaybackParams().setSpeed(speed));
        }
    }
}
