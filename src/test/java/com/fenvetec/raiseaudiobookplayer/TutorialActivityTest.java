/*
 * Checks that the help screen can be opened from the first-run screen's tutorial button and from
 * the library's settings menu. Each time it must show every tutorial section and close on back.
 * The help activity is built from the intent that the application recorded last, so each tap that
 * starts it has to come just before helpShownThenLeft reads it.
 */
package com.fenvetec.raiseaudiobookplayer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.fenvetec.raiseaudiobookplayer.library_list_activity.ListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.util.ArrayList;

/** The help screen, from the first-run screen and from the library's settings menu. */
@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Puts app statics back to a new process's values, so state left by earlier tests cannot
        // leak in; files and preferences are kept.
        TestHost.restartProcess();
    }

    /** The help the last tap opened: it tells of each part of the app, and back leaves it. */
    private void helpShownThenLeft() {
        // Takes the intent that the last tap started from the application shadow; setup creates,
        // starts and resumes the activity, so its views are laid out and can be checked as shown.
        Activity help = Robolectric.buildActivity(TutorialActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        for (int part : new int[] {R.string.tutorial_folders_text, R.string.tutorial_library_text, R.string.tutorial_player_text,
                R.string.tutorial_sleep_text, R.string.tutorial_sound_text, R.string.tutorial_settings_text, R.string.tutorial_widget_text}) {
            ArrayList<View> shown = new ArrayList<>();
            // Collects views whose text contains this section's string; if none does, get(0)
            // throws, so a missing section fails the test as surely as a hidden one.
            help.getWindow().getDecorView().findViewsWithText(shown, app.getString(part), View.FIND_VIEWS_WITH_TEXT);
            assertTrue(app.getString(part), shown.get(0).isShown());
        }
        help.onBackPressed();
        // Back must finish the help screen rather than leave it open over the screen it came from.
        assertTrue(help.isFinishing());
    }

    @Test
    public void helpOpensFromTheFirstRunScreenAndFromTheLibrarysSettingsMenu() throws Exception {
        Robolectric.buildActivity(FirstLaunchActivity.class).setup().get().findViewById(R.id.tutorialBtn).performClick();
        helpShownThenLeft();

        // Gives the library screen one book in a Books folder, registered as the root, as a first
        // run would leave it.
        TestHost.audio("Books/Emma.mp3");
        TestHost.library(new File(Environment.getExternalStorageDirectory(), "Books").getPath());
        Robolectric.buildActivity(ListActivity.class).setup().get().findViewById(R.id.settingIcon).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.openTutorialBtn, 0);
        // Runs whatever the menu tap queued on the main thread, so the started activity is
        // recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        helpShownThenLeft();
    }
}
