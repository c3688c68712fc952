/*
 * Drives the player screen's position controls and buttons from a MediaControllerCompat session,
 * and sends the user's actions back through its transport controls. Position is shown on two
 * widgets: an arc that covers one hour of the track and, once the track runs past an hour, a bar
 * that picks the hour, with currentHourNum joining the two into an absolute millisecond position.
 * Session callbacks and user gestures both write the shared duration and progress fields and then
 * redraw through updatePositionFromStaticFields. A flag set while a bar is dragged stops playback
 * updates from redrawing under the finger. The constructor needs the activity's views to exist,
 * setMediaController registers the session callback, and onStop removes it.
 */
package com.fenvetec.raiseaudiobookplayer.player_activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.fenvetec.raiseaudiobookplayer.R;
import com.fenvetec.raiseaudiobookplayer.launcher_widget.SeekArc;
import com.fenvetec.raiseaudiobookplayer.services.CurrentBookProvider;
import com.fenvetec.raiseaudiobookplayer.util.DisplayTextUtil;
import com.fenvetec.raiseaudiobookplayer.util.ThemeUtil;
import com.fenvetec.raiseaudiobookplayer.util.ToastUtil;
import com.squareup.picasso.Picasso;
import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.OnSeekChangeListener;
import com.warkiz.widget.SeekParams;

import java.io.File;
import java.util.Arrays;

class PlayerUIHandler {

    private Context context;
    private PlayerActivity act;
    private SharedPreferences prefs;

    private MediaControllerCompat mediaController;
    private MediaMetadataCompat metadata;
    /**
     * Last state received from the session; null until a controller supplies one, and the play
     * button treats null as not playing.
     */
    private PlaybackStateCompat currentPlaybackState;
    /**
     * Null until setMediaController runs, and every seek or play request checks it, so gestures
     * made before then only change the display.
     */
    MediaControllerCompat.TransportControls transportControls;

    private final int LARGE_DURATION_FONT_SIZE = 20;
    private final int REGULAR_DURATION_FONT_SIZE = 16;

    /**
     * All positions and durations here are milliseconds, the unit of MediaSession positions, so
     * one hour is 3,600,000.
     */
    private final long ONE_HOUR = 1000 * 60 * 60L;

    private long duration;
    private long progress = 0;
    private long hours;
    /**
     * Hour whose span the arc is showing; an arc position plus currentHourNum * ONE_HOUR gives the
     * absolute track position.
     */
    private long currentHourNum = 0;

    private SeekArc seekArc;
    private ImageButton playAndPauseBtn;
    private IndicatorSeekBar hourSeekBar;
    private TextView trackDurationText;
    private TextView trackPositionText;

    /**
     * True while the user drags a bar or a skip is applied; onPlaybackStateChanged still stores
     * the position but skips the redraw while it is set.
     */
    private Boolean isPlaybackStateUpdateBeingPause = false;

    PlayerUIHandler(final PlayerActivity act) {

        this.context = act;
        this.act = act;

        prefs = PreferenceManager.getDefaultSharedPreferences(act);

        seekArc = (SeekArc) act.findViewById(R.id.seekArc);
        seekArc.setArcWidth(5);
        seekArc.setProgressWidth(11);
        seekArc.setProgress(0);
        seekArc.setThumb(ThemeUtil.getThumb(context));
        seekArc.setArcColor(ThemeUtil.getColorIntByResId(context, R.color.btn_grey));
        seekArc.setProgressColor(ThemeUtil.getPrimaryColor(context));

        playAndPauseBtn = (ImageButton) act.findViewById(R.id.btPlay);
        playAndPauseBtn.setImageResource(R.drawable.ic_play_arrow_white_36dp);

        hourSeekBar = act.findViewById(R.id.hourSeekbar);
        trackDurationText = (TextView) act.findViewById(R.id.trackDuration);
        trackPositionText = (TextView) act.findViewById(R.id.trackPosition);

        if (ThemeUtil.isNightMode(context)) {
            playAndPauseBtn.setBackground(ContextCompat.getDrawable(context, R.drawable.night_player_round_button));
        } else {
            playAndPauseBtn.setBackground(ContextCompat.getDrawable(context, R.drawable.player_round_button));
        }

        seekArc.setOnSeekArcChangeListener(new SeekArc.OnSeekArcChangeListener() {
            // Last arc position reported during the drag, read when the touch ends.
            int finalPosition;

            @Override
            public void onProgressChanged(SeekArc seekArc, int position, boolean fromUser) {
                // The arc only holds the offset inside the current hour, so the hour is added back
                // for the label. Example: hour 2 and arc position 600,000 show 7,800,000 ms.
                trackPositionText.setText(DisplayTextUtil.getDigitalTimeString(longToInt(position + (currentHourNum * ONE_HOUR))));
                finalPosition = position;
            }

            @Override
            public void onStartTrackingTouch(SeekArc seekArc) {
                trackPositionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, LARGE_DURATION_FONT_SIZE);
                isPlaybackStateUpdateBeingPause = true;
            }

            @Override
            public void onStopTrackingTouch(SeekArc seekArc) {
                trackPositionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, REGULAR_DURATION_FONT_SIZE);
                // The seek target is rebuilt from the remembered arc position and the current
                // hour, and the display is redrawn before the session is asked to seek.
                progress = finalPosition + (currentHourNum * ONE_HOUR);
                updatePositionFromStaticFields();
                if (transportControls != null) {
                    transportControls.seekTo(progress);
                }
                isPlaybackStateUpdateBeingPause = false;
            }
        });

        hourSeekBar.setIndicatorTextFormat("${TICK_TEXT}h");

        hourSeekBar.setOnSeekChangeListener(new OnSeekChangeListener() {
            int initPosition;
            int finalPosition;

            @Override
            public void onSeeking(SeekParams seekParams) {
                // While dragging, the label shows the start of the hour under the finger, not the
                // final target.
                trackPositionText.setText(DisplayTextUtil
                        .getDigitalTimeString(longToInt(seekParams.progress * ONE_HOUR)));
                finalPosition = seekParams.progress;
            }

            @Override
            public void onStartTrackingTouch(IndicatorSeekBar seekBar) {
                trackPositionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, LARGE_DURATION_FONT_SIZE);
                isPlaybackStateUpdateBeingPause = true;
                initPosition = seekBar.getProgress();
            }

            @Override
            public void onStopTrackingTouch(IndicatorSeekBar seekBar) {
                trackPositionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, REGULAR_DURATION_FONT_SIZE);
                // A touch that leaves the hour unchanged only clears the flag and sends no seek,
                // so a tap does not jump to the start of the hour.
                if (seekBar.getProgress() == initPosition){
                    isPlaybackStateUpdateBeingPause = false;
                    return;
                }
                // Example: hour 3 gives 3 * 3,600,000 + 600 = 10,800,600 ms, which divides back to
                // hour 3 when updatePositionFromStaticFields picks the arc's hour.
                progress = (long) finalPosition * ONE_HOUR + 600;
                updatePositionFromStaticFields();
                if (transportControls != null) {
                    transportControls.seekTo(progress);
                }
                isPlaybackStateUpdateBeingPause = false;
            }
        });

        ImageButton forwardButton = (ImageButton) act.findViewById(R.id.forward10Btn);
        ImageButton replayButton = (ImageButton) act.findViewById(R.id.replay10Btn);

        forwardButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // The preference holds a count of seconds as a string, from the
                // pref_sec_picker_values array; the null check falls back to ten seconds, and
                // Long.parseLong throws on a non-numeric value.
                String forwardSec = prefs.getString("pref_forward_sec_picker", "10");
                long amount = Long.parseLong(forwardSec != null ? forwardSec : "10") * 1000;
                sendSeekAmount(amount);
            }
        });

        replayButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                String replaySec = prefs.getString("pref_replay_sec_picker", "10");
                // Multiplying by -1000 turns the same kind of seconds value into a backward jump,
                // which sendSeekAmount stops at zero.
                long amount = Long.parseLong(replaySec != null ? replaySec : "10") * -1000;
                sendSeekAmount(amount);
            }
        });

        forwardButton.setOnLongClickListener(new View.OnLongClickListener(){
            @Override
            public boolean onLongClick(View view) {
                final String[] forwardSecPickerTitles = context.getResources().getStringArray(R.array.pref_sec_picker_titles);
                final String[] forwardSecPickerValues = context.getResources().getStringArray(R.array.pref_sec_picker_values);

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(act.getString(R.string.fast_forward_set_time))
                        .setSingleChoiceItems(forwardSecPickerTitles,
                                Arrays.asList(forwardSecPickerValues).indexOf(prefs.getString("pref_forward_sec_picker", "10")),
                                new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The value, not the title, is stored; apply writes to disk in the
                                // background, but the next short press already reads the new value
                                // from the in-memory preferences.
                                prefs.edit().putString("pref_forward_sec_picker", forwardSecPickerValues[which]).apply();
                                dialog.dismiss();
                            }
                            });
                builder.create().show();
                return true;
            }
        });

        replayButton.setOnLongClickListener(new View.OnLongClickListener(){
            @Override
            public boolean onLongClick(View view) {
                final String[] replaySecPickerTitles = context.getResources().getStringArray(R.array.pref_sec_picker_titles);
                final String[] replaySecPickerValues = context.getResources().getStringArray(R.array.pref_sec_picker_values);

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(act.getString(R.string.rewind_set_time))
                        .setSingleChoiceItems(replaySecPickerTitles,
                                Arrays.asList(replaySecPickerValues).indexOf(prefs.getString("pref_replay_sec_picker", "10")),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Stored under the replay key, so the forward and rewind
                                        // steps are set separately.
                                        prefs.edit().putString("pref_replay_sec_picker", replaySecPickerValues[which]).apply();
                                        dialog.dismiss();
                                    }
                                });
                builder.create().show();
                return true;
            }
        });

        playAndPauseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only STATE_PLAYING leads to pause; a null state or any other state, such as
                // paused or buffering, sends play.
                if (currentPlaybackState != null && currentPlaybackState.getState()
                        == PlaybackStateCompat.STATE_PLAYING) {
                    if (transportControls != null) {
                        transportControls.pause();
                    }
                } else {
                    if (transportControls != null) {
                        transportControls.play();
                    }
                }
            }
        });
    }

    /**
     * Fills in both fields directly and redraws without waiting for the session, for example
     * before a controller is connected.
     */
    void setInitialValues(long duration, long progress) {
        this.duration = duration;
        this.progress = progress;
        // The maxima first: the position then shrinks the arc's max in the final partial hour.
        setupSeekBarsMax();
        updatePositionFromStaticFields();
    }

    void setMediaController(MediaControllerCompat mediaController) {
        this.mediaController = mediaController;
        // The metadata is only stored here; titles, artwork and the duration label are drawn by
        // updateMetadataFromMediaController, which runs only from onMetadataChanged.
        metadata = mediaController.getMetadata();
        transportControls = mediaController.getTransportControls();
        currentPlaybackState = mediaController.getPlaybackState();
        if (currentPlaybackState != null) {
            // The position is stored but not drawn here; the next metadata or state callback
            // redraws with it.
            progress = currentPlaybackState.getPosition();
            if (currentPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
                playAndPauseBtn.setImageResource(R.drawable.ic_pause_white_36dp);
            } else {
                playAndPauseBtn.setImageResource(R.drawable.ic_play_arrow_white_36dp);
            }
        }
        // Registered after the fields it reads are set; onStop unregisters it, so each
        // setMediaController call should be paired with onStop.
        mediaController.registerCallback(controllerCallback);
    }

    void onStop() {
        if (mediaController != null) {
            mediaController.unregisterCallback(controllerCallback);
        }
        // With the callback gone no state updates arrive, so the icon is put back to play.
        playAndPauseBtn.setImageResource(R.drawable.ic_play_arrow_white_36dp);
    }

    private MediaControllerCompat.Callback controllerCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            // Qualified with the outer class because the parameter shadows the field.
            PlayerUIHandler.this.metadata = metadata;
            updateMetadataFromMediaController();
            updatePositionFromStaticFields();
        }

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            currentPlaybackState = state;
            // Unlike setMediaController, this does not check the state for null before reading it.
            if (currentPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
                playAndPauseBtn.setImageResource(R.drawable.ic_pause_white_36dp);
            } else {
                playAndPauseBtn.setImageResource(R.drawable.ic_play_arrow_white_36dp);
            }
            // A duration in the state extras overrides the one from metadata, so whichever of the
            // two sources arrives last is used.
            if (state.getExtras() != null && state.getExtras().containsKey("duration")) {
                duration = state.getExtras().getLong("duration");
            }
            progress = state.getPosition();
            // Skipping the redraw during a drag keeps the arc and hour bar where the finger put
            // them; the touch-up handler then overwrites progress with the chosen target.
            if (!isPlaybackStateUpdateBeingPause) {
                updatePositionFromStaticFields();
            }
            act.updatePlayerListBtnText(CurrentBookProvider.getSkipToStatus(context));
        }
    };

    /**
     * Set once the overflow warning has been shown, so each handler instance shows it at most
     * once.
     */
    private boolean durationTooLongHasShown = false;

    private void updateMetadataFromMediaController() {
        // A null metadata changes nothing, leaving the previous book's texts in place.
        if (metadata != null) {
            CharSequence bookName =
                    metadata.getText(MediaMetadataCompat.METADATA_KEY_ALBUM);
            CharSequence trackName =
                    metadata.getText(MediaMetadataCompat.METADATA_KEY_TITLE);
            // getLong gives 0 when the key is absent, and updatePositionFromStaticFields then
            // leaves the bar maxima and visibility as they were.
            duration = metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION);
            // The art URI is treated as a local file path for Picasso.
            String bookUriStr = metadata.getString(MediaMetadataCompat.METADATA_KEY_ART_URI);

            if (!TextUtils.isEmpty(bookUriStr)) {
                Picasso.with(act).load(new File(bookUriStr))
                        .into(act.bookImageView);
            }

            act.bookName.setText(bookName);
            act.trackName.setText(trackName);
            trackDurationText.setText(DisplayTextUtil
                    .getDigitalTimeString(longToInt(duration)));
            act.updatePlayerListBtnText(CurrentBookProvider.getSkipToStatus(context));

            setupSeekBarsMax();
        }
    }

    private void updatePositionFromStaticFields() {
        // Reset on every call, so with an unknown duration the position is treated as being in
        // hour 0.
        hours = 0;

        if (duration != 0) {
            trackDurationText.setText(DisplayTextUtil
                    .getDigitalTimeString(longToInt(duration)));
            if (duration > ONE_HOUR) {
                hours = duration / ONE_HOUR;
                // The hour bar is capped at 50 hours. Example: a 3.5-hour track gives hours = 3, a
                // bar maximum of 3 and 4 ticks.
                hours = hours > 50 ? 50 : hours;
                seekArc.setMax(longToInt(ONE_HOUR));
                hourSeekBar.setMax(longToInt(hours));
                hourSeekBar.setTickCount(Math.min(longToInt(hours) + 1, 50));
                hourSeekBar.setVisibility(View.VISIBLE);
                // Margins are in raw pixels; fewer hours get wider side margins, so short bars
                // keep ticks apart.
                if (hours <= 3) {
                    setMargins(hourSeekBar,280,0,280,0);
                } else if (hours <= 6) {
                    setMargins(hourSeekBar,120,0,120,0);
                } else {
                    setMargins(hourSeekBar,16,0,16,0);
                }
            } else {
                seekArc.setMax(longToInt(duration));
                hourSeekBar.setMax(0);
                hourSeekBar.setTickCount(0);
                hourSeekBar.setVisibility(View.GONE);
            }
        }

        // Position in the final partial hour: the arc's maximum shrinks to the remainder. Example:
        // duration 12,600,000 and progress 11,000,000 give hour 3, arc maximum 1,800,000 and arc
        // progress 200,000.
        if (hours == (progress / ONE_HOUR)) {
            long portionToProgressArc = duration % ONE_HOUR;
            currentHourNum = hours;
            seekArc.setMax(longToInt(portionToProgressArc));
            seekArc.setProgress(longToInt(progress - (hours * ONE_HOUR)));
        } else if (progress > ONE_HOUR) {
            long portionToProgressArc = progress % ONE_HOUR;
            currentHourNum = progress / ONE_HOUR;
            seekArc.setMax(longToInt(ONE_HOUR));
            seekArc.setProgress(longToInt(portionToProgressArc));
        } else {
            currentHourNum = 0;
            seekArc.setMax(longToInt(ONE_HOUR));
            seekArc.setProgress(longToInt(progress));
        }

        hourSeekBar.setProgress(longToInt(currentHourNum)); //Move hourSeekbar

        trackPositionText.setText(DisplayTextUtil
                .getDigitalTimeString(longToInt(progress)));

    }

    private int longToInt(long longNum) {
        // An int of milliseconds overflows past about 596 hours; the warning is shown only the
        // first time.
        if ((longNum < Integer.MIN_VALUE || longNum > Integer.MAX_VALUE) && !durationTooLongHasShown) {
            durationTooLongHasShown = true;
            ToastUtil.sendLong(context, act.getString(R.string.duration_too_long));
        }
        // The cast keeps only the low 32 bits, so an out-of-range value wraps instead of being
        // clamped.
        return (int) longNum;
    }

    private void setupSeekBarsMax() {
        if (duration > ONE_HOUR) {
            // hour seekbar will be used, set max for it
            hourSeekBar.setVisibility(View.VISIBLE);
            hours = duration / ONE_HOUR;
            hours = hours > 50 ? 50 : hours;
            seekArc.refreshDrawableState();
            seekArc.setMax(longToInt(ONE_HOUR));
            hourSeekBar.setMax(longToInt(hours));
            hourSeekBar.setTickCount(Math.min(longToInt(hours) + 1, 50));
            if (hours <= 3) {
                setMargins(hourSeekBar, 280, 0, 280, 0);
            } else if (hours <= 6) {
                setMargins(hourSeekBar, 120, 0, 120, 0);
            } else {
                setMargins(hourSeekBar, 16, 0, 16, 0);
            }
        } else {
            // hour seekbar not needed, the arc covers the whole duration
            hourSeekBar.setVisibility(View.GONE);
            seekArc.setMax(longToInt(duration));
            hourSeekBar.setMax(0);
            hourSeekBar.setTickCount(0);
        }
    }

    private static void setMargins (View view, int left, int top, int right, int bottom) {
        // Layout params without margin support are left untouched, and the call does nothing.
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            p.setMargins(left, top, right, bottom);
            view.requestLayout();
        }
    }

    private void sendSeekAmount(long amount) {
        // The flag is held for the whole local update and seek request and cleared at the end.
        isPlaybackStateUpdateBeingPause = true;
        // The target is clamped to the range 0..duration, or only at 0 while the duration is
        // unknown (0). Example: progress 5,000 with -10,000 becomes 0.
        if (duration != 0 && progress + amount > duration) {
            progress = duration;
        } else if (progress + amount < 0) {
            progress = 0;
        } else {
            progress = progress + amount;
        }
        updatePositionFromStaticFields();
        if (transportControls != null) {
            transportControls.seekTo(progress);
        }
        isPlaybackStateUpdateBeingPause = false;
    }

    void playBookmarkNum(int pos) {
        if (transportControls != null) {
            Bundle b = new Bundle();
            // The session receives the book folder URI as the media id and takes the bookmark
            // index from this extra; nothing is sent before a controller is set.
            b.putInt("PlayBookmarkPosition", pos);
            transportControls.playFromMediaId(
                    CurrentBookProvider.getDirUri(context),
                    b
            );
        }
    }

    void playChapterNum(int pos) {
        if (transportControls != null) {
            Bundle b = new Bundle();
            // Same request as playBookmarkNum, but the index goes under the chapter key.
            b.putInt("PlayChapterPosition", pos);
            transportControls.playFromMediaId(
                    CurrentBookProvider.getDirUri(context),
                    b
            );
        }
    }
}
