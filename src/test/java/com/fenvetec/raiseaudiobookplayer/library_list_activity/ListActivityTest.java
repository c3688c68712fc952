/*
 * Drives the library screen as a user would: status tabs, row details, search, sort order, the
 * settings and book menus, inner track, chapter and bookmark menus, splitting books with undo, and
 * starting playback. setUp builds a small library on external storage and extracts it. Each test
 * opens ListActivity, taps views, answers dialogs, then reads the rows on screen or DAOService's
 * library. Many tests call TestHost.restartProcess before reopening, so what they check has to
 * have been saved to files rather than kept in statics. Playback runs through TestHost.device and
 * TestHost.play.
 */
package com.fenvetec.raiseaudiobookplayer.library_list_activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.fenvetec.raiseaudiobookplayer.PickCoverActivity;
import com.fenvetec.raiseaudiobookplayer.R;
import com.fenvetec.raiseaudiobookplayer.TestHost;
import com.fenvetec.raiseaudiobookplayer.domain.Book;
import com.fenvetec.raiseaudiobookplayer.domain.BookStatus;
import com.fenvetec.raiseaudiobookplayer.domain.Bookmark;
import com.fenvetec.raiseaudiobookplayer.domain.Point;
import com.fenvetec.raiseaudiobookplayer.play_service.MediaPlaybackService;
import com.fenvetec.raiseaudiobookplayer.play_service.playback.PlaybackController;
import com.fenvetec.raiseaudiobookplayer.player_activity.PlayerActivity;
import com.fenvetec.raiseaudiobookplayer.services.CurrentBookProvider;
import com.fenvetec.raiseaudiobookplayer.services.builder.LibraryBuilder;
import com.fenvetec.raiseaudiobookplayer.services.builder.MediaInfoExtractorService;
import com.fenvetec.raiseaudiobookplayer.services.builder.sorter.book.BookSorter;
import com.fenvetec.raiseaudiobookplayer.services.persistence.DAOService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

/**
 * The 1200dp-tall screen lets each ListView lay out a child for every row; names and row only look
 * at children that are on screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class ListActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Lib/Dune under external storage; its parent, Lib, is the library's only root.
     */
    private File dune;
    private ListActivity screen;
    /**
     * Made by player on the first play and then reused, so later plays in the same test bind to
     * the same service.
     */
    private MediaPlaybackService service;

    /**
     * A root with Anna (one track), Dune (a 61 s track with author and cover, and two in CD2), Emma
     * (a 20 s single file with two chapters) and Zola; extracted and sorted by name, as after a first run.
     * The screen is tall enough to show every row.
     */
    @Before
    public void setUp() throws Exception {
        TestHost.restartProcess();
        // An FFMETADATA file with two chapters in milliseconds (TIMEBASE 1/1000): Arrival from 0
        // to 10 s and Ball from 10 to 20 s; -map_chapters 1 copies them into Emma.mp3.
        File chapters = new File(app.getCacheDir(), "chapters.txt");
        Files.write(chapters.toPath(), (";FFMETADATA1\n[CHAPTER]\nTIMEBASE=1/1000\nSTART=0\nEND=10000\ntitle=Arrival\n"
                + "[CHAPTER]\nTIMEBASE=1/1000\nSTART=10000\nEND=20000\ntitle=Ball\n").getBytes());
        TestHost.ffmpeg("Lib/Emma.mp3", "-f", "lavfi", "-i", "sine=duration=20", "-i", chapters.getPath(),
                "-map", "0", "-map_chapters", "1");
        // A 61 s sine with a 32x32 red frame as a second, mjpeg stream and an artist tag; the
        // tests expect the frame as Dune's cover and the tag as its author.
        dune = TestHost.ffmpeg("Lib/Dune/01.mp3", "-f", "lavfi", "-i", "sine=duration=61", "-f", "lavfi", "-i",
                "color=c=red:s=32x32:d=1", "-map", "0", "-map", "1", "-c:v", "mjpeg", "-metadata", "artist=Frank Herbert")
                .getParentFile();
        TestHost.audio("Lib/Dune/CD2/02.flac");
        TestHost.audio("Lib/Dune/CD2/03.flac");
        TestHost.audio("Lib/Anna/1.flac");
        TestHost.audio("Lib/Zola/1.flac");
        // Lib becomes the single root, so Anna, Dune (with CD2 inside it), Emma.mp3 and Zola turn
        // into four books.
        TestHost.library(dune.getParent());
        // start queues the extractor job, and runExtraction runs it on this thread to its end, so
        // the rows have the durations, author and chapters the tests read.
        MediaInfoExtractorService.start(app);
        TestHost.runExtraction();
        // Name order gives Anna, Dune, Emma, Zola, which the tests compare lists against.
        LibraryBuilder.sortBooks(app, BookSorter.Mode.NAME);
        // A second restart, so each test begins with the library read back from the saved files.
        TestHost.restartProcess();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ListActivity open() {
        // Each call builds a new activity; tests reopen after a change to see what the screen
        // makes from the saved library.
        screen = Robolectric.buildActivity(ListActivity.class).setup().get();
        idle();
        return screen;
    }

    private Book book(String name) {
        // Reads the saved library each time; null when no book has the name.
        for (Book book : DAOService.getLibrary(app).getBooks()) if (book.getBookName().equals(name)) return book;
        return null;
    }

    /** The list on screen in TAB (0 All, 1 New, 2 Going, 3 Done, 4 Bin), after the user selects it. */
    private ViewGroup tab(int tab) {
        // Finds the tab's fragment by its ARG_PAGE argument, which must equal the Pager constant
        // at the same index, because fragments of other tabs can be attached too.
        screen.goToTab(tab);
        idle();
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            if (Pager.values()[tab].getValue().equals(fragment.getArguments().getString(ListFragment.ARG_PAGE))) {
                return ((ListFragment) fragment).listView;
            }
        }
        throw new AssertionError("no tab " + tab);
    }

    /** The names of the book rows on screen in TAB, top to bottom. */
    private List<String> names(int tab) {
        List<String> names = new ArrayList<>();
        ViewGroup list = tab(tab);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.bookName);
            // Children without a bookName view are skipped, so expanded inner rows do not count as
            // books.
            if (name != null) names.add(name.getText().toString());
        }
        return names;
    }

    /** The row on screen in TAB whose view ID shows TEXT. */
    private View row(int tab, int id, String text) {
        ViewGroup list = tab(tab);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(id);
            if (view != null && view.getText().toString().equals(text)) return list.getChildAt(i);
        }
        throw new AssertionError(text + " not in tab " + tab);
    }

    private static String text(View row, int id) {
        TextView view = row.findViewById(id);
        // Hidden fields come back as null, so an assertion can list absent details; Dune, for
        // example, shows no chapter count.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** The user taps ITEM in the popup menu on screen. */
    private static void choose(int item) {
        // The action runs on the latest popup, so the popup in question must have been opened just
        // before.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(item, 0);
        idle();
    }

    /** The user taps the cover of NAME's row in the All tab, which plays the book. */
    private void tapCover(String name) {
        row(0, R.id.bookName, name).findViewById(R.id.imageViewLayout).performClick();
    }

    /** The user opens the menu of NAME's row in TAB and taps ITEM. */
    private void bookMenu(int tab, String name, int item) {
        row(tab, R.id.bookName, name).findViewById(R.id.groupMenuBtn).performClick();
        choose(item);
    }

    /** The user taps NAME's row in the All tab, which opens its tracks, chapters and bookmarks. */
    private void expand(String name) {
        View row = row(0, R.id.bookName, name);
        ListView list = (ListView) row.getParent();
        // Performs the list's own item click at the row's adapter position, which expands the book
        // in place.
        list.performItemClick(row, list.getPositionForView(row), 0);
        idle();
    }

    /** The user taps the inner row in the All tab whose view ID shows TEXT, then ITEM in its menu. */
    private void innerMenu(int id, String text, int item) {
        // Tapping an inner row opens its popup; choose then taps ITEM in that latest popup.
        row(0, id, text).performClick();
        choose(item);
    }

    /** The user types TEXT into the dialog on screen and presses OK. */
    private static void answer(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.input)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The activity started last (the host hands them out newest first); earlier ones are dropped. */
    private Intent started() {
        // Drains every older start, so the next call sees only activities started after this one.
        Intent last = shadowOf(app).getNextStartedActivity();
        while (shadowOf(app).getNextStartedActivity() != null) continue;
        return last;
    }

    /**
     * The player that the library started last, opened on the device (bound to MediaPlaybackService,
     * created at the first play); TIME of playback then passes.
     */
    private PlayerActivity player(Duration time) throws Exception {
        Intent intent = started();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        // The service exists only from the first play on; creating it earlier is not needed for
        // the screens checked before.
        if (service == null) service = TestHost.device(app);
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        TestHost.play(time);
        return player;
    }

    /** PLAYER's media controller sees the session play BOOK's TRACK, less than a second past FROM ms. */
    private void assertPlays(PlayerActivity player, String book, String track, int from) {
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(player);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, controller.getPlaybackState().getState());
        MediaMetadataCompat playing = controller.getMetadata();
        // Album and title together name the book and track; a single-file book such as Emma has
        // its own name as the title.
        assertEquals(book + " " + track, playing.getString(MediaMetadataCompat.METADATA_KEY_ALBUM) + " "
                + playing.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        int position = PlaybackController.getCurrentStreamPosition(app);
        // A one-second window: a FROM of 1000 accepts 1000 to 1999 ms, which allows for the 100 ms
        // that player lets pass.
        assertTrue(position + " from " + from, position >= from && position < from + 1000);
    }

    @Test
    public void tabsListEachBookByItsStatusAndRowsShowItsDetails() throws Exception {
        LibraryActions actions = new LibraryActions(app);
        // Statuses decide the tabs: Emma in Done, Zola in Bin, Dune in Going, and Anna left in
        // New; All shows every book except the binned one.
        actions.OnBook.setBookStatus(book("Emma"), BookStatus.FINISHED);
        actions.OnBook.setBookStatus(book("Zola"), BookStatus.DELETED);
        actions.OnBook.setBookStatus(book("Dune"), BookStatus.READING);
        actions.OnBook.updateMemo(book("Dune"), "Arrakis");
        CurrentBookProvider.saveAndSetNewCurrentBook(app, dune.getPath());
        // 31.5 s into Dune's 63 s (61 + 1 + 1) gives the 50% that its row shows.
        CurrentBookProvider.setCurrentPosition(app, 31_500);
        CurrentBookProvider.addBookmark(app, new Bookmark(new Point(1000, 0), new Date(), ""));
        // Restarted before opening, so the row details must come from saved data.
        TestHost.restartProcess();
        open();
        assertEquals(Arrays.asList("Anna", "Dune", "Emma"), names(0));
        assertEquals(Collections.singletonList("Anna"), names(1));
        assertEquals(Collections.singletonList("Dune"), names(2));
        assertEquals(Collections.singletonList("Emma"), names(3));
        assertEquals(Collections.singletonList("Zola"), names(4));
        View dune = row(0, R.id.bookName, "Dune");
        // Dune's 63 s shows as "1 min"; it has three tracks and the one bookmark, and its chapters
        // field is hidden.
        assertEquals(Arrays.asList("Arrakis", "Frank Herbert", "1 min", "(50%)", "3", null, "1"),
                Arrays.asList(text(dune, R.id.bookMemo), text(dune, R.id.bookAuthor), text(dune, R.id.bookDuration),
                        text(dune, R.id.progressText), text(dune, R.id.trackNum), text(dune, R.id.chapterNum),
                        text(dune, R.id.bookmarkNum)));
        assertTrue(text(dune, R.id.lastPlayed).length() > 0);
        assertEquals(View.VISIBLE, dune.findViewById(R.id.cover_image).getVisibility());
        View emma = row(0, R.id.bookName, "Emma");
        assertEquals(Arrays.asList(null, "100%", null, "2", null, null), Arrays.asList(text(emma, R.id.bookAuthor),
                text(emma, R.id.progressText), text(emma, R.id.trackNum), text(emma, R.id.chapterNum),
                text(emma, R.id.bookmarkNum), text(emma, R.id.lastPlayed)));
        // Emma has no cover, so a tile with its initial stands in and the cover image is gone.
        assertEquals("E", text(emma, R.id.colorRectangleButton));
        assertEquals(View.GONE, emma.findViewById(R.id.cover_image).getVisibility());
    }

    @Test
    public void syncTakesInAddedAndRemovedFiles() throws Exception {
        // Dune is made the current book before the files change under the library.
        CurrentBookProvider.saveAndSetNewCurrentBook(app, dune.getPath());
        TestHost.restartProcess();
        open();
        // Adds 04.flac to Dune and a new single-file book, Hugo, and removes Zola's only file: 2
        // added, 1 removed.
        TestHost.audio("Lib/Dune/04.flac");
        TestHost.audio("Lib/Hugo.flac");
        assertTrue(new File(dune.getParent(), "Zola/1.flac").delete());
        screen.findViewById(R.id.refreshBtn).performClick();
        idle();
        assertTrue(ShadowToast.showedToast("Files Update: 2 added. 1 removed. "));
        // The sync restarts the library screen and queues extraction for the new files.
        assertEquals(ListActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(TestHost.runExtraction());
        TestHost.restartProcess();
        open();
        assertEquals(Arrays.asList("Anna", "Dune", "Emma", "Hugo"), names(0));
        assertEquals("4", text(row(0, R.id.bookName, "Dune"), R.id.trackNum));
        // Dune is now 64 s, which still shows as "1 min".
        assertEquals("1 min", text(row(0, R.id.bookName, "Dune"), R.id.bookDuration));
    }

    @Test
    public void searchFiltersTheAllTabByNameOrAuthorAsTyped() {
        open();
        TextView search = screen.findViewById(R.id.searchQuery);
        // "HERB" matches Dune's author, Frank Herbert, regardless of case; the New tab stays
        // unfiltered with all four books.
        search.setText("HERB");
        assertEquals(Collections.singletonList("Dune"), names(0));
        assertEquals(4, names(1).size());
        // Only Emma contains "m" in its name or author.
        search.setText("m");
        assertEquals(Collections.singletonList("Emma"), names(0));
        search.setText("");
        assertEquals(Arrays.asList("Anna", "Dune", "Emma", "Zola"), names(0));
    }

    @Test
    public void aBookBinnedOrDeletedDuringASearchStaysOutWhenTheSearchIsCleared() {
        open();
        TextView search = screen.findViewById(R.id.searchQuery);
        // "n" keeps Anna and Dune in the All tab, the only rows the menus can reach.
        search.setText("n");
        bookMenu(0, "Anna", R.id.moveToBin);
        bookMenu(0, "Dune", R.id.bookDeleteFiles);
        search.setText("");
        assertEquals(Arrays.asList("Emma", "Zola"), names(0));
    }

    @Test
    public void clearingASearchAfterTheAllTabIsRebuiltListsEveryBookAgain() {
        open();
        TextView search = screen.findViewById(R.id.searchQuery);
        search.setText("dune");
        ViewPager pager = screen.findViewById(R.id.viewPager);
        // The Bin page is far enough away that the All page's view is dropped; returning makes it
        // again, still filtered by the query.
        pager.setCurrentItem(4, false); // swiped to Bin: the All tab's view is dropped
        pager.setCurrentItem(0, false); // and back: it is made again
        assertEquals(Collections.singletonList("Dune"), names(0));
        search.setText("");
        assertEquals(Arrays.asList("Anna", "Dune", "Emma", "Zola"), names(0));
    }

    @Test
    public void sortOrderChosenIsKeptAfterARestart() throws Exception {
        open().findViewById(R.id.bookSortBtn).performClick();
        // Author order puts Dune, the only book with an author, first and the rest after it by
        // name.
        choose(R.id.author);
        TestHost.restartProcess();
        open();
        assertEquals(Arrays.asList("Dune", "Anna", "Emma", "Zola"), names(0));
    }

    @Test
    public void settingsMenuOpensFoldersSettingsTutorialAndContact() {
        open();
        String[] targets = {"DirManagerActivity", "PreferencesSettingsActivity", "TutorialActivity", null};
        int[] items = {R.id.manageFoldersBtn, R.id.openSettingBtn, R.id.openTutorialBtn, R.id.openContactBtn};
        for (int i = 0; i < items.length; i++) {
            screen.findViewById(R.id.settingIcon).performClick();
            choose(items[i]);
            Intent started = shadowOf(app).getNextStartedActivity();
            if (targets[i] != null) assertEquals("com.fenvetec.raiseaudiobookplayer." + targets[i], started.getComponent().getClassName());
            else assertEquals(Intent.ACTION_VIEW, started.getAction());
        }
    }

    @Test
    public void playerButtonOnlyWithACurrentBookAndOpensIt() throws Exception {
        // The player button stays hidden until a book is current.
        assertEquals(View.GONE, open().findViewById(R.id.toPlayerFAB).getVisibility());
        tapCover("Dune");
        player(Duration.ofSeconds(1));
        open().findViewById(R.id.toPlayerFAB).performClick();
        // Opening the player again must go on from the second already played, not start the book
        // from 0.
        assertPlays(player(Duration.ofMillis(100)), "Dune", "01.mp3", 1000); // played on, not started over
    }

    @Test
    public void bookMenuPlaysRenamesNotesFindsAndResetsCoversAndDeletesFiles() throws Exception {
        open();
        bookMenu(0, "Anna", R.id.bookChangeNameItem);
        // The trailing space is dropped; the name reads "Anne" after the restart.
        answer("Anne ");
        bookMenu(0, "Emma", R.id.bookUpdateMemoItem);
        answer("Jane");
        assertEquals("Jane", text(row(0, R.id.bookName, "Emma"), R.id.bookMemo));
        bookMenu(0, "Dune", R.id.searchCoverItem);
        Intent search = started();
        assertEquals(PickCoverActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("Dune", search.getStringExtra("bookName"));
        // The cover search gets the book's name and folder path as extras.
        assertEquals(dune.getPath(), search.getStringExtra("bookUri"));
        bookMenu(0, "Dune", R.id.resetCoverItem);
        assertNull(book("Dune").getImageUri());
        // Resetting the cover clears the image and queues extraction, which finds the embedded
        // cover again, as the final check shows.
        assertTrue(TestHost.runExtraction());
        bookMenu(0, "Zola", R.id.bookDeleteFiles);
        // Deleting a book's files removes its whole folder from storage.
        assertFalse(new File(dune.getParent(), "Zola").exists());
        bookMenu(0, "Dune", R.id.playBookItem);
        assertPlays(player(Duration.ofMillis(100)), "Dune", "01.mp3", 0);
        assertEquals(dune.getPath(), CurrentBookProvider.getDirUri(app));
        tapCover("Emma");
        // Tapping a cover plays that book from its start and makes it the current book.
        assertPlays(player(Duration.ofMillis(100)), "Emma", "Emma", 0);
        assertEquals("Emma", CurrentBookProvider.getBookName(app));
        TestHost.restartProcess();
        open();
        assertEquals(Arrays.asList("Anne", "Dune", "Emma"), names(0));
        assertEquals("Jane", text(row(0, R.id.bookName, "Emma"), R.id.bookMemo));
        assertEquals(View.VISIBLE, row(0, R.id.bookName, "Dune").findViewById(R.id.cover_image).getVisibility());
    }

    @Test
    public void aBookRenamedToNothingStillOpensWithAnEmptyTile() throws Exception {
        open();
        bookMenu(0, "Anna", R.id.bookChangeNameItem);
        answer(" ");
        TestHost.restartProcess();
        open();
        // A blank name is kept as empty; the row still opens, with an empty tile.
        assertEquals("", text(row(0, R.id.bookName, ""), R.id.colorRectangleButton));
    }

    @Test
    public void eachMenuMovesABookToItsTabAndLeavesTheCurrentBookAlone() throws Exception {
        CurrentBookProvider.saveAndSetNewCurrentBook(app, dune.getPath());
        open();
        bookMenu(0, "Emma", R.id.moveToDone);
        bookMenu(0, "Zola", R.id.moveToBin);
        // Done books stay in All; binned ones leave it.
        assertEquals(Arrays.asList("Anna", "Dune", "Emma"), names(0));
        open();
        bookMenu(3, "Emma", R.id.moveToBin);
        assertEquals(Collections.emptyList(), names(3));
        open();
        // Bin items can move a book back to New or on to Done; neither move may change the current
        // book, Dune.
        bookMenu(4, "Zola", R.id.moveToNew);
        bookMenu(4, "Emma", R.id.moveToDone);
        assertEquals(Collections.emptyList(), names(4));
        TestHost.restartProcess();
        open();
        assertEquals(Arrays.asList("Anna", "Dune", "Zola"), names(1));
        assertEquals(Collections.singletonList("Emma"), names(3));
    }

    @Test
    public void trackChapterAndBookmarkMenusPlayFromThere() throws Exception {
        CurrentBookProvider.saveAndSetNewCurrentBook(app, dune.getParent() + "/Emma.mp3");
        // The bookmark goes on the current book, Emma, at 15 s.
        CurrentBookProvider.addBookmark(app, new Bookmark(new Point(15_000, 0), new Date(), "Mark"));
        open();
        expand("Dune");
        innerMenu(R.id.trackName, "/03.flac", R.id.trackPlayItem);
        assertPlays(player(Duration.ofMillis(100)), "Dune", "CD2/03.flac", 0);
        assertEquals(dune.getPath(), CurrentBookProvider.getDirUri(app));
        // CD2/03.flac is Dune's third track, index 2 after 01.mp3 and CD2/02.flac.
        assertEquals(2, CurrentBookProvider.getCurrentBook(app).getCurrentTrackNum());
        expand("Emma");
        innerMenu(R.id.chapterName, "Ball", R.id.playItem);
        // Ball starts at 10 s, so play starts there.
        assertPlays(player(Duration.ofMillis(100)), "Emma", "Emma", 10_000);
        innerMenu(R.id.bookmarkName, "Mark", R.id.playItem);
        assertPlays(player(Duration.ofMillis(100)), "Emma", "Emma", 15_000);
    }

    @Test
    public void trackMenuMakesBooksOfEveryFolderOrOfOneTrackButNeverEmptiesABook() throws Exception {
        open();
        expand("Dune");
        // Splitting Dune by folders leaves a book "01" and a book CD2.
        innerMenu(R.id.trackName, "/02.flac", R.id.trackPromoteAllFolders);
        open();
        expand("CD2");
        innerMenu(R.id.trackName, "/02.flac", R.id.trackPromoteFolderItem);
        // Both of CD2's tracks are in one folder, so a folder split is refused.
        assertTrue(ShadowToast.showedToast("All tracks under same folder; Can't move."));
        innerMenu(R.id.trackName, "/03.flac", R.id.trackPromoteSingleItem);
        open();
        expand("CD2");
        innerMenu(R.id.trackName, "/02.flac", R.id.trackPromoteSingleItem);
        // CD2 now has a single track, which cannot be split off on its own.
        assertTrue(ShadowToast.showedToast("Only one track left; Please rename instead."));
        TestHost.restartProcess();
        open();
        // Dune is gone; its tracks live on as the books 01, 03 and CD2.
        assertEquals(new HashSet<>(Arrays.asList("Anna", "Emma", "Zola", "CD2", "01", "03")), new HashSet<>(names(0)));
        assertNull(text(row(0, R.id.bookName, "CD2"), R.id.trackNum)); // one track
    }

    @Test
    public void undoGoesBackOneSplitAndConfirmKeepsTheLibrary() throws Exception {
        assertEquals(View.GONE, open().findViewById(R.id.undoFAB).getVisibility());
        expand("Dune");
        innerMenu(R.id.trackName, "/02.flac", R.id.trackPromoteFolderItem);
        open();
        expand("CD2");
        innerMenu(R.id.trackName, "/03.flac", R.id.trackPromoteSingleItem);
        open();
        assertEquals(Arrays.asList("Anna", "Dune", "Emma", "Zola", "CD2", "03"), names(0));
        screen.findViewById(R.id.undoFAB).performClick();
        // Undo takes back only the latest split, so 03 rejoins CD2 while CD2 stays apart from
        // Dune.
        open();
        assertEquals(Arrays.asList("Anna", "Dune", "Emma", "Zola", "CD2"), names(0));
        assertEquals("2", text(row(0, R.id.bookName, "CD2"), R.id.trackNum));
        // Confirm keeps the library as it is and ends the chance to undo.
        screen.findViewById(R.id.confirmFAB).performClick();
        idle();
        assertEquals(View.GONE, screen.findViewById(R.id.undoFAB).getVisibility());
        TestHost.restartProcess();
        open();
        assertEquals(Arrays.asList("Anna", "Dune", "Emma", "Zola", "CD2"), names(0));
        assertEquals(View.GONE, screen.findViewById(R.id.confirmFAB).getVisibility());
    }

    @Test
    public void initialTilesKeepTheirOwnColours() {
        open();
        for (String name : new String[] {"Anna", "Emma", "Zola"}) {
            Button tile = row(0, R.id.bookName, name).findViewById(R.id.colorRectangleButton);
            // Each tile's colour is the entry in COLORS that getColorIndex picks for the first
            // letter of the book's name.
            assertEquals(name, Color.parseColor(ListViewAdapter.COLORS[ListViewAdapter.getColorIndex(name.substring(0, 1))]),
                    ((GradientDrawable) tile.getBackground()).getColor().getDefaultColor());
        }
    }

    @Test
    public void deletingATrackBeforeTheCurrentOneKeepsTheBookOnIt() throws Exception {
        open();
        expand("Dune");
        // Plays CD2/02.flac, index 1, so it becomes the current track.
        innerMenu(R.id.trackName, "/02.flac", R.id.trackPlayItem);
        open();
        expand("Dune");
        innerMenu(R.id.trackName, "/01.mp3", R.id.trackDeleteItem);
        assertFalse(new File(dune, "01.mp3").exists());
        Book book = book("Dune");
        assertEquals(2, book.getTracks().size());
        // Removing index 0 moves 02.flac to index 0; the current index must follow it rather than
        // stay at 1.
        assertTrue(book.getTracks().get(book.getCurrentTrackNum()).getTrackUri().endsWith("/02.flac"));
    }

    @Test
    public void splittingThePlayingBookStopsPlayback() throws Exception {
        open();
        tapCover("Dune");
        player(Duration.ofSeconds(1));
        assertEquals(PlaybackStateCompat.STATE_PLAYING, PlaybackController.getState());
        expand("Dune");
        innerMenu(R.id.trackName, "/02.flac", R.id.trackPromoteFolderItem);
        // Splitting the book that is playing must stop playback.
        assertEquals(PlaybackStateCompat.STATE_STOPPED, PlaybackController.getState());
    }

    @Test
    public void tappingThePlayingBookKeepsItsPositionUpdating() throws Exception {
        open();
        tapCover("Dune");
        player(Duration.ofSeconds(1));
        // Tapping the playing book's cover again, then playing its first track from the menu, must
        // not stop position updates.
        tapCover("Dune");
        player(Duration.ofMillis(100));
        expand("Dune");
        innerMenu(R.id.trackName, "/01.mp3", R.id.trackPlayItem);
        player(Duration.ofSeconds(3));
        // After 3 s of playback the saved position must be at least 3000 ms.
        assertTrue(CurrentBookProvider.getCurrentPosition(app) >= 3000);
    }
}
