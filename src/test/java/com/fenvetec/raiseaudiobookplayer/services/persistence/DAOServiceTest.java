/*
 * Checks with Robolectric that DAOService keeps the library, the current book and the source path
 * list across TestHost.restartProcess calls. setUp builds a root holding a two-track Dune folder
 * and a single Emma file, makes Dune the current book at position 700, and records the expected
 * JSON. Each test then compares what DAOService reads back after restarts, corrupted files,
 * deleted tracks or root changes.
 */
package com.fenvetec.raiseaudiobookplayer.services.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.fenvetec.raiseaudiobookplayer.RaiseApp;
import com.fenvetec.raiseaudiobookplayer.TestHost;
import com.fenvetec.raiseaudiobookplayer.services.CurrentBookProvider;
import com.fenvetec.raiseaudiobookplayer.services.builder.LibraryBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class DAOServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private File dune;
    private String expected;

    /** The library, current book and source list as the app reads them, in JSON. */
    private String saved() {
        return RaiseApp.getGson().toJson(new Object[] {DAOService.getLibrary(app), DAOService.getCurrentBook(app),
                DAOService.getSrcList(app)});
    }

    @Before
    public void setUp() throws Exception {
        TestHost.restartProcess();
        // dune is the Dune folder itself, so dune.getParent() is the library root, Lib.
        dune = TestHost.audio("Lib/Dune/01.flac").getParentFile();
        TestHost.audio("Lib/Dune/02.flac");
        TestHost.audio("Lib/Emma.flac");
        TestHost.library(dune.getParent());
        CurrentBookProvider.saveAndSetNewCurrentBook(app, dune.getPath());
        // The test on restarts checks this 700 on the first track.
        CurrentBookProvider.setCurrentPosition(app, 700);
        // The third element is a fresh crawl of Lib's parent folder, so matching saved() shows the
        // stored source list equals what the crawler finds.
        expected = RaiseApp.getGson().toJson(new Object[] {DAOService.getLibrary(app), DAOService.getCurrentBook(app),
                LibraryBuilder.crawlerSourceFiles(dune.getParentFile())});
    }

    @Test
    public void libraryCurrentBookAndSourcesComeBackAfterARestart() throws Exception {
        TestHost.restartProcess();
        assertEquals(expected, saved());
        assertEquals(700, DAOService.getCurrentBook(app).getTracks().get(0).getCurrentPosition());
    }

    @Test
    public void anEmptyOrCorruptFileFallsBackToItsBackup() throws Exception {
        for (String name : new String[] {DAOService.USER_LIBRARY, DAOService.USER_CURRENT_BOOK, DAOService.USER_SRC_PATH_FILES_List}) {
            // Six cases: each of the three files is overwritten with nothing and with a lone "{",
            // each time after a restart; the assertion message names the file and its content.
            for (String content : new String[] {"", "{"}) {
                TestHost.restartProcess();
                Files.write(new File(app.getFilesDir(), name).toPath(), content.getBytes());
                assertEquals(name + " " + content, expected, saved());
            }
        }
    }

    @Test
    public void aCurrentBookWhoseFilesAreGoneStaysCleared() throws Exception {
        TestHost.restartProcess();
        // Once every Dune track is gone, the current book must be cleared, and the null after the
        // next restart shows that clearing was stored.
        for (File track : dune.listFiles()) track.delete();
        assertFalse(CurrentBookProvider.hasCurrentBook(app));
        TestHost.restartProcess();
        assertNull(DAOService.getCurrentBook(app));
    }

    @Test
    public void rootChangesMadeFirstAfterARestartReachStorage() throws Exception {
        // Talks sits beside Lib, so the final set holding only Talks shows both the addition and
        // the removal of Lib were stored.
        String talks = dune.getParentFile().getParent() + "/Talks";
        TestHost.restartProcess();
        DAOService.addRootPathSet(app, Collections.singleton(talks));
        TestHost.restartProcess();
        DAOService.deleteOneRootPath(app, dune.getParent());
        TestHost.restartProcess();
        assertEquals(Collections.singleton(talks), DAOService.getRootPathSet(app));
    }
}
