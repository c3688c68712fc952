/*
 * Checks how LibraryBuilder turns roots into books. Each folder under a root becomes one book,
 * whose tracks include files in its subfolders. Each loose file becomes a single-file book. Track
 * order follows the "pref_use_track_num_sort" preference, roots added together are all saved as
 * sources, and upper-case extensions are found.
 */
package com.fenvetec.raiseaudiobookplayer.services.builder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;

import com.fenvetec.raiseaudiobookplayer.TestHost;
import com.fenvetec.raiseaudiobookplayer.domain.Book;
import com.fenvetec.raiseaudiobookplayer.domain.Track;
import com.fenvetec.raiseaudiobookplayer.services.persistence.DAOService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LibraryBuilderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The Lib/Saga folder; the fixture gives it 10.flac, 2.flac and Extra/1.flac, beside a loose
     * Lib/Emma.flac.
     */
    private File saga;

    @Before
    public void setUp() throws Exception {
        TestHost.restartProcess();
        saga = TestHost.audio("Lib/Saga/10.flac").getParentFile();
        TestHost.audio("Lib/Saga/2.flac");
        TestHost.audio("Lib/Saga/Extra/1.flac");
        TestHost.audio("Lib/Emma.flac");
    }

    /**
     * Reads the saved library again on every call; track names are relative to the book folder,
     * for example "/2.flac".
     */
    private List<String> trackNames(String bookUri) {
        List<String> names = new ArrayList<>();
        for (Track track : DAOService.getLibrary(app).findBookByBookUri(bookUri).getTracks()) names.add(track.getTrackName());
        return names;
    }

    @Test
    public void eachFolderOfARootIsABookEachFileInItASingleFileBook() throws Exception {
        // The Lib root, so the expected books are Saga and Emma.
        String root = saga.getParent();
        TestHost.library(root);
        assertEquals(2, DAOService.getLibrary(app).getBooks().size());
        Book emma = DAOService.getLibrary(app).findBookByBookUri(root + "/Emma.flac");
        assertEquals("Emma", emma.getBookName());
        // A single-file book is named without its extension and has no track list of its own.
        assertTrue(emma.getTracks().isEmpty());
        // With the default number sort, 2 comes before 10; Extra/1.flac comes last.
        assertEquals(Arrays.asList("/2.flac", "/10.flac", "/Extra/1.flac"), trackNames(saga.getPath()));
        // Text order, on a rebuild from the saved roots.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_use_track_num_sort", false).commit();
        // After the preference is turned off, a rebuild gives text order: "/10.flac" precedes
        // "/2.flac" because '1' sorts before '2'.
        LibraryBuilder.rebuildLibrary(app);
        assertEquals(2, DAOService.getLibrary(app).getBooks().size());
        assertEquals(Arrays.asList("/10.flac", "/2.flac", "/Extra/1.flac"), trackNames(saga.getPath()));
    }

    @Test
    public void rootsAddedAtOnceAreAllInTheSourceListSoASyncAddsNothing() throws Exception {
        File talks = TestHost.audio("Talks/Ted.flac").getParentFile();
        TestHost.slowStorage(300);
        // Both roots are added in one call while TestHost's slowed storage is on.
        TestHost.library(saga.getParent(), talks.getPath());
        TestHost.restartProcess();
        // Read after a restart, the saved source list holds 7 entries from both roots.
        assertEquals(7, DAOService.getSrcList(app).size());
        LibraryBuilder.updateLibrary(app);
        // Three books: Saga, Emma and Ted, so the sync added no duplicates.
        assertEquals(3, DAOService.getLibrary(app).getBooks().size());
    }

    @Test
    public void filesWithUpperCaseExtensionsAreFound() throws Exception {
        // Adds an upper-case file to the Saga folder and a loose upper-case file to Lib.
        TestHost.audio("Lib/Saga/3.MP3");
        TestHost.audio("Lib/Woolf.MP3");
        TestHost.library(saga.getParent());
        assertEquals(3, DAOService.getLibrary(app).getBooks().size());
        // 3.MP3 is ordered by number between 2 and 10, like the lower-case files.
        assertEquals(Arrays.asList("/2.flac", "/3.MP3", "/10.flac", "/Extra/1.flac"), trackNames(saga.getPath()));
    }
}
