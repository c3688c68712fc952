/*
 * Exercises the settings screen through its real UI and then checks each change where a screen
 * reads it. tap() finds a row by key by scanning the list adapter, clicks it and returns the
 * latest dialog. ok() presses that dialog's positive button. playEmma() makes Books/Emma.mp3 the
 * current book, puts the device service in place, opens the player, presses play and lets one
 * second pass. That gives player-side settings a known position and state to be measured against.
 * The fixture has a single-file book Emma and a folder book Saga under Books.
 */
package com.fenvetec.raiseaudiobookplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TimePicker;

import androidx.core.content.ContextCompat;

import com.fenvetec.raiseaudiobookplayer.domain.BookStatus;
import com.fenvetec.raiseaudiobookplayer.domain.EQSetStatus;
import com.fenvetec.raiseaudiobookplayer.domain.Library;
import com.fenvetec.raiseaudiobookplayer.library_list_activity.ListActivity;
import com.fenvetec.raiseaudiobookplayer.play_service.playback.PlaybackController;
import com.fenvetec.raiseaudiobookplayer.player_activity.PlayerActivity;
import com.fenvetec.raiseaudiobookplayer.services.CurrentBookProvider;
import com.fenvetec.raiseaudiobookplayer.services.persistence.DAOService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The settings screen of R.xml.preferences, and each change where the app reads it. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesSettingsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The library root every test builds from. Emma.mp3 and the Saga folder sit directly under it.
     */
    private final File books = new File(Environment.getExternalStorageDirectory(), "Books");
    private PreferencesSettingsActivity settings;

    @Before
    public void setUp() throws Exception {
        TestHost.restartProcess();
        TestHost.audio("Books/Emma.mp3", 60);
        TestHost.audio("Books/Saga/01.mp3");
        TestHost.library(books.getPath());
    }

    /**
     * Runs everything queued on the main looper, so posted work and dialogs settle before the next
     * step.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void open(Intent intent) {
        settings = Robolectric.buildActivity(PreferencesSettingsActivity.class, intent).setup().get();
        idle();
    }

    /** The user taps the row of preference KEY; returns the dialog it opens, if any. */
    private AlertDialog tap(String key) {
        // Rows are scanned from the top, so the key must be present among them.
        ListAdapter rows = settings.getListView().getAdapter();
        int row = 0;
        while (!key.equals(((Preference) rows.getItem(row)).getKey())) row++;
        shadowOf(settings.getListView()).performItemClick(row);
        idle();
        // If this tap opened no dialog, an earlier dialog may be returned. Callers tapping toggle
        // rows ignore the result.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void ok(AlertDialog dialog) {
        // The dialog's value is committed by pressing the positive button, and the idle lets that
        // work finish.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The user opens the player on Emma and taps play; a second of playback passes. */
    private PlayerActivity playEmma() throws Exception {
        CurrentBookProvider.saveAndSetNewCurrentBook(app, new File(books, "Emma.mp3").getPath());
        // The device service is put in place before the player is built, since the player binds to
        // it.
        TestHost.device(app);
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        idle();
        player.findViewById(R.id.btPlay).performClick();
        TestHost.play(Duration.ofSeconds(1));
        return player;
    }

    @Test
    public void settingsFromTheLibraryMenuShowEveryPreferenceAndChangesTakeEffectWhereRead() throws Exception {
        ListActivity library = Robolectric.buildActivity(ListActivity.class).setup().get();
        idle();
        library.findViewById(R.id.settingIcon).performClick();
        // Choosing the settings item starts the settings screen. That started intent is opened as
        // the user would reach it.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.openSettingBtn, 0);
        open(shadowOf(app).getNextStartedActivity());
        List<String> shown = new ArrayList<>();
        ListAdapter rows = settings.getListView().getAdapter();
        for (int i = 0; i < rows.getCount(); i++) shown.add(((Preference) rows.getItem(i)).getKey());
        // The exact rows in order. Adding, removing or moving a preference breaks this check.
        assertEquals(Arrays.asList("pref_replay_sec_picker", "pref_forward_sec_picker", "pref_pause_rewind_amount",
                "pref_auto_rewind_sec_picker", "pref_silent_gap_between_files", "pref_sec_disable_auto_resume",
                "pref_sec_auto_resume_rewind", "pref_sec_auto_resume_rewind_amount", "pref_auto_next_book",
                "pref_sleep_timer_toggle", "pref_sleep_timer_sec", "pref_user_default_toggle", "pref_use_track_num_sort",
                "pref_display_cover_play_arrow", "pref_night_mode"), shown);

        // Clicks position 5 of the list dialog. The idle lets the choice be stored and the dialog
        // close.
        shadowOf(tap("pref_forward_sec_picker").getListView()).performItemClick(5); // 30 seconds
        idle();
        tap("pref_display_cover_play_arrow"); // off
        AlertDialog length = tap("pref_sleep_timer_sec");
        // The TimePicker is the first child of the dialog's custom area. 1 h 30 min is expected
        // back as 5400 seconds (3600 + 1800).
        TimePicker time = (TimePicker) ((ViewGroup) length.findViewById(android.R.id.custom)).getChildAt(0);
        time.setHour(1);
        time.setMinute(30);
        ok(length);
        // The text is put into the preference's own EditText while its dialog is open. ok() then
        // commits it.
        AlertDialog resume = tap("pref_sec_disable_auto_resume");
        ((EditTextPreference) settings.findPreference("pref_sec_disable_auto_resume")).getEditText().setText("30");
        ok(resume);

        // A new ListActivity is built so it reads the changed cover-arrow setting.
        library = Robolectric.buildActivity(ListActivity.class).setup().get();
        idle();
        assertEquals(View.GONE, library.findViewById(R.id.coverPlayIcon).getVisibility());
        PlayerActivity player = playEmma();
        player.findViewById(R.id.forward10Btn).performClick();
        idle();
        // After about one second of playback, a 30-second forward lands near 31000 ms. The check
        // allows 100 ms either way.
        assertEquals(31_000, PlaybackController.getCurrentStreamPosition(app), 100);
        // Read by SleepTimerService (an int of seconds) and PauseThenCloseService (parsed as a number).
        assertEquals(5400, PreferenceManager.getDefaultSharedPreferences(app).getInt("pref_sleep_timer_sec", 0));
        assertEquals(30, Long.parseLong(PreferenceManager.getDefaultSharedPreferences(app).getString("pref_sec_disable_auto_resume", "")));
    }

    @Test
    public void aBlankSecondsFieldKeepsItsOldValueSoThePlayerStillPauses() throws Exception {
        open(new Intent(app, PreferencesSettingsActivity.class));
        // The three seconds fields. Each one is blanked and committed, and its stored string must
        // still not be empty.
        String[] keys = {"pref_sec_disable_auto_resume", "pref_sec_auto_resume_rewind", "pref_sec_auto_resume_rewind_amount"};
        for (String key : keys) {
            AlertDialog field = tap(key);
            ((EditTextPreference) settings.findPreference(key)).getEditText().setText("");
            ok(field);
            assertNotEquals("", PreferenceManager.getDefaultSharedPreferences(app).getString(key, null));
        }
        PlayerActivity player = playEmma();
        // Emma is already playing after playEmma, so this click is expected to pause playback.
        player.findViewById(R.id.btPlay).performClick();
        idle();
        assertEquals(PlaybackStateCompat.STATE_PAUSED, PlaybackController.getState());
    }

    /**
     * Builds a fresh activity and resolves colorBackground from its theme, so the background seen
     * is the one a newly opened screen applies.
     */
    private int background(Class<? extends android.app.Activity> screen) {
        TypedValue color = new TypedValue();
        Robolectric.buildActivity(screen).setup().get().getTheme().resolveAttribute(android.R.attr.colorBackground, color, true);
        return color.data;
    }

    @Test
    public void nightModeReachesNewScreensAndTheSoundForNewBooksReachesUnopenedBooks() throws Exception {
        Library library = DAOService.getLibrary(app);
        // Emma is marked READING while Saga is left as it was. After the toggle, Emma is expected
        // to keep DEFAULT and Saga to get USER_DEFAULT.
        library.findBookByBookUri(new File(books, "Emma.mp3").getPath()).setBookStatus(BookStatus.READING);
        Intent intent = new Intent(app, PreferencesSettingsActivity.class);
        open(intent);
        tap("pref_night_mode");
        // Night mode is checked on TutorialActivity, a screen built after the change.
        assertEquals(ContextCompat.getColor(app, R.color.nightColorPrimaryDark), background(TutorialActivity.class));
        tap("pref_user_default_toggle");
        TestHost.restartProcess();
        library = DAOService.getLibrary(app);
        assertEquals(EQSetStatus.DEFAULT, library.findBookByBookUri(new File(books, "Emma.mp3").getPath()).getEqSetStatus());
        assertEquals(EQSetStatus.USER_DEFAULT, library.findBookByBookUri(new File(books, "Saga").getPath()).getEqSetStatus());
        TestHost.audio("Books/Walden.mp3");
        TestHost.library(books.getPath()); // a book built from now on
        assertEquals(EQSetStatus.USER_DEFAULT, library.findBookByBookUri(new File(books, "Walden.mp3").getPath()).getEqSetStatus());
        open(intent);
        // Both toggles are switched back. Saga returns to DEFAULT and the day background returns.
        tap("pref_user_default_toggle");
        tap("pref_night_mode");
        assertEquals(EQSetStatus.DEFAULT, library.findBookByBookUri(new File(books, "Saga").getPath()).getEqSetStatus());
        assertEquals(ContextCompat.getColor(app, R.color.background_white), background(TutorialActivity.class));
    }
}
