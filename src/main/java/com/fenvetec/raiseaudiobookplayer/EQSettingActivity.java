/*
 * Edits playback speed, boost, volume, balance, play mode and equalizer band levels, either for
 * the whole library or for the current book, depending on the "EQset" intent extra. Each slider
 * pushes its value to PlaybackController on every move but stores it only when the touch ends,
 * into EQService's global set followed by saveCurrentEqSetsHolder, or through CurrentBookProvider.
 * Choosing a preset stores it as the global or book set and rebuilds the band sliders through
 * populateEQSeekBars. The fields speed, boost, volume and balance are shared by the slider
 * listeners and the preset listener, so a preset keeps whatever the sliders show.
 */
package com.fenvetec.raiseaudiobookplayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.fenvetec.raiseaudiobookplayer.domain.Book;
import com.fenvetec.raiseaudiobookplayer.domain.EQSet;
import com.fenvetec.raiseaudiobookplayer.play_service.playback.PlaybackController;
import com.fenvetec.raiseaudiobookplayer.services.CurrentBookProvider;
import com.fenvetec.raiseaudiobookplayer.services.EQService;
import com.fenvetec.raiseaudiobookplayer.util.ThemeUtil;

import java.util.ArrayList;
import java.util.Locale;

public class EQSettingActivity extends AppCompatActivity {
    final static String TAG = EQSettingActivity.class.getName();

    /**
     * Preference key holding a Book play-mode constant; this screen reads and writes it only in
     * library mode.
     */
    public static final String PREF_GLOBAL_PLAY_MODE_INT = "pref_global_play_mode";

    Context context;

    LinearLayout parent;
    ImageView backArrowBtn;
    TextView header;
    SharedPreferences prefs;

    SeekBar speedSeekBar, boostSeekBar, volumeSeekBar, balanceSeekBar;
    TextView speedNum, boostNum, volumeNum, balanceNum;
    /**
     * Last values taken from the sliders; the preset listener copies them into the chosen set.
     */
    float speed, boost;
    int volume, balance;
    Spinner eqPresetSpinner;

    LinearLayout eqLinearLayout;
    /**
     * Fixed in onCreate; every listener uses it to choose between global storage and per-book
     * storage.
     */
    boolean isGlobalEQSet;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView so that the inflated layout picks up the theme.
        ThemeUtil.apply(this);

        setContentView(R.layout.activity_eq_setting);
        context = EQSettingActivity.this;

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // The launching intent must carry an extras bundle, because getExtras() is used directly;
        // a missing key or any value other than "universalSetting" selects per-book mode.
        isGlobalEQSet = "universalSetting".equals(getIntent().getExtras().getString("EQset", ""));

        // ui init.
        parent = findViewById(R.id.mainParentLayout);
        parent.setBackgroundColor(ThemeUtil.getEQSettingBackgroundColor(context));

        eqLinearLayout = findViewById(R.id.eqLinearLayout);
        backArrowBtn = findViewById(R.id.backArrowBtn);
        header = findViewById(R.id.header);
        speedSeekBar = findViewById(R.id.speedSeekBar);
        boostSeekBar = findViewById(R.id.boostSeekBar);
        volumeSeekBar = findViewById(R.id.volumeSeekBar);
        balanceSeekBar = findViewById(R.id.balanceSeekBar);
        speedNum = findViewById(R.id.speedNum);
        boostNum = findViewById(R.id.boostNum);
        volumeNum = findViewById(R.id.volumeNum);
        balanceNum = findViewById(R.id.balanceNum);
        eqPresetSpinner = findViewById(R.id.eqPresetSpinner);
        // The dropdown background follows night mode so that the list matches the screen.
        eqPresetSpinner.setPopupBackgroundResource(ThemeUtil.isNightMode(context)
                ? R.color.nightColorPrimaryDark : R.color.background_white);

        Toolbar toolbar = findViewById(R.id.actionToolbar);
        setSupportActionBar(toolbar);
        // The title is hidden because the header TextView shows the screen name instead.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // set listeners.
        backArrowBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        if (isGlobalEQSet) {
            header.setText(getString(R.string.one_to_many_library) + " " + getString(R.string.eq_setting));
            findViewById(R.id.globalPlayModePanel).setVisibility(View.VISIBLE);
            findViewById(R.id.customPlayModePanel).setVisibility(View.GONE);

            Switch playModeSwitch = findViewById(R.id.globalPlayModeSwitch);
            // Going on to the next track shows the switch checked, and a missing preference counts
            // as that; unchecking stores pausing at the next track.
            boolean continuesAtNextTrack = prefs.getInt(PREF_GLOBAL_PLAY_MODE_INT,
                    Book.PLAY_MODE_AUTO_CONTINUOUS_AT_NEXT) == Book.PLAY_MODE_AUTO_CONTINUOUS_AT_NEXT;
            playModeSwitch.setChecked(continuesAtNextTrack);
            playModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // Unlike the sliders, the play mode is stored at once on every toggle.
                    prefs.edit().putInt(PREF_GLOBAL_PLAY_MODE_INT,
                            b ? Book.PLAY_MODE_AUTO_CONTINUOUS_AT_NEXT : Book.PLAY_MODE_PAUSE_AT_NEXT)
                            .apply();
                }
            });
        }
        else {
            header.setText(getString(R.string.one_to_one_book) + " " + getString(R.string.eq_setting));
            findViewById(R.id.globalPlayModePanel).setVisibility(View.GONE);
            findViewById(R.id.customPlayModePanel).setVisibility(View.VISIBLE);

            Switch playModeSwitch = findViewById(R.id.customPlayModeSwitch);
            // Same mapping as the library switch, but kept per book.
            boolean continuesAtNextTrack =
                    CurrentBookProvider.getPlayMode(context) == Book.PLAY_MODE_AUTO_CONTINUOUS_AT_NEXT;
            playModeSwitch.setChecked(continuesAtNextTrack);
            playModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    CurrentBookProvider.setPlayMode(context,
                            b ? Book.PLAY_MODE_AUTO_CONTINUOUS_AT_NEXT : Book.PLAY_MODE_PAUSE_AT_NEXT);
                }
            });
        }

        speed = isGlobalEQSet ? EQService.getGlobalEQSet(context).getPlaySpeed()
                : CurrentBookProvider.getPlaySpeed(context);
        // Progress is the speed above 0.7 in hundredths; for example, 1.0 gives (1.0 - 0.7) * 100
        // = 30, and Math.round absorbs the float error.
        speedSeekBar.setProgress(Math.round((speed - 0.7f) * 100f));
        speedNum.setText(String.format(Locale.US, "(%.2f)", speed));
        speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Inverse of the mapping above: progress 45 gives 0.7 + 0.45 = 1.15.
                speed = 0.7f + i/100f;
                speedNum.setText(String.format(Locale.US, "(%.2f)", speed));
                // The player is changed live while dragging, and the value is stored only in
                // onStopTrackingTouch, so a drag causes a single write.
                PlaybackController.setSpeed(speed);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                speedNum.setText(String.format(Locale.US, "(%.2f)", speed));
                // The value is applied once more on release before it is stored, so the player and
                // the stored value agree.
                PlaybackController.setSpeed(speed);
                if (isGlobalEQSet) {
                    EQService.getGlobalEQSet(context).setPlaySpeed(speed);
                    // In library mode the in-memory global set is changed first, then the whole
                    // holder is saved; skipping the save would lose the change.
                    EQService.saveCurrentEqSetsHolder(context);
                }
                else {
                    CurrentBookProvider.setPlaySpeed(context, speed);
                }
            }
        });

        boost = isGlobalEQSet ? EQService.getGlobalEQSet(context).getBoost()
                : CurrentBookProvider.getBoost(context);
        // Progress counts tenths above 1.0; for example, a boost of 1.5 gives progress 5.
        boostSeekBar.setProgress(Math.round((boost - 1f) * 10f));
        boostNum.setText(String.format(Locale.US, "(%.1f)", boost));
        boostSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Inverse mapping: progress 3 gives 1f + 0.3 = 1.3.
                boost = 1f + (float) i/10f;
                boostNum.setText(String.format(Locale.US, "(%.1f)", boost));
                PlaybackController.setBoost(boost);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                boostNum.setText(String.format(Locale.US, "(%.1f)", boost));
                PlaybackController.setBoost(boost);
                if (isGlobalEQSet) {
                    EQService.getGlobalEQSet(context).setBoost(boost);
                    EQService.saveCurrentEqSetsHolder(context);
                }
                else {
                    CurrentBookProvider.setBoost(context, boost);
                }
            }
        });

        volume = isGlobalEQSet ? (EQService.getGlobalEQSet(context).getVolume())
                : (CurrentBookProvider.getVolume(context));
        // Volume is used directly as the progress value; %02d pads it, so 7 shows as "(07)".
        volumeSeekBar.setProgress(volume);
        volumeNum.setText(String.format(Locale.US, "(%02d)", volume));
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                volumeNum.setText(String.format(Locale.US, "(%02d)", i));
                volume = i;
                PlaybackController.setVolume(volume);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                volumeNum.setText(String.format(Locale.US, "(%02d)", volume));
                PlaybackController.setVolume(volume);
                if (isGlobalEQSet) {
                    Log.d(EQSettingActivity.TAG, "save volume.");
                    EQService.getGlobalEQSet(context).setVolume(volume);
                    EQService.saveCurrentEqSetsHolder(context);
                }
                else {
                    CurrentBookProvider.setVolume(context, volume);
                }
            }
        });

        balance = isGlobalEQSet ? (EQService.getGlobalEQSet(context).getBalance())
                : (CurrentBookProvider.getBalance(context));
        balanceSeekBar.setProgress(balance);
        // Balance is stored as the raw progress but shown offset by 50: progress 50 shows "(0)"
        // and progress 30 shows "(-20)".
        balanceNum.setText(String.format(Locale.US, "(%01d)", balance - 50));
        balanceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                balance = i;
                balanceNum.setText(String.format(Locale.US, "(%01d)", balance - 50));
                // The raw 0-based value is sent to the player, not the offset one shown in the
                // label.
                PlaybackController.setBalance(balance);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                balanceNum.setText(String.format(Locale.US, "(%01d)", balance - 50));
                PlaybackController.setBalance(balance);
                if (isGlobalEQSet) {
                    EQService.getGlobalEQSet(context).setBalance(balance);
                    EQService.saveCurrentEqSetsHolder(context);
                }
                else {
                    CurrentBookProvider.setBalance(context, balance);
                }
            }
        });

        // Slot 0 is a placeholder, so spinner position p stands for preset p - 1.
        ArrayList<String> presetNames = new ArrayList<>();
        presetNames.add(getString(R.string.choose_one));
        for (EQSet eqSet : EQService.getPresets(context)) {
            presetNames.add(eqSet.getSetName());
        }
        eqPresetSpinner.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item,
                presetNames.toArray(new String[0])));
        // The spinner starts on the placeholder, so an initial selection at position 0 changes
        // nothing.
        eqPresetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The first place is 'choose one', just return it.
                if (i == 0) {
                    return;
                }

                // Example: spinner position 3 selects preset index 2.
                int presetIndex = i - 1;
                EQService.usePreset(context, presetIndex);
                EQSet eqSet = EQService.getPresetByIndex(context, presetIndex);

                // The chosen set is given the current slider values, so picking a preset leaves
                // speed, boost, volume and balance as they are.
                eqSet.playSpeed = speed;
                eqSet.boost = boost;
                eqSet.volume = volume;
                eqSet.balance = balance;

                // The set is stored (and saved in library mode) before the player and the
                // equalizer are told to read from it.
                if (isGlobalEQSet) {
                    EQService.setGlobalSet(context, eqSet);
                    EQService.saveCurrentEqSetsHolder(context);
                    PlaybackController.useMPAttributeFromGlobalSet(context);
                    EQService.useGlobalSet(context);
                }
                else {
                    CurrentBookProvider.setCustomEQSet(context, eqSet);
                    PlaybackController.useMPAttributeFromCurrentBook(context);
                    EQService.useCurrentBookEQSet(context);
                }

                // Rebuilds the band rows so that they show the levels the preset just applied.
                populateEQSeekBars();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // populate eq bars.
        populateEQSeekBars();

        // Runs last, after the layout is set, because it looks up the cards by id.
        fixCardViewBGColorNotSetBugBelowSDK23();
    }

    /**
     * Only on devices below API 23 (M) in night mode does this set both cards' backgrounds
     * explicitly; in every other case it returns at once.
     */
    private void fixCardViewBGColorNotSetBugBelowSDK23() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return;
        }
        if (!ThemeUtil.isNightMode(this)) {
            return;
        }
        CardView card1 = findViewById(R.id.generalAudioSettingCardView);
        CardView card2 = findViewById(R.id.eqServiceBarsCardView);
        card1.setCardBackgroundColor(ThemeUtil.getNightThemeEQSettingCardViewBackgroundColor(this));
        card2.setCardBackgroundColor(ThemeUtil.getNightThemeEQSettingCardViewBackgroundColor(this));
    }

    /**
     * Builds one row per equalizer band from the eq_seekbar layout; removeAllViews first lets it
     * be called again after a preset without duplicating rows.
     */
    private void populateEQSeekBars() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        eqLinearLayout.removeAllViews();
        // Runs for indices 0 through getSystemFreqsNum inclusive, and each index picks both a band
        // level and an entry of getSystemCenterFreqs.
        for (int i = 0; i <= EQService.getSystemFreqsNum(context); i++) {
            final short currentBand = (short) i;
            short val;
            // Level source in order: the live equalizer; otherwise the global set in library mode;
            // otherwise the book's own set, or the default preset when the book has none.
            if (EQService.isEqualizerInitialized()) {
                val = EQService.getBandLevel(currentBand);
            }
            else if (isGlobalEQSet) {
                val = EQService.getGlobalEQSet(context).getBandLevels().get(currentBand);
            }
            else if (CurrentBookProvider.getCustomEQSet(context) == null) {
                val = EQService.getDefaultPreset(context).getBandLevels().get(currentBand);
            }
            else {
                val = CurrentBookProvider.getCustomEQSet(context).getBandLevels().get(currentBand);
            }

            View eqSetView = inflater.inflate(R.layout.eq_seekbar, eqLinearLayout, false);
            TextView eqText = eqSetView.findViewById(R.id.eqText);
            // The center frequency is integer-divided by 1000 before it is labelled Hz; for
            // example, 60000 shows as "60 Hz".
            eqText.setText(EQService.getSystemCenterFreqs(context)[i]/1000 + " Hz");
            TextView dBNum = eqSetView.findViewById(R.id.dBNum);
            // Levels are in hundredths of a dB: 300 shows as "(3.0 dB)".
            dBNum.setText(String.format(Locale.US, "(%.1f dB)", val / 100f));
            SeekBar eqSeekBar = eqSetView.findViewById(R.id.eqSeekBar);
            // Progress is the level in tenths of a dB plus 150: -1500 maps to 0, 0 maps to 150,
            // and 1500 maps to 300. The integer division drops any remainder, so 305 also maps to
            // 180.
            eqSeekBar.setProgress(val / 10 + 150);
            eqSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // Start from the shown level so a touch without moving keeps it.
                short newBandLevel = val;
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    // Label from progress: 180 gives 18.0 - 15 = "(3.0 dB)".
                    dBNum.setText(String.format(Locale.US, "(%.1f dB)", i/10f - 15f));
                    // Inverse of the progress mapping, so a stored level is always a multiple of
                    // 10: progress 180 gives 300.
                    newBandLevel = (short) ((i - 150) * 10);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // The in-memory set is updated first so that a later rebuild without a live
                    // equalizer reads the new level; only the library branch saves the holder
                    // here.
                    if (isGlobalEQSet) {
                        EQService.getGlobalEQSet(context).getBandLevels().set(currentBand, newBandLevel);
                        EQService.saveCurrentEqSetsHolder(context);
                    }
                    else {
                        CurrentBookProvider.getCustomEQSet(context).getBandLevels().set(currentBand, newBandLevel);
                    }
                    // Applies the level to the equalizer after the set has been updated.
                    EQService.setBandLevel(context, currentBand, newBandLevel);
                }
            });
            eqLinearLayout.addView(eqSetView);
        }
    }
}
