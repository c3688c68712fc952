/*
 * Checks where LaunchActivity sends a fresh process. Each launch() call restarts the process,
 * builds LaunchActivity, requires it to be finishing, and returns the class it started. Tests
 * first arrange stored state: no library, a library from TestHost.library, a current book from
 * CurrentBookProvider, or raw roots and preferences. They then check the route and, after another
 * restart, what the launch changed in storage. The fixture is a Books root holding a Dune folder
 * book and a single-file book Emma.
 */
package com.fenvetec.raiseaudiobookplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.preference.PreferenceManager;

import com.fenvetec.raiseaudiobookplayer.domain.Library;
import com.fenvetec.raiseaudiobookplayer.library_list_activity.ListActivity;
import com.fenvetec.raiseaudiobookplayer.player_activity.PlayerActivity;
import com.fenvetec.raiseaudiobookplayer.services.CurrentBookProvider;
import com.fenvetec.raiseaudiobookplayer.services.builder.LibraryBuilder;
import com.fenvetec.raiseaudiobookplayer.services.persistence.DAOService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {
    private Application app;
    private File book;
    private String root;

    @Before
    public void setUp() throws Exception {
        TestHost.restartProcess();
        app = RuntimeEnvironment.getApplication();
        // book is the Dune folder and root is Books. The folder path is what these tests use as
        // the book's URI.
        book = TestHost.audio("Books/Dune/01.flac").getParentFile();
        root = book.getParent();
        TestHost.audio("Books/Emma.flac");
    }

    /** The screen LaunchActivity starts after a process restart; it finishes itself. */
    private Class<?> launch() throws Exception {
        TestHost.restartProcess();
        // The test fails unless LaunchActivity is already finishing right after setup.
        assertTrue(Robolectric.buildActivity(LaunchActivity.class).setup().get().isFinishing());
        return Class.forName(shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void routesFirstRunThenLibraryThenCurrentBook() throws Exception {
        // Each step adds state on top of the last: no roots, then a built library, then a current
        // book. The route advances with each.
        assertEquals(FirstLaunchActivity.class, launch());
        TestHost.library(root);
        assertEquals(ListActivity.class, launch());
        CurrentBookProvider.saveAndSetNewCurrentBook(app, book.getPath());
        assertEquals(PlayerActivity.class, launch());
    }

    @Test
    public void theSyncRunInTheBackgroundOnAResumedBookLeavesNoThreadBehind() throws Exception {
        TestHost.library(root);
        CurrentBookProvider.saveAndSetNewCurrentBook(app, book.getPath());
        assertEquals(PlayerActivity.class, launch());
        // Waits up to ten seconds for any thread named UpdateLibraryThread to end. If no such
        // thread exists, the loop asserts nothing.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!thread.getName().equals("UpdateLibraryThread")) continue;
            thread.join(10_000);
            assertFalse(thread.isAlive());
        }
    }

    @Test
    public void rootsWithoutBooksResetStoredStateAndSetUpAgain() throws Exception {
        // The only stored root has no books under it. Launching must clear the root set and route
        // to first-run setup.
        DAOService.setRootPathSet(app, new HashSet<>(Collections.singleton(root + "/empty")));
        assertEquals(FirstLaunchActivity.class, launch());
        TestHost.restartProcess();
        assertTrue(DAOService.getRootPathSet(app).isEmpty());
    }

    @Test
    public void oldSingleRootMovesIntoTheRootSet() throws Exception {
        // Besides the library built from root, the root is written under the single-value key
        // user_books_root. The launch is expected to carry it into the root set.
        LibraryBuilder.addNewPath(app, root);
        app.getSharedPreferences("DAO_SERVICE_PREFS", 0).edit().putString("user_books_root", root).commit();
        assertEquals(ListActivity.class, launch());
        TestHost.restartProcess();
        assertEquals(Collections.singleton(root), DAOService.getRootPathSet(app));
    }

    @Test
    public void currentBookWhoseFilesAreGoneOpensTheSyncedLibrary() throws Exception {
        TestHost.library(root);
        CurrentBookProvider.saveAndSetNewCurrentBook(app, book.getPath());
        // Deletes Dune's only file and then its folder. delete() on a folder fails unless the
        // folder is empty, hence this order.
        assertTrue(new File(book, "01.flac").delete() && book.delete());
        // Zola appears while Dune vanishes, so the synced library should hold Emma and Zola: two
        // books, with none at Dune's path.
        TestHost.audio("Books/Zola.flac");
        assertEquals(ListActivity.class, launch());
        TestHost.restartProcess();
        Library library = DAOService.getLibrary(app);
        assertEquals(2, library.getBooks().size());
        assertNull(library.findBookByBookUri(book.getPath()));
    }

    @Test
    public void writesPreferenceDefaultsOnceKeepingUserValues() throws Exception {
        launch();
        // The first launch stores the default "10". The user's "30" must then survive a second
        // launch.
        assertEquals("10", PreferenceManager.getDefaultSharedPreferences(app).getString("pref_replay_sec_picker", null));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_replay_sec_picker", "30").commit();
        launch();
        assertEquals("30", PreferenceManager.getDefaultSharedPreferences(app).getString("pref_replay_sec_picker", null));
    }
}
