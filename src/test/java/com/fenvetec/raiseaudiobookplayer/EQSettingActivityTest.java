/*
 * Robolectric tests of EQSettingActivity, the screen that sets speed, boost, volume, balance and
 * equalizer bands for the whole library or for one book. Tests open it through the player's sound
 * panel with open(), or directly from an intent with reopen(), and move its bars with synthetic
 * taps in slide(). They check the sound TestHost reports, the numbers the screen shows, and the
 * sets EQService and CurrentBookProvider hold, often after a process restart. The fixed screen
 * size keeps bar widths, and with them the tap positions, the same from run to run.
 */
package com.fenvetec.raiseaudiobookplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenvetec.raiseaudiobookplayer.play_service.playback.PlaybackController;
import com.fenvetec.raiseaudiobookplayer.player_activity.PlayerActivity;
import com.fenvetec.raiseaudiobookplayer.services.CurrentBookProvider;
import com.fenvetec.raiseaudiobookplayer.services.EQService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

/** The sound settings of the library and of a book, opened from the player's sound panel. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class EQSettingActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Root of the library; the book Saga is the folder Saga inside it, with two tracks.
     */
    private final File books = new File(Environment.getExternalStorageDirectory(), "Books");
    private PlayerActivity player;
    /**
     * Set by open() and reopen(); bar(), band() and text() look up views in it.
     */
    private EQSettingActivity screen;

    @Before
    public void setUp() throws Exception {
        TestHost.restartProcess();
        TestHost.audio("Books/Saga/01.mp3", 3);
        TestHost.audio("Books/Saga/02.mp3", 3);
        TestHost.library(books.getPath());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The player opened on Saga (playing it for a moment when PLAY) and BUTTON of its sound panel tapped. */
    private void open(int button, boolean play) throws Exception {
        // Made the current book first, so the player opens on Saga.
        CurrentBookProvider.saveAndSetNewCurrentBook(app, new File(books, "Saga").getPath());
        TestHost.device(app);
        player = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        idle();
        if (play) {
            player.findViewById(R.id.btPlay).performClick();
            TestHost.play(Duration.ofMillis(500));
        }
        player.findViewById(button).performClick();
        // Built from the intent the player started, so the extras it chose for the library's or
        // the book's set reach the screen.
        screen = Robolectric.buildActivity(EQSettingActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        idle();
    }

    /** The bar ID (of the first band for R.id.eqSeekBar). */
    private SeekBar bar(int id) {
        return screen.findViewById(id);
    }

    private SeekBar band(int band) {
        // Each child of eqLinearLayout is one band row with its own eqSeekBar, in band order.
        return ((ViewGroup) screen.findViewById(R.id.eqLinearLayout)).getChildAt(band).findViewById(R.id.eqSeekBar);
    }

    /** The user taps BAR where it shows PROGRESS. */
    private static void slide(SeekBar bar, int progress) {
        // Tap x is the left padding plus the share progress/max of the track width; for example a
        // 1000-pixel track with max 200 and progress 50 gives paddingLeft + 250.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * progress / (float) bar.getMax();
        // A DOWN then an UP at the same point is a tap, which moves the bar to that spot.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, bar.getHeight() / 2f, 0));
        }
        idle();
    }

    private String text(int... ids) {
        StringBuilder shown = new StringBuilder();
        // Joins the shown texts with single spaces and trims the one left at the end.
        for (int id : ids) shown.append(((TextView) screen.findViewById(id)).getText()).append(' ');
        return shown.toString().trim();
    }

    @Test
    public void eachSetsSoundIsAppliedLiveAndKeptAfterARestart() throws Exception {
        // The panel's button and play mode switch, then where the user leaves speed, boost, volume,
        // balance, the preset (the device's Classical or Rock) and the third band.
        int[][] panels = {{R.id.eq_global_setting, R.id.globalPlayModeSwitch, 80, 5, 40, 75, 3, 200},
                {R.id.eq_unique_setting, R.id.customPlayModeSwitch, 50, 2, 90, 50, 2, 100}};
        // Traced from the values used here: speed is 0.70 plus progress/100, so 80 gives 1.50, and
        // boost is 1 plus progress/10, so 5 gives 1.5. Volume 40 with balance 75 gives 0.20 on one
        // side and 0.40 on the other. A band level in millibels is (progress - 150) * 10, so 200
        // gives 500 and 100 gives -500.
        String[] sounds = {"speed 1.50, boost 1.5, volume 0.20/0.40, equalizer [500, 300, 500, 300, 500]",
                "speed 1.20, boost 1.2, volume 0.90/0.90, equalizer [500, 300, -500, 400, 400]"};
        for (int i = 0; i < panels.length; i++) {
            int[] panel = panels[i];
            TestHost.restartProcess();
            CurrentBookProvider.saveAndSetNewCurrentBook(app, new File(books, "Saga").getPath(), 0);
            open(panel[0], true);
            int[] bars = {R.id.speedSeekBar, R.id.boostSeekBar, R.id.volumeSeekBar, R.id.balanceSeekBar};
            for (int b = 0; b < bars.length; b++) slide(bar(bars[b]), panel[2 + b]);
            ((Spinner) screen.findViewById(R.id.eqPresetSpinner)).setSelection(panel[6]);
            idle();
            slide(band(2), panel[7]);
            // With this switch on, playback stops at the end of each track.
            screen.findViewById(panel[1]).performClick(); // stop at the end of each track
            assertEquals(sounds[i], TestHost.sound());
            TestHost.play(Duration.ofSeconds(3));
            assertEquals(PlaybackStateCompat.STATE_STOPPED, PlaybackController.getState());
            // Saga was started at track 0, so 1 means the first track ended, playback moved to the
            // next one and stopped there.
            assertEquals(1, CurrentBookProvider.getCurrentTrackNum(app));

            TestHost.restartProcess();
            open(panel[0], true);
            assertEquals(sounds[i], TestHost.sound());
            // The sound survives the restart, but the stop-at-end switch comes back off.
            assertFalse(((CompoundButton) screen.findViewById(panel[1])).isChecked());
            // Stopped so the next panel starts from a stopped player.
            player.findViewById(R.id.btStop).performClick();
            idle();
        }
    }

    /**
     * Opens the screen straight from the intent, with no player, after a fresh process.
     */
    private void reopen(Intent intent) throws Exception {
        TestHost.restartProcess();
        screen = Robolectric.buildActivity(EQSettingActivity.class, intent).setup().get();
        idle();
    }

    @Test
    public void barsAndPresetsShowWhatTheySetAndReopenAsTheyWereLeft() throws Exception {
        // The "universalSetting" extra selects the library's set, which EQService.getGlobalEQSet
        // returns.
        Intent library = new Intent(app, EQSettingActivity.class).putExtra("EQset", "universalSetting");
        reopen(library);
        int[] bars = {R.id.speedSeekBar, R.id.boostSeekBar, R.id.volumeSeekBar, R.id.balanceSeekBar, R.id.eqSeekBar};
        int[] left = {60, 3, 7, 30, 120};
        for (int i = 0; i < bars.length; i++) slide(bar(bars[i]), left[i]);
        int[] numbers = {R.id.speedNum, R.id.boostNum, R.id.volumeNum, R.id.balanceNum, R.id.dBNum};
        // Speed 60 gives 1.30, boost 3 gives 1.3, volume shows 07 with two digits, balance shows
        // progress minus 50, so 30 gives -20, and band 120 gives -300 millibels, shown as -3.0 dB.
        String shown = "(1.30) (1.3) (07) (-20) (-3.0 dB)";
        assertEquals(shown, text(numbers));
        assertEquals(-300, (int) EQService.getGlobalEQSet(app).getBandLevels().get(0));
        reopen(library);
        assertEquals(shown, text(numbers));
        for (int i = 0; i < bars.length; i++) assertEquals(left[i], bar(bars[i]).getProgress());

        ((Spinner) screen.findViewById(R.id.eqPresetSpinner)).setSelection(3); // after "choose one": the device's Rock
        idle();
        reopen(library);
        assertEquals("(5.0 dB)", text(R.id.dBNum));
        // The first band's number reads 5.0 dB, and the last band sits at 200, which is +500
        // millibels.
        assertEquals(200, band(4).getProgress()); // Rock's +5 dB on the last band
    }

    @Test
    public void editingTheLibrarysOrABooksBandsLeavesTheDevicesFirstPresetAsItIs() throws Exception {
        open(R.id.eq_global_setting, false);
        slide(band(0), 200);
        open(R.id.eq_unique_setting, false);
        slide(band(1), 100);
        // The device's first preset stays flat while the library's and the book's sets each keep
        // only their own edits, so the three sets hold separate band lists.
        assertEquals(Arrays.asList((short) 0, (short) 0, (short) 0, (short) 0, (short) 0),
                EQService.getDefaultPreset(app).getBandLevels());
        assertEquals(Arrays.asList((short) 500, (short) 0, (short) 0, (short) 0, (short) 0),
                EQService.getGlobalEQSet(app).getBandLevels());
        assertEquals(Arrays.asList((short) 0, (short) -500, (short) 0, (short) 0, (short) 0),
                CurrentBookProvider.getCustomEQSet(app).getBandLevels());
    }
}
