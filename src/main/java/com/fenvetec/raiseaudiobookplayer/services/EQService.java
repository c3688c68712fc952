/*
 * Keeps one Android Equalizer attached to the audio session now playing, along with a cached
 * EQSetsHolder that describes the device's band level range, centre frequencies and presets. The
 * holder comes from DAOService. On a first run with nothing stored, it is built instead by probing
 * a throwaway MediaPlayer session. Each accessor loads the holder lazily if it is still null.
 * startEqualizing attaches a fresh equalizer, and applyEQsetting then picks preset 0, the
 * user-wide set or the book's own set, according to CurrentBookProvider. Preset getters hand out
 * Gson copies, while the global-set methods work on the holder itself and need
 * saveCurrentEqSetsHolder to persist.
 */
package com.fenvetec.raiseaudiobookplayer.services;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.fenvetec.raiseaudiobookplayer.RaiseApp;
import com.fenvetec.raiseaudiobookplayer.domain.EQSet;
import com.fenvetec.raiseaudiobookplayer.domain.EQSetsHolder;
import com.fenvetec.raiseaudiobookplayer.services.persistence.DAOService;
import com.fenvetec.raiseaudiobookplayer.util.ErrorTextNotificationUtil;
import com.fenvetec.raiseaudiobookplayer.util.ToastUtil;

import java.util.ArrayList;

/**
 * Defines the interfaces of using Android Equalizer system.
 */
public class EQService {
    /**
     * Index of the preset treated as the default. Probed preset 0 supplies the default band levels
     * and seeds both the user default set and every new custom set.
     */
    private static final short DEFAULT_PRESET_NUM = 0;
    private static final String TAG = EQService.class.getCanonicalName();
    public static final int BALANCE = 50;
    public static final int VOLUME = 80;
    public static final float SPEED = 1.0f;
    public static final float BOOST = 1.0f;
    /**
     * Only one equalizer lives at a time. It is null when none could be made or after the probe
     * releases it, and every apply or set method returns early on null.
     */
    private static Equalizer equalizer;
    /**
     * Cached device description, filled lazily by getEQSetsHolder. Its preset list may be empty
     * when no equalizer could be created during probing.
     */
    private static EQSetsHolder eQSetsholder;

    // Track whether the initialization error has been shown to user; To avoid repeated display.
    private static boolean hasShownEQInstantiationError = false;

    /**
     * The holder is loaded before the equalizer so applyEQsetting has band data. An equalizer on an
     * earlier session is released and a new one made on sessionId, the session now playing.
     */
    public static void startEqualizing(Context context, int sessionId) {
        if (eQSetsholder == null) {
            // Load current available EQ settings.
            eQSetsholder = getEQSetsHolder(context);
        }
        // The old equalizer is released before a new one is made, so two never sit on sessions at
        // once. Clearing the field also makes instantiateEqualizer return null if construction
        // fails.
        if (equalizer != null) {
            equalizer.release();
            equalizer = null;
        }
        equalizer = EQService.instantiateEqualizer(context, sessionId);
        if (equalizer == null) {
            return;
        }
        applyEQsetting(context);
    }

    /**
     * Sets the static field as a side effect and returns it, passing priority 0 to the
     * constructor. Construction errors are caught as RuntimeException and reported once. Both
     * callers have the field null beforehand, so a failure yields null.
     */
    private static Equalizer instantiateEqualizer(Context context, int audioSessionId) {
        try {
            equalizer = new Equalizer(0, audioSessionId);
        } catch (RuntimeException e) {
            showEQInstantiationError(context);
        }
        return equalizer;
    }

    // ACCESSIBILITY METHODS

    private static EQSetsHolder getEQSetsHolder(final Context context) {
        // Only the first run, with nothing persisted, queries the hardware; the result is saved so
        // later runs skip that. An empty holder (no equalizer could be made) is not saved, so the
        // next start queries the hardware again.
        EQSetsHolder eqSetsHolder = DAOService.getEQSetsHolder(context);
        if (eqSetsHolder == null) {
            eqSetsHolder = initializeEQSetsHolder(context);
            if (!eqSetsHolder.getEqSets().isEmpty()) DAOService.saveEQSetsHolder(context, eqSetsHolder);
        }

        return eqSetsHolder;
    }

    /**
     * Switches the live equalizer to a device preset by index, cast to short. It does nothing
     * without an equalizer and leaves the holder untouched.
     */
    public static void usePreset(Context context, int presetNum) {
        Log.d(TAG, "usePreset() ran with num: " + presetNum);
        if (equalizer != null) {
            try {
                equalizer.usePreset((short)presetNum);
            } catch (Exception e) {
                applyingEQFrequencyErrorOrEnableError(context, e);
            }
        }

    }

    public static EQSet getPresetByIndex(Context context, int index) {
        if (eQSetsholder == null) {
            eQSetsholder = getEQSetsHolder(context);
        }
        // index addresses the probed preset list; an index out of range, or any index on an empty
        // holder, throws IndexOutOfBoundsException.
        EQSet target = eQSetsholder.getEqSets().get(index);
        Gson gson = RaiseApp.getGson();
        // Round-tripping through Gson yields a separate object, so callers can edit the returned
        // set without changing the cached preset.
        return gson.fromJson(gson.toJson(target), EQSet.class);
    }

    public static EQSet getDefaultPreset(final Context context) {
        return EQService.getPresetByIndex(context, DEFAULT_PRESET_NUM);
    }

    public static ArrayList<EQSet> getPresets(Context context) {
        if (eQSetsholder == null) {
            eQSetsholder = getEQSetsHolder(context);
        }
        ArrayList<EQSet> sets = new ArrayList<>();
        Gson gson = RaiseApp.getGson();
        for (EQSet set: eQSetsholder.getEqSets()) {
            // Each preset is copied the same way as in getPresetByIndex, so the returned list
            // shares no sets with the holder.
            EQSet clone = gson.fromJson(gson.toJson(set), EQSet.class);
            sets.add(clone);
        }
        return sets;
    }

    /**
     * Applies the correct EQ settings based on the current status of the book's EQ set.
     */
    private static void applyEQsetting(Context context) {
        if (equalizer == null) return;

        // DEFAULT and PRESET both load preset 0's band levels. USER_DEFAULT uses the holder's
        // global set, and CUSTOM uses the book's own set.
        switch (CurrentBookProvider.getCurrentBookEQSetStatus(context)) {
            case DEFAULT:
            case PRESET:
                useDefaultEQSet(context);
                break;
            case USER_DEFAULT:
                useGlobalSet(context);
                break;
            case CUSTOM:
                useCurrentBookEQSet(context);
        }
    }

    public static void useCurrentBookEQSet(Context context) {
        if (equalizer == null) return;

        // A book marked custom but with no stored set gets one seeded from preset 0, so the loop
        // below always has levels to read.
        if (CurrentBookProvider.getCustomEQSet(context) == null) {
            EQSet newSet = createNewEQSet(context);
            CurrentBookProvider.setCustomEQSet(context, newSet);
        }
        try {
            // Each band index is written with the level at the same position in the book's list.
            // Any exception, including one from a list that is too short, stops the remaining
            // writes and skips setEnabled.
            for (int i = 0; i <= eQSetsholder.getFreqsNum(); i++) {
                equalizer.setBandLevel((short) i,
                        CurrentBookProvider.getCustomEQSet(context).getBandLevels().get(i));
            }
            equalizer.setEnabled(true);
        } catch (Exception e) {
            applyingEQFrequencyErrorOrEnableError(context, e);
        }
    }

    public static void useGlobalSet(Context context) {
        if (equalizer == null) return;

        try {
            // Same pattern as the custom set, but the levels come from the holder's global set.
            for (int i = 0; i <= eQSetsholder.getFreqsNum(); i++) {
                equalizer.setBandLevel((short) i,
                        eQSetsholder.getUserDefault().getBandLevels().get(i));
            }
            equalizer.setEnabled(true);
        } catch (Exception e) {
            applyingEQFrequencyErrorOrEnableError(context, e);
        }
    }

    public static void useDefaultEQSet(Context context) {
        if (equalizer == null) return;
        try {
            // Levels come from probed preset 0, the set both DEFAULT and PRESET statuses map to.
            for (int i = 0; i <= eQSetsholder.getFreqsNum(); i++) {
                equalizer.setBandLevel((short) i,
                    eQSetsholder.getEqSets().get(DEFAULT_PRESET_NUM).getBandLevels().get(i));
            }
            equalizer.setEnabled(true);
        } catch (Exception e) {
            applyingEQFrequencyErrorOrEnableError(context, e);
        }
    }

    /**
     * Writes one band straight to the live equalizer without touching any EQSet, so the level is
     * not kept in the holder or the book.
     */
    public static void setBandLevel(Context context, short band, short level) {
        if (equalizer == null) return;
        try {
            equalizer.setBandLevel(band, level);
        } catch (Exception e) {
            applyingEQFrequencyErrorOrEnableError(context, e);
        }
    }

    public static boolean isEqualizerInitialized() {
        return EQService.equalizer != null;
    }

    public static Short getBandLevel(short band) {
        // Returns 0 when no equalizer exists rather than failing.
        if (equalizer == null) return (short)0;
        else return equalizer.getBandLevel(band);
    }

    public static int getSystemFreqsNum(final Context context) {
        if (eQSetsholder == null) {
            eQSetsholder = getEQSetsHolder(context);
        }
        return eQSetsholder.getFreqsNum();
    }

    public static int[] getSystemCenterFreqs(final Context context) {
        if (eQSetsholder == null) {
            eQSetsholder = getEQSetsHolder(context);
        }
        return eQSetsholder.getCenterFreqs();
    }

    public static void saveCurrentEqSetsHolder(final Context context) {
        DAOService.saveEQSetsHolder(context, eQSetsholder);
    }

    // MODIFY CURRENT SETS; Must call EQService.saveCurrentEqSetsHolder() to save modification.
    public static EQSet getGlobalEQSet(final Context context) {
        if (eQSetsholder == null) {
            eQSetsholder = getEQSetsHolder(context);
        }
        // Returns the holder's own global set, not a copy. Edits change the cached holder directly
        // and persist only after saveCurrentEqSetsHolder.
        return eQSetsholder.getUserDefault();
    }

    public static void setGlobalSet(final Context context, EQSet newSet) {
        if (eQSetsholder == null) {
            eQSetsholder = getEQSetsHolder(context);
        }
        // Replaces the cached global set in memory only.
        eQSetsholder.setGlobalSet(newSet);
    }

    public static EQSet createNewEQSet(final Context context) {
        EQSet newSet = new EQSet();
        if (eQSetsholder == null) {
            eQSetsholder = getEQSetsHolder(context);
        }
        // The level list is copied, so later edits to the new set leave preset 0 unchanged.
        newSet.setBandLevels(new ArrayList<>(eQSetsholder.getEqSets().get(DEFAULT_PRESET_NUM).getBandLevels()));
        return newSet;
    }

    // BACKGROUND METHODS

    /**
     * Initialize the EQSetHolder by querying the system equalizer.
     * @return EQSetsHolder
     */
    private static EQSetsHolder initializeEQSetsHolder(Context context) {
        // The field is replaced at once, so callers see this holder even when the method returns
        // early with it empty.
        eQSetsholder = new EQSetsHolder();
        // The MediaPlayer only supplies an audio session for the probing equalizer to attach to;
        // nothing is played on it.
        MediaPlayer mediaPlayer = new MediaPlayer();
        // An existing equalizer is reused for probing. Whichever one is used is released at the
        // end, leaving the field null.
        if (equalizer == null) {
            equalizer = instantiateEqualizer(context,
                    mediaPlayer.getAudioSessionId());
            if (EQService.equalizer == null) {
                // If no equalizer can be created, the probe player is released and an empty
                // holder is returned, which getEQSetsHolder does not save.
                mediaPlayer.release();
                return eQSetsholder;
            }
        }

        // BandLevelRange
        final short[] bandLevelRange = equalizer.getBandLevelRange();
        // The band level range is stored for callers that need the allowed limits of a band level.
        eQSetsholder.setBandLevelRange(bandLevelRange);

        // Counts are turned into last indexes so the inclusive loops below visit every item. For
        // example, five presets give presetsNum 4 and indexes 0 to 4.
        short presetsNum = (short)(equalizer.getNumberOfPresets()-1);
        short bandsNum = (short)(equalizer.getNumberOfBands()-1);

        // CenterFreqs
        int[] centerFreqs = new int[bandsNum+1];
        for (short i = 0; i <= bandsNum; i++) {
            centerFreqs[i] = equalizer.getCenterFreq(i);
            Log.d(TAG, "CenterFreq: " + equalizer.getCenterFreq(i));
        }
        eQSetsholder.setCenterFreqs(centerFreqs);

        // EQSets
        ArrayList<EQSet> eqSets = new ArrayList<>();
        for (short i = 0; i <= presetsNum; i++) {
            EQSet eQSet = new EQSet();

            // set set name
            eQSet.setSetName(equalizer.getPresetName(i));
            // Applying the preset first makes getBandLevel below return that preset's levels.
            equalizer.usePreset(i);

            // set band levels
            ArrayList<Short> bandLevels = new ArrayList<>();
            Log.d(TAG, "Preset Name: " + eQSet.getSetName());
            for (short j = 0; j <= bandsNum; j++) {
                bandLevels.add(equalizer.getBandLevel(j));
                Log.d(TAG, "BandLevel: " + equalizer.getBandLevel(j));
            }

            eQSet.setBandLevels(bandLevels);
            eqSets.add(eQSet);
        }
        eQSetsholder.setEqSets(eqSets);
        EQSet globalSet = new EQSet();

        globalSet.setSetName("User Default");
        // The user default starts as a copy of preset 0's levels, independent of the preset list.
        globalSet.setBandLevels(new ArrayList<>(eqSets.get(DEFAULT_PRESET_NUM).getBandLevels()));
        eQSetsholder.setGlobalSet(globalSet);

        // Both the probe player and the probing equalizer are released, so startEqualizing always
        // builds its own equalizer afterwards.
        mediaPlayer.release();
        equalizer.release();
        equalizer = null;

        return eQSetsholder;
    }

    private static void showEQInstantiationError(Context context) {
        // The error is shown at most once per process; later failures only return.
        if (hasShownEQInstantiationError) {
            return;
        }

        // Posting to the main looper lets the toast and notification appear even when the failure
        // happens on a background thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ToastUtil.sendLong(context, "Failed to initialize EQ! " +
                        "Your phone might have conflicting built in EQ.");
                ErrorTextNotificationUtil.send(context,
                        "Failed to initialize EQ",
                        "Your phone might have conflicting built-in Android system EQ. "
                                + "If you want to use Raise's EQ, turn that off and hit play."
                );
            }
        });
        // The flag is set right away on the calling thread, before the posted task runs.
        hasShownEQInstantiationError = true;
    }

    /**
     * Unlike the instantiation error, this shows a toast every time and logs the stack trace.
     */
    private static void applyingEQFrequencyErrorOrEnableError(Context context, Exception e) {
        ToastUtil.sendLong(context, "Applying EQ frequency value failed");
        Log.e(TAG, "Applying EQ frequency value failed", e);
    }
}
