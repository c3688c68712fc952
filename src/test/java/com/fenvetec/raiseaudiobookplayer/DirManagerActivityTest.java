/*
 * Robolectric tests of DirManagerActivity, the screen that lists the library's root folders, adds
 * one through a picker, removes one, syncs and rebuilds. Each test opens the screen with open(),
 * which sets the shared screen field that roots() and add() read, so open() must come first. The
 * tests then check the rows shown, the book names in the library DAOService loads, and that
 * ListActivity is started after each accepted change. Several tests restart the process to prove
 * the changes were saved.
 */
package com.fenvetec.raiseaudiobookplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fenvetec.raiseaudiobookplayer.domain.Book;
import com.fenvetec.raiseaudiobookplayer.library_list_activity.LibraryActions;
import com.fenvetec.raiseaudiobookplayer.library_list_activity.ListActivity;
import com.fenvetec.raiseaudiobookplayer.services.CurrentBookProvider;
import com.fenvetec.raiseaudiobookplayer.services.persistence.DAOService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class DirManagerActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Path of Shelf/Lib, taken as the grandparent of Dune/01.flac: ".../Shelf/Lib/Dune/01.flac"
     * gives ".../Shelf/Lib".
     */
    private String lib;
    /**
     * The activity last opened by open(); the helpers and tests look up views in it.
     */
    private DirManagerActivity screen;

    /** The root Shelf/Lib (Dune, Emma) as after a first run; Shelf/Lib2 and Talks hold audio too. */
    @Before
    public void setUp() throws Exception {
        TestHost.restartProcess();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // With AsyncTasks run inline on the calling thread, the library is already rebuilt when
        // the assertions after add() run.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the picked folders are built at once
        lib = TestHost.audio("Shelf/Lib/Dune/01.flac").getParentFile().getParent();
        TestHost.audio("Shelf/Lib/Emma.flac");
        TestHost.audio("Shelf/Lib2/Zola.flac");
        TestHost.audio("Talks/Ted.flac");
        TestHost.library(lib);
        TestHost.restartProcess();
    }

    /**
     * Runs the work posted to the paused main looper; clicks and dialogs post their effects there,
     * so each step idles before checking.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private DirManagerActivity open() {
        // setup() takes the activity through create, start and resume, and the idle lets the list
        // fill before roots() reads it.
        screen = Robolectric.buildActivity(DirManagerActivity.class).setup().get();
        idle();
        return screen;
    }

    /** The roots listed on screen. */
    private Set<String> roots() {
        Set<String> roots = new HashSet<>();
        ListView list = screen.findViewById(R.id.pathsListView);
        // Reads the rows the ListView has laid out as children, which is enough for the one or two
        // roots these tests use.
        for (int i = 0; i < list.getChildCount(); i++) {
            roots.add(((TextView) list.getChildAt(i).findViewById(R.id.folderName)).getText().toString());
        }
        return roots;
    }

    private Set<String> books() {
        Set<String> names = new HashSet<>();
        // Book names come from the library as DAOService holds it, not from the screen.
        for (Book book : DAOService.getLibrary(app).getBooks()) names.add(book.getBookName());
        return names;
    }

    /** The user adds from internal storage the folder reached through ENTRIES in the picker. */
    private void add(String... entries) {
        screen.findViewById(R.id.interiorBtn).performClick();
        idle();
        TestHost.pick(entries);
        idle();
    }

    /**
     * Confirms the latest dialog with its positive button; removing a root and rebuilding both ask
     * first.
     */
    private static void yes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Each call takes the next started activity off the shadow's queue, so repeated calls check
     * successive starts.
     */
    private String started() {
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void rootsAreListedAddedAndRemovedWithTheirBooksAndStaySoAfterARestart() throws Exception {
        open();
        assertEquals(Collections.singleton(lib), roots());
        add("Talks");
        assertEquals(ListActivity.class.getName(), started());
        // Talks lies beside Shelf, so it is two levels above lib: ".../Shelf/Lib" gives
        // ".../Talks".
        String talks = new File(new File(lib).getParentFile().getParentFile(), "Talks").getPath();
        // Adding left for ListActivity, so the screen is opened again to see both roots.
        open();
        assertEquals(new HashSet<>(Arrays.asList(lib, talks)), roots());
        ListView list = screen.findViewById(R.id.pathsListView);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.folderName)).getText().toString().equals(lib)) {
                // Presses the close button only on the row whose name is lib, leaving Talks.
                list.getChildAt(i).findViewById(R.id.closeBtn).performClick();
            }
        }
        yes();
        assertEquals(Collections.singleton(talks), roots());
        // Removing a root also drops its books, so only Ted from Talks is left.
        assertEquals(Collections.singleton("Ted"), books());
        TestHost.restartProcess();
        open();
        assertEquals(Collections.singleton(talks), roots());
        assertEquals(Collections.singleton("Ted"), books());
    }

    @Test
    public void aFolderInsideOrAroundARootIsRefusedASiblingIsNot() {
        open();
        // Shelf holds the root, Shelf/Lib/Dune lies inside it and Shelf/Lib is the root itself;
        // all three must be refused with the conflict dialog.
        for (String[] pick : new String[][] {{"Shelf"}, {"Shelf/", "Lib/", "Dune"}, {"Shelf/", "Lib"}}) {
            add(pick);
            assertEquals(app.getString(R.string.dialog_file_conflict_msg),
                    ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        }
        // None of the refused picks started ListActivity.
        assertNull(shadowOf(app).getNextStartedActivity());
        // Lib2 is a sibling of the root, so it is accepted and Zola joins the books.
        add("Shelf/", "Lib2");
        assertEquals(ListActivity.class.getName(), started());
        assertEquals(new HashSet<>(Arrays.asList("Dune", "Emma", "Zola")), books());
    }

    @Test
    public void syncTakesInNewFilesAndRebuildStartsTheLibraryAfresh() throws Exception {
        CurrentBookProvider.saveAndSetNewCurrentBook(app, lib + "/Dune");
        // The rename checks below whether sync keeps names the user changed.
        new LibraryActions(app).OnBook.updateBookName(DAOService.getLibrary(app).findBookByBookUri(lib + "/Dune"), "Arrakis");
        TestHost.audio("Shelf/Lib/Hugo.flac");
        open().findViewById(R.id.refreshBtn).performClick();
        assertEquals(ListActivity.class.getName(), started());
        // Sync keeps the renamed Dune as Arrakis and takes in the new Hugo.
        assertEquals(new HashSet<>(Arrays.asList("Arrakis", "Emma", "Hugo")), books());
        screen.findViewById(R.id.resetBtn).performClick();
        yes();
        assertEquals(ListActivity.class.getName(), started());
        // Rebuilding clears the current book.
        assertNull(CurrentBookProvider.getCurrentBook(app));
        TestHost.restartProcess();
        // After the rebuild the books carry their folder and file names again, so the rename is
        // gone.
        assertEquals(new HashSet<>(Arrays.asList("Dune", "Emma", "Hugo")), books());
    }
}
