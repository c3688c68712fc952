/*
 * Drives the first-run screen against simulated external storage. The storage holds Books, which
 * has a Dune folder with a nested CD2 folder and the file Emma.aac, Books2, which has Zola.flac,
 * and Notes, which holds no audio. Each test clicks a picker button, chooses folders through
 * TestHost.pick and blocks on the screen's library-build task. It then checks what the screen
 * started, toasted or showed in a dialog. Stored roots and books are read back through DAOService
 * after TestHost.restartProcess.
 */
package com.fenvetec.raiseaudiobookplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.fenvetec.raiseaudiobookplayer.library_list_activity.ListActivity;
import com.fenvetec.raiseaudiobookplayer.services.builder.MediaInfoExtractorService;
import com.fenvetec.raiseaudiobookplayer.services.persistence.DAOService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class FirstLaunchActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private FirstLaunchActivity screen;

    @Before
    public void setUp() throws Exception {
        // Runs first so each test starts without state from an earlier one. The permission is
        // granted before setup() builds the screen, so the screen is created with it already in
        // place.
        TestHost.restartProcess();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        TestHost.audio("Books/Dune/01.flac");
        TestHost.audio("Books/Dune/CD2/02.flac");
        TestHost.ffmpeg("Books/Emma.aac", "-f", "lavfi", "-i", "sine=duration=1");
        TestHost.audio("Books2/Zola.flac");
        // An existing folder that holds no audio, used below to reach the media-not-found dialog.
        new File(Environment.getExternalStorageDirectory(), "Notes/Empty").mkdirs();
        // setup() takes the activity through create, start and resume, so its buttons can be
        // clicked at once.
        screen = Robolectric.buildActivity(FirstLaunchActivity.class).setup().get();
    }

    /** Clicks BUTTON, picks ENTRIES in the folder picker and waits for the library build. */
    private void pick(int button, String... entries) throws Exception {
        // The click opens the folder picker. Idling the main looper lets the picker show before
        // entries are chosen in it.
        screen.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TestHost.pick(entries);
        ((AsyncTask<?, ?, ?>) screen.buildLibraryAsyncTask).get();
        // get() above blocked until the build task ended. This idle runs its completion work on
        // the main thread, which is where the next screen, toast or dialog comes from.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the message view of the most recent dialog. It throws if no dialog has been shown.
     */
    private String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void pickedFoldersBecomeTheLibraryAndOpenTheList() throws Exception {
        // Four audio files across the two roots are expected to become three books, and both roots
        // are expected to be stored.
        pick(R.id.pickInternal, "Books", "Books2");
        assertEquals(ListActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(ShadowToast.showedToast("Files Update: 5 added. "));
        // Only the service class of the pending job with id 2 is checked, not when or how the job
        // runs.
        assertEquals(MediaInfoExtractorService.class.getName(),
                app.getSystemService(JobScheduler.class).getPendingJob(2).getService().getClassName());
        TestHost.restartProcess();
        String books = new File(Environment.getExternalStorageDirectory(), "Books").getPath();
        // Roots are stored as absolute paths under external storage. Books2 is written as books +
        // "2" because its path differs only by that suffix.
        assertEquals(new HashSet<>(Arrays.asList(books, books + "2")), DAOService.getRootPathSet(app));
        assertEquals(3, DAOService.getLibrary(app).getBooks().size());
    }

    @Test
    public void theListReplacesTheFirstRunScreenInItsTask() throws Exception {
        pick(R.id.pickInternal, "Books");
        int clear = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK; // CLEAR_TASK needs NEW_TASK
        // The mask keeps just these two flags, so any other flags on the intent do not affect the
        // check.
        assertEquals(clear, shadowOf(app).getNextStartedActivity().getFlags() & clear);
    }

    @Test
    public void nestedOrSilentFoldersAskToPickAgain() throws Exception {
        // Books chosen twice, plus Dune from inside it, form an overlapping choice. The test
        // expects this to end in the conflict dialog instead of a build.
        pick(R.id.pickInternal, "Books", "Books/", "Dune");
        assertEquals(app.getString(R.string.dialog_file_conflict_msg), dialogMessage());
        // Notes holds only an empty subfolder, so no media is found.
        pick(R.id.pickInternal, "Notes");
        assertEquals(app.getString(R.string.dialog_media_file_not_found_msg), dialogMessage());
        // Neither failed attempt may start a screen or store roots or books.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(DAOService.getRootPathSet(app).isEmpty());
        assertTrue(DAOService.getLibrary(app).getBooks().isEmpty());
    }

    @Test
    public void sdCardButtonOnlyWithARemovableVolume() throws Exception {
        // With no removable volume present, the SD card button is hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.pickSDCard).getVisibility());
        File appDir = app.getExternalFilesDirs(null)[0];
        // Marks the volume of the app's first external files directory as removable. The screen is
        // then built again so it sees that state when it is created.
        ShadowEnvironment.setExternalStorageRemovable(appDir, true);
        screen = Robolectric.buildActivity(FirstLaunchActivity.class).setup().get();
        screen.findViewById(R.id.pickSDCard).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        File volume = appDir.getParentFile().getParentFile().getParentFile(); // VOLUME/Android/data/PACKAGE
        assertEquals(volume.getPath(),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dir_path)).getText().toString());
    }

    @Test
    public void tutorialAndContactOpenTheirTargets() {
        // Each start is expected to be recorded during the click itself, with no looper idle in
        // between.
        screen.findViewById(R.id.tutorialBtn).performClick();
        assertEquals(TutorialActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        screen.findViewById(R.id.contactBtn).performClick();
        Intent contact = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, contact.getAction());
        // Only the scheme of the contact link is checked, not its address.
        assertEquals("https", contact.getData().getScheme());
    }
}
