/*
 * Opens each screen with a library of a two-file folder book and a single-file book, with the
 * folder book current and the device service in place. open() builds an activity from an intent,
 * fails if the activity finishes on creation, and draws its decor view into a bitmap. next() does
 * the same for the activity the last click started, so screens reached by clicks get their real
 * intent. The list's tabs 1 to 4 are each drawn after switching.
 */
package com.fenvetec.raiseaudiobookplayer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.fenvetec.raiseaudiobookplayer.library_list_activity.ListActivity;
import com.fenvetec.raiseaudiobookplayer.services.CurrentBookProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/** Every screen opens with its real layout and draws (drawing catches layout and theme faults). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Activity open(Intent intent) throws Exception {
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
        // The failure message is the name of the activity that finished.
        assertFalse(activity.getLocalClassName(), activity.isFinishing());
        draw(activity);
        return activity;
    }

    /** The activity that the last click started. */
    private Activity next() throws Exception {
        return open(shadowOf(app).getNextStartedActivity());
    }

    private static void draw(Activity activity) {
        // Idling first lets posted layout work finish before the view is measured.
        shadowOf(Looper.getMainLooper()).idle();
        View decor = activity.getWindow().getDecorView();
        // createBitmap throws on a zero width or height, so a decor view that never got laid out
        // fails here.
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void everyScreenOpensAndDraws() throws Exception {
        TestHost.restartProcess();
        File book = TestHost.audio("Books/Dune Messiah/01 Arrival.flac").getParentFile();
        TestHost.audio("Books/Dune Messiah/02 Departure.flac");
        TestHost.audio("Books/Emma.flac");
        // The library as FirstLaunchActivity builds it from a picked folder, and a book played.
        TestHost.library(book.getParent());
        CurrentBookProvider.saveAndSetNewCurrentBook(app, book.getPath());
        TestHost.device(app); // the media browser service that the player binds to

        open(new Intent(app, FirstLaunchActivity.class)).findViewById(R.id.tutorialBtn).performClick();
        next();
        ListActivity list = (ListActivity) open(new Intent(app, ListActivity.class));
        // open() already drew the list as it first appears. Tabs 1 to 4 are then switched to and
        // drawn one by one.
        for (int tab = 1; tab < 5; tab++) {
            list.goToTab(tab);
            draw(list);
        }
        // The floating button opens the player for the current book set above.
        list.findViewById(R.id.toPlayerFAB).performClick();
        Activity player = next();
        // Both equalizer buttons are clicked on the same player, and each next() opens the screen
        // that click started.
        player.findViewById(R.id.eq_global_setting).performClick();
        next();
        player.findViewById(R.id.eq_unique_setting).performClick();
        next();
        open(new Intent(app, DirManagerActivity.class));
        // PickCoverActivity is given the bookName and bookUri extras it reads.
        open(new Intent(app, PickCoverActivity.class).putExtra("bookName", "Dune Messiah").putExtra("bookUri", book.getPath()));
        open(new Intent(app, PreferencesSettingsActivity.class));
        // It finishes in onCreate, and a device takes such an activity no further.
        assertTrue(Robolectric.buildActivity(ExitActivity.class).create().get().isFinishing());
    }
}
