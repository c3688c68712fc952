/*
 * Runs PlayerActivity at a fixed screen size with the app's MediaPlaybackService and checks both
 * what the screen shows and what gets stored: positions on the hour arc and hour bar, play, pause
 * and stop with their rewind amounts on each backend, seeking, track skips, bookmarks, going on to
 * the next book, saved positions, keeping the screen on, sound settings and the sleep timer. Each
 * test writes its audio files and builds the library before open(), which stores the current book,
 * gets the service and builds the activity. click() and touch() run the main looper after acting,
 * so posted work has finished before the next assertion. position() reads the live stream through
 * PlaybackController, while CurrentBookProvider.getCurrentPosition reads the stored value; several
 * tests call TestHost.restartProcess partway through to show that a value was stored and not just
 * held in memory.
 */
package com.fenvetec.raiseaudiobookplayer.player_activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

import com.fenvetec.raiseaudiobookplayer.ExitActivity;
import com.fenvetec.raiseaudiobookplayer.PreferencesSettingsActivity;
import com.fenvetec.raiseaudiobookplayer.R;
import com.fenvetec.raiseaudiobookplayer.TestHost;
import com.fenvetec.raiseaudiobookplayer.domain.BookStatus;
import com.fenvetec.raiseaudiobookplayer.domain.Bookmark;
import com.fenvetec.raiseaudiobookplayer.domain.EQSet;
import com.fenvetec.raiseaudiobookplayer.domain.EQSetStatus;
import com.fenvetec.raiseaudiobookplayer.domain.Point;
import com.fenvetec.raiseaudiobookplayer.domain.SkipToStatus;
import com.fenvetec.raiseaudiobookplayer.library_list_activity.LibraryActions;
import com.fenvetec.raiseaudiobookplayer.library_list_activity.ListActivity;
import com.fenvetec.raiseaudiobookplayer.play_service.MediaPlaybackService;
import com.fenvetec.raiseaudiobookplayer.play_service.playback.AndroidPlayback;
import com.fenvetec.raiseaudiobookplayer.play_service.playback.ExoPlayback;
import com.fenvetec.raiseaudiobookplayer.play_service.playback.PlaybackController;
import com.fenvetec.raiseaudiobookplayer.play_service.playback.VitamioPlayback;
import com.fenvetec.raiseaudiobookplayer.play_service.sub_service.StopPlaybackService;
import com.fenvetec.raiseaudiobookplayer.services.CurrentBookProvider;
import com.fenvetec.raiseaudiobookplayer.services.EQService;
import com.fenvetec.raiseaudiobookplayer.services.builder.MediaInfoExtractorService;
import com.fenvetec.raiseaudiobookplayer.services.persistence.DAOService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/** The player screen as a user runs it, bound to a real MediaPlaybackService. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class PlayerActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final File books = new File(Environment.getExternalStorageDirectory(), "Books");
    /**
     * Set in setUp after the restart; the "pref_..." keys written by tests go into these default
     * preferences.
     */
    private SharedPreferences prefs;
    /**
     * Replaced by each open() or rebuild, so helpers always act on the newest activity.
     */
    private PlayerActivity player;

    @Before
    public void setUp() throws Exception {
        TestHost.restartProcess();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** Opens the player on BOOK (a name under Books), the device ready to play it; returns the service. */
    private MediaPlaybackService open(String book) {
        // The book is made current before the service and the activity exist, so both find it when
        // they start.
        CurrentBookProvider.saveAndSetNewCurrentBook(app, new File(books, book).getPath());
        MediaPlaybackService service = TestHost.device(app);
        // setup() takes the activity through create, start and resume; the idle that follows lets
        // the service connection's callbacks run.
        player = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    private static int position() {
        // The live stream position, not the stored one; tests compare the two to see what was
        // saved.
        return PlaybackController.getCurrentStreamPosition(RuntimeEnvironment.getApplication());
    }

    private void click(int id) {
        player.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    private int field(int id, String name) {
        // Reads a private field of a view, such as max or progress of the arc and hour bar, by
        // reflection; going through Number lets the field be an int or a long.
        return ((Number) ReflectionHelpers.getField(player.findViewById(id), name)).intValue();
    }

    /** A book of two tracks, the first over two hours long and played to 1:30:00 before, playing. */
    private void playTwoHourBook() throws Exception {
        // 7300 s is 2:01:40, so the first track runs into a third hour.
        TestHost.audio("Books/Dune/01 Arrival.mp3", 7300);
        // No length is passed here, so the track gets TestHost.audio's default length.
        TestHost.audio("Books/Dune/02 Departure.mp3");
        TestHost.library(books.getPath());
        CurrentBookProvider.saveAndSetNewCurrentBook(app, new File(books, "Dune").getPath());
        // 5_400_000 ms is 1:30:00, the point the book was played to before.
        CurrentBookProvider.setCurrentPosition(app, 5_400_000);
        open("Dune");
        assertEquals("Dune", text(R.id.bookName));
        assertEquals("D", text(R.id.colorCircleButton)); // no cover yet: the initial on a tile
        click(R.id.btPlay);
        // One second of play moves the position to 1:30:01, the time asserted below.
        TestHost.play(Duration.ofSeconds(1));
    }

    @Test
    public void showsBookTrackCoverPositionAndDurationOnArcAndHourBar() throws Exception {
        playTwoHourBook();
        assertEquals("01 Arrival.mp3", text(R.id.trackName));
        assertEquals("01:30:01", text(R.id.trackPosition));
        assertEquals("02:01:40", text(R.id.trackDuration));
        // The arc covers one hour, 3_600_000 ms.
        assertEquals(3_600_000, field(R.id.seekArc, "max"));
        // 5_401_000 − 3_600_000 = 1_801_000, the position within hour 1.
        assertEquals(1_801_000, field(R.id.seekArc, "progress"), 100); // the arc shows the second hour
        assertEquals(View.VISIBLE, player.findViewById(R.id.hourSeekbar).getVisibility());
        // Hours 0, 1 and 2 of the 7_300_000 ms track give a max of 2; 5_401_000 / 3_600_000 puts
        // the progress at hour 1.
        assertEquals(2, field(R.id.hourSeekbar, "max"));
        assertEquals(1, field(R.id.hourSeekbar, "progress"));

        File cover = new File(books, "Dune/cover.png");
        // A real 64×64 PNG is written so the cover loader has an image it can decode.
        try (FileOutputStream out = new FileOutputStream(cover)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        new LibraryActions(app).OnBook.setImageUri(CurrentBookProvider.getCurrentBook(app), cover.getPath());
        // The activity is built again after the cover is set, so it loads the new image.
        player = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        ImageView image = player.findViewById(R.id.bookImageView);
        // Polls up to 100 times, each with 10 ms of real time and 100 ms of looper time, and stops
        // as soon as a drawable is set.
        for (int i = 0; i < 100 && image.getDrawable() == null; i++) {
            Thread.sleep(10); // Picasso decodes on its own threads
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertNotNull(image.getDrawable());
        // Once a cover is shown, the tile with the initial is hidden.
        assertEquals(View.GONE, player.findViewById(R.id.colorCircleButton).getVisibility());
    }

    @Test
    public void playPauseAndStopEachKindOnItsBackend() throws Exception {
        String[] kinds = {"Emma.mp3", "Persuasion.wav", "Sanditon.m4b"};
        // Paired by index with kinds, as in PlaybackControllerTest.
        Class<?>[] backends = {VitamioPlayback.class, AndroidPlayback.class, ExoPlayback.class};
        for (String book : kinds) TestHost.audio("Books/" + book, 20);
        TestHost.library(books.getPath());
        // Stored as strings: pausing moves back 1 s, and stopping stores a position 2 s back, as
        // the assertions at the pause and the stop check.
        prefs.edit().putString("pref_pause_rewind_amount", "1").putString("pref_auto_rewind_sec_picker", "2").commit();
        for (int i = 0; i < kinds.length; i++) {
            CurrentBookProvider.saveAndSetNewCurrentBook(app, new File(books, kinds[i]).getPath());
            // Stored before open() so play resumes from 5 s.
            CurrentBookProvider.setCurrentPosition(app, 5000);
            MediaPlaybackService service = open(kinds[i]);
            click(R.id.btPlay);
            TestHost.play(Duration.ofSeconds(2));
            assertEquals(backends[i], ReflectionHelpers.getStaticField(PlaybackController.class, "playback").getClass());
            int playedTo = position();
            assertTrue(kinds[i] + " resumed at " + playedTo, playedTo > 6000); // 5 s saved, 2 s played
            click(R.id.btPlay);
            assertEquals(PlaybackStateCompat.STATE_PAUSED, PlaybackController.getState());
            click(R.id.btPlay);
            // 1000 ms back from the paused position, within 50 ms; for example playedTo 7000 makes
            // the player resume at 6000.
            assertEquals(kinds[i], playedTo - 1000, position(), 50); // it paused a second back
            TestHost.play(Duration.ofSeconds(1));
            int stoppedAt = position();
            click(R.id.btStop);
            // Stop stores 2 s before where it stopped: stoppedAt 7000 stores 5000.
            assertEquals(stoppedAt - 2000, CurrentBookProvider.getCurrentPosition(app), 50);
            // Stop ends the service itself and then opens ExitActivity, as the next line checks.
            assertTrue(shadowOf(service).isStoppedBySelf());
            assertEquals(ExitActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void seeksByArcHourBarAndButtonsWithTheirAmounts() throws Exception {
        playTwoHourBook();
        // The forward amount becomes 30 s, so forward10Btn moves 30 s despite its id.
        prefs.edit().putString("pref_forward_sec_picker", "30").commit();
        int at = position();
        click(R.id.forward10Btn);
        assertEquals(at + 30_000, position(), 50);
        // A long press opens a list of replay amounts instead of seeking.
        player.findViewById(R.id.replay10Btn).performLongClick();
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(choice.getListView()).performItemClick(1); // 5 seconds
        click(R.id.replay10Btn);
        // +30 s forward then −5 s back gives at + 25_000.
        assertEquals(at + 25_000, position(), 50);

        View arc = player.findViewById(R.id.seekArc);
        touch(arc, arc.getWidth() - 1, arc.getHeight() / 2f); // 3 o'clock: a quarter into the hour shown
        // The book is in hour 1 (1:30 and on), so the arc starts at 3_600_000 and a quarter of it
        // adds 900_000.
        assertEquals(3_600_000 + 900_000, position(), 50);
        View hourBar = player.findViewById(R.id.hourSeekbar);
        touch(hourBar, 0, hourBar.getHeight() / 2f); // the start of hour 0
        assertEquals(600, position(), 50);
    }

    private void touch(View view, float x, float y) {
        // A down and an up at the same point, both with time 0, make one tap; the looper is run
        // afterwards so the seek is done before the caller reads the position.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void skipsByTrackEvenWhilePausedAndPlaysFromTheListPanel() throws Exception {
        // Tracks of 20, 12 and 12 s; the 12 s tracks make the tenth-played rule below easy to
        // reach.
        TestHost.audio("Books/Saga/01.mp3", 20);
        TestHost.audio("Books/Saga/02.mp3", 12);
        TestHost.audio("Books/Saga/03.mp3", 12);
        TestHost.library(books.getPath());
        open("Saga");
        click(R.id.btPlay);
        TestHost.play(Duration.ofSeconds(3));
        // Pauses after 3 s, so the skip that follows is made while paused.
        click(R.id.btPlay);
        click(R.id.btSkipToNext); // while paused: the next track from its start
        // Skipping while paused starts playback again.
        assertEquals(PlaybackStateCompat.STATE_PLAYING, PlaybackController.getState());
        assertEquals(1, CurrentBookProvider.getCurrentTrackNum(app));
        assertTrue(position() < 1000); // the list's button animation takes a moment
        TestHost.play(Duration.ofSeconds(2));
        // 2 s of a 12 s track is a sixth, over a tenth, so the first press goes back to the start
        // of the same track.
        click(R.id.btSkipToPrevious); // over a tenth played: back to its start
        assertEquals(1, CurrentBookProvider.getCurrentTrackNum(app));
        assertTrue(position() < 1000);
        click(R.id.btSkipToPrevious); // at its start: the track before
        assertEquals(0, CurrentBookProvider.getCurrentTrackNum(app));
        assertTrue(position() < 1000);

        // The list button opens the panel with one row for each track; clicking row 2 plays the
        // third track.
        click(R.id.playerListBtn);
        PlayerMultiListFragment list = (PlayerMultiListFragment) player.getFragmentManager()
                .findFragmentById(R.id.playerMultiListFragment);
        assertTrue(list.isVisible());
        assertEquals(3, list.getListAdapter().getCount());
        shadowOf(list.getListView()).performItemClick(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, CurrentBookProvider.getCurrentTrackNum(app));
        assertTrue(position() < 1000);
    }

    @Test
    public void bookmarksAreAddedNotedKeptPlayedAndRemoved() throws Exception {
        TestHost.audio("Books/Emma.mp3", 30);
        TestHost.library(books.getPath());
        open("Emma.mp3");
        click(R.id.btPlay);
        TestHost.play(Duration.ofSeconds(5));
        // Adding a bookmark at about 5 s also opens the list panel with the new row.
        click(R.id.addBookmarkBtn);
        PlayerMultiListFragment list = (PlayerMultiListFragment) player.getFragmentManager()
                .findFragmentById(R.id.playerMultiListFragment);
        assertTrue(list.isVisible());
        assertEquals(1, list.getListAdapter().getCount());
        list.getListView().getChildAt(0).findViewById(R.id.itemBookmarkEditNotes).performClick();
        AlertDialog notes = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) notes.findViewById(R.id.input)).setText("the ball");
        // The positive button stores the typed notes; the looper run lets the save finish before
        // the restart.
        notes.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // After the restart the notes are read from the provider, showing they were stored.
        TestHost.restartProcess();
        assertEquals("the ball", CurrentBookProvider.getBookmarks(app).get(0).getNotes());
        open("Emma.mp3");
        click(R.id.playerListBtn);
        list = (PlayerMultiListFragment) player.getFragmentManager().findFragmentById(R.id.playerMultiListFragment);
        // The row is kept in a variable so its remove button can still be clicked after it has
        // been used to play.
        View row = list.getListView().getChildAt(0);
        assertEquals("the ball", ((TextView) row.findViewById(R.id.itemBookmarkNotes)).getText().toString());
        shadowOf(list.getListView()).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        // Clicking the bookmark seeks to where it was added, 5000 ms within 500.
        assertEquals(5000, position(), 500);
        row.findViewById(R.id.itemBookmarkRemove).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getListAdapter().getCount());
        TestHost.restartProcess();
        // After a further restart the list is empty, so the removal was stored too.
        assertTrue(CurrentBookProvider.getBookmarks(app).isEmpty());
    }

    /** The bookmark rows of the list panel, opened anew (and closed after): notes and share of the book. */
    private List<String> bookmarkRows() {
        // The list button opens the panel here and closes it again at the end, so every call
        // starts with the panel shut.
        click(R.id.playerListBtn);
        ListView rows = ((PlayerMultiListFragment) player.getFragmentManager()
                .findFragmentById(R.id.playerMultiListFragment)).getListView();
        List<String> shown = new ArrayList<>();
        // Only rows that are laid out count, so each entry is the notes and the percentage of one
        // shown row, joined by a space.
        for (int i = 0; i < rows.getChildCount(); i++) {
            shown.add(((TextView) rows.getChildAt(i).findViewById(R.id.itemBookmarkNotes)).getText() + " "
                    + ((TextView) rows.getChildAt(i).findViewById(R.id.itemBookmarkPercentage)).getText());
        }
        click(R.id.playerListBtn);
        return shown;
    }

    @Test
    public void bookmarksAtOnePointKeepTheirOrderAndShowTheirShareOfTheBook() throws Exception {
        TestHost.audio("Books/Saga/01.mp3", 20);
        TestHost.audio("Books/Saga/02.mp3", 20);
        TestHost.library(books.getPath());
        // Reads the tracks' durations, so the book's 40 s length is known when the share is worked
        // out.
        MediaInfoExtractorService.start(app); // as the first run does: the durations
        TestHost.runExtraction();
        CurrentBookProvider.saveAndSetNewCurrentBook(app, new File(books, "Saga").getPath());
        for (String notes : new String[] {"first", "second"}) {
            // Both bookmarks are at the same point, 5_000 ms in track 0, added in the order first,
            // second.
            CurrentBookProvider.addBookmark(app, new Bookmark(new Point(5_000, 0), new Date(), notes));
        }
        // Set before open() so the panel shows bookmark rows.
        CurrentBookProvider.setSkipToStatus(app, SkipToStatus.BOOKMARK);
        open("Saga");
        // 5 s of 40 s is 12.5%, shown as 13%; reading the panel twice checks that reopening keeps
        // the order.
        assertEquals(List.of("first (13%)", "second (13%)"), bookmarkRows()); // 5 s of 40 s
        assertEquals(List.of("first (13%)", "second (13%)"), bookmarkRows());
    }

    @Test
    public void playsOnAfterTheGapThenMarksTheBookDoneAndOpensTheNextBook() throws Exception {
        TestHost.audio("Books/Saga/01.mp3", 2);
        TestHost.audio("Books/Saga/02.mp3", 2);
        TestHost.audio("Books/Saga/03.mp3", 2);
        TestHost.audio("Books/Emma.mp3", 5);
        TestHost.library(books.getPath());
        // A 1 s silent gap between files, and going on to the next book when this one ends.
        prefs.edit().putString("pref_silent_gap_between_files", "1").putBoolean("pref_auto_next_book", true).commit();
        open("Saga");
        ActivityManager.RunningTaskInfo shown = new ActivityManager.RunningTaskInfo();
        // The player is reported as the top activity, so reaching the next book opens the player
        // screen, as the last assertion checks.
        shown.topActivity = player.getComponentName();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)) // the device shows the player
                .setTasks(Collections.singletonList(shown));
        click(R.id.btPlay);
        // 2.5 s is past the first 2 s track but inside the 1 s gap, so track 0 is still current.
        TestHost.play(Duration.ofMillis(2500));
        assertEquals(0, CurrentBookProvider.getCurrentTrackNum(app)); // the silent gap
        // At 3.5 s the gap is over and track 1 plays.
        TestHost.play(Duration.ofSeconds(1));
        assertEquals(1, CurrentBookProvider.getCurrentTrackNum(app));
        assertEquals(PlaybackStateCompat.STATE_PLAYING, PlaybackController.getState());
        // The second track ends at 5 s and the third, after its gap, at 8 s, so by 10.5 s Saga is
        // done and Emma has started.
        TestHost.play(Duration.ofSeconds(7));
        assertEquals(BookStatus.FINISHED,
                DAOService.getLibrary(app).findBookByBookUri(new File(books, "Saga").getPath()).getBookStatus());
        // getDirUri now holds Emma's path, the book opened next.
        assertEquals(new File(books, "Emma.mp3").getPath(), CurrentBookProvider.getDirUri(app));
        assertEquals(PlaybackStateCompat.STATE_PLAYING, PlaybackController.getState());
        assertEquals(PlayerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void positionIsKeptWhilePlayingOnPauseAndOnCloseAndTheNewBookGoesOn() throws Exception {
        TestHost.audio("Books/Emma.mp3", 300);
        TestHost.library(books.getPath());
        open("Emma.mp3");
        // UNOPEN until play is first pressed, READING after.
        assertEquals(BookStatus.UNOPEN, CurrentBookProvider.getBookStatus(app));
        click(R.id.btPlay);
        assertEquals(BookStatus.READING, CurrentBookProvider.getBookStatus(app));
        TestHost.play(Duration.ofSeconds(3));
        // Saved during play, 3000 ms within 100.
        assertEquals(3000, CurrentBookProvider.getCurrentPosition(app), 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(178)); // saved at 180 s
        TestHost.restartProcess();
        assertEquals(BookStatus.READING, CurrentBookProvider.getBookStatus(app));
        // 3 s played plus 178 s of looper time reaches just past 180 s; what survives the restart
        // is 180_000 within a second.
        assertEquals(180_000, CurrentBookProvider.getCurrentPosition(app), 1000);

        open("Emma.mp3");
        click(R.id.btPlay);
        TestHost.play(Duration.ofSeconds(10));
        int paused = position();
        click(R.id.btPlay);
        TestHost.restartProcess();
        // Pause stores the exact paused position, within 50 ms, with no rewind here since no pause
        // rewind amount is set.
        assertEquals(paused, CurrentBookProvider.getCurrentPosition(app), 50);

        open("Emma.mp3");
        click(R.id.btPlay);
        TestHost.play(Duration.ofSeconds(30));
        int stopped = position();
        click(R.id.btStop);
        TestHost.restartProcess();
        // With no amounts set, stop stores a position 20 s back, unlike the 2 s set in the
        // per-backend test.
        assertEquals(stopped - 20_000, CurrentBookProvider.getCurrentPosition(app), 50);
    }

    @Test
    public void keepsTheScreenOnAndGoesBackToTheLibrary() throws Exception {
        TestHost.audio("Books/Emma.mp3");
        TestHost.library(books.getPath());
        open("Emma.mp3");
        click(R.id.screen_light_on_checkbox);
        // The checkbox sets FLAG_KEEP_SCREEN_ON on the window and a second click clears it.
        assertTrue((player.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        click(R.id.screen_light_on_checkbox);
        assertEquals(0, player.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        click(R.id.backFAB);
        // The back button starts ListActivity.
        assertEquals(ListActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** The cover of the library row that shows book NAME, under ROOT. */
    private static View cover(View root, String name) {
        // A match is a visible TextView with id bookName whose text equals name; the search goes
        // depth-first through children and returns null when nothing matches.
        if (root.getId() == R.id.bookName && root.isShown() && name.equals(((TextView) root).getText().toString())) {
            // Climbs from the title through its parents to the first view that contains
            // imageViewLayout, that is, the row holding both.
            for (View row = root; ; row = (View) row.getParent()) {
                if (row.findViewById(R.id.imageViewLayout) != null) return row.findViewById(R.id.imageViewLayout);
            }
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = cover(((ViewGroup) root).getChildAt(i), name);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void aPauseRightAfterABookSwitchLeavesTheOldStreamsPositionOutOfTheNewBook() throws Exception {
        for (String book : new String[] {"Emma.mp3", "Sanditon.m4b", "Persuasion.mp3"}) {
            TestHost.audio("Books/" + book, 30);
        }
        TestHost.library(books.getPath());
        for (String playing : new String[] {"Emma.mp3", "Sanditon.m4b"}) {
            // Each pass starts from a restart, so Emma's and Sanditon's passes do not share a
            // player.
            TestHost.restartProcess();
            prefs.edit().putBoolean("pref_display_cover_play_arrow", false).commit(); // the player opens paused
            open(playing);
            click(R.id.btPlay);
            TestHost.play(Duration.ofSeconds(5));
            int played = position();
            ListActivity library = Robolectric.buildActivity(ListActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            // The library lists Persuasion without its extension; tapping its cover switches the
            // current book and starts the player screen.
            cover(library.getWindow().getDecorView(), "Persuasion").performClick();
            // The player is built from the intent the library started, as the device would open
            // it.
            player = Robolectric.buildActivity(PlayerActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
            shadowOf(Looper.getMainLooper()).idle(); // it pauses once connected
            assertEquals(PlaybackStateCompat.STATE_PAUSED, PlaybackController.getState());
            assertEquals(new File(books, "Persuasion.mp3").getPath(), CurrentBookProvider.getDirUri(app));
            // The new book's position is 0, so the old stream's position did not end up in it.
            assertEquals(playing, 0, CurrentBookProvider.getCurrentPosition(app));
            // The old book kept its own played position, within 50 ms.
            assertEquals(played, DAOService.getLibrary(app).findBookByBookUri(new File(books, playing).getPath())
                    .getCurrentPosition(), 50);
        }
    }

    @Test
    public void soundPanelPlaysTheDefaultTheLibrarysOrTheBooksOwnSound() throws Exception {
        TestHost.audio("Books/Emma.mp3", 30);
        TestHost.library(books.getPath());
        open("Emma.mp3");
        click(R.id.btPlay);
        TestHost.play(Duration.ofSeconds(1));
        // The library's and the book's sound as their settings screens leave them.
        EQSet library = EQService.getPresetByIndex(app, 1);
        library.setPlaySpeed(1.5f);
        library.setBoost(2f);
        library.setVolume(60);
        library.setBalance(75);
        EQService.setGlobalSet(app, library);
        EQSet own = EQService.getPresetByIndex(app, 2);
        own.setPlaySpeed(0.8f);
        own.setVolume(40);
        own.setBalance(25);
        CurrentBookProvider.setCustomEQSet(app, own);

        click(R.id.eq_global);
        // The library preset at volume 60 and balance 75 plays at 0.30/0.60.
        assertEquals("speed 1.50, boost 2.0, volume 0.30/0.60, equalizer [500, 300, -200, 400, 400]", TestHost.sound());
        click(R.id.eq_unique);
        // The book's own set, volume 40 and balance 25, plays at 0.40/0.20, while its boost stays
        // 1.0 since none is set.
        assertEquals("speed 0.80, boost 1.0, volume 0.40/0.20, equalizer [500, 300, -100, 300, 500]", TestHost.sound());
        click(R.id.eq_default);
        assertEquals("speed 1.00, boost 1.0, volume 0.80/0.80, equalizer [0, 0, 0, 0, 0]", TestHost.sound());
        // Choosing the default sound also stores the book's status as DEFAULT.
        assertEquals(EQSetStatus.DEFAULT, CurrentBookProvider.getCurrentBookEQSetStatus(app));
    }

    @Test
    public void sleepTimerFromThePanelCountsDownRestartsOnASeekAndClosesPlaybackAtItsEnd() throws Exception {
        TestHost.audio("Books/Emma.mp3", 300);
        TestHost.library(books.getPath());
        MediaPlaybackService service = open("Emma.mp3");
        click(R.id.btPlay);
        click(R.id.sleep_timer_show_panel_btn);
        // Opening the panel comes first so the on button is reachable.
        click(R.id.sleep_timer_on);
        TestHost.play(Duration.ofSeconds(1));
        assertEquals("00:39:59", text(R.id.sleep_timer_time)); // 40 minutes unless set
        click(R.id.sleep_timer_setting_btn);
        TimePickerDialog length = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 0 hours 1 minute sets a 60 s timer; after 20 s it reads 00:00:40.
        length.updateTime(0, 1);
        length.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.play(Duration.ofSeconds(20));
        assertEquals("00:00:40", text(R.id.sleep_timer_time));
        // A seek restarts the countdown at 60 s, so one second later it reads 00:00:59.
        click(R.id.forward10Btn);
        TestHost.play(Duration.ofSeconds(1));
        assertEquals("00:00:59", text(R.id.sleep_timer_time));
        click(R.id.sleep_timer_off);
        TestHost.play(Duration.ofSeconds(1));
        // Switching off shows 00:00:00.
        assertEquals("00:00:00", text(R.id.sleep_timer_time));
        click(R.id.sleep_timer_on);
        // Back on from 60 s, playback still runs at 59 s, and two more seconds end it.
        TestHost.play(Duration.ofSeconds(59));
        assertEquals(PlaybackStateCompat.STATE_PLAYING, PlaybackController.getState());
        TestHost.play(Duration.ofSeconds(2));
        // At the end the service stops itself and ExitActivity opens.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(ExitActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sleepTimerLengthSetInSettingsRestartsTheRunningTimer() throws Exception {
        TestHost.audio("Books/Emma.mp3", 300);
        TestHost.library(books.getPath());
        open("Emma.mp3");
        click(R.id.btPlay);
        click(R.id.sleep_timer_on);
        PreferencesSettingsActivity settings = Robolectric.buildActivity(PreferencesSettingsActivity.class).setup().get();
        ListView list = settings.getListView();
        int row = 0;
        while (!"pref_sleep_timer_sec".equals(((Preference) list.getAdapter().getItem(row)).getKey())) row++;
        shadowOf(list).performItemClick(row);
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        TimePicker picker = (TimePicker) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
        // The picker starts at the 40-minute default.
        assertEquals(40, (int) picker.getMinute());
        picker.setMinute(2);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TestHost.play(Duration.ofSeconds(1));
        // Two minutes is stored as 120 seconds.
        assertEquals(120, prefs.getInt("pref_sleep_timer_sec", 0));
        // The running timer restarts at 2:00 and reads 00:01:59 a second later.
        assertEquals("00:01:59", text(R.id.sleep_timer_time));
    }

    @Test
    public void sleepTimerSwitchedOnWhilePausedStartsWithPlayAndAStopEndsItsCountdown() throws Exception {
        TestHost.audio("Books/Emma.mp3", 300);
        TestHost.library(books.getPath());
        // A 60 s timer length, set before the player opens.
        prefs.edit().putInt("pref_sleep_timer_sec", 60).commit();
        MediaPlaybackService service = open("Emma.mp3");
        // Switched on while paused; the countdown begins with play, so one second later it reads
        // 00:00:59.
        click(R.id.sleep_timer_on);
        click(R.id.btPlay);
        TestHost.play(Duration.ofSeconds(1));
        assertEquals("00:00:59", text(R.id.sleep_timer_time));
        click(R.id.btStop);
        // Stop ends the service and the countdown with it.
        assertTrue(shadowOf(service).isStoppedBySelf());
        service = open("Emma.mp3"); // the app opened again, the timer off
        click(R.id.btPlay);
        TestHost.play(Duration.ofSeconds(61));
        assertEquals(PlaybackStateCompat.STATE_PLAYING, PlaybackController.getState());
        // After 61 s, more than the 60 s timer, playback runs on, so the timer was not carried
        // into the new session.
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void theSleepTimerSwitchedOnAfterATrackOrTheBooksEndStartsAndTheLibrarysStopIsHeard() throws Exception {
        TestHost.audio("Books/Saga/01.mp3", 10);
        TestHost.audio("Books/Saga/02.mp3", 10);
        TestHost.library(books.getPath());
        MediaPlaybackService service = open("Saga");
        click(R.id.btPlay);
        // 11 s of two 10 s tracks puts playback on the second track.
        TestHost.play(Duration.ofSeconds(11));
        click(R.id.sleep_timer_on); // on the second track
        TestHost.play(Duration.ofSeconds(1));
        assertEquals("00:39:59", text(R.id.sleep_timer_time));
        // 10 more seconds go past 20 s, the end of the book.
        TestHost.play(Duration.ofSeconds(10));
        assertEquals(BookStatus.FINISHED, CurrentBookProvider.getBookStatus(app));
        // Reaching the book's end switches the timer off.
        assertEquals("00:00:00", text(R.id.sleep_timer_time)); // off with the book's end
        click(R.id.btPlay); // from its start again
        click(R.id.sleep_timer_on);
        TestHost.play(Duration.ofSeconds(1));
        // Switched on again after the end, the countdown starts fresh at 40 minutes.
        assertEquals("00:39:59", text(R.id.sleep_timer_time));
        StopPlaybackService.sendImplicitIntent(app); // the library deleting the book's files
        // The stop request makes the service stop itself while the timer runs.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aSeekWhilePausedIsShownAndPlayGoesOnFromThereOnEachBackend() throws Exception {
        String[] kinds = {"Emma.mp3", "Persuasion.wav", "Sanditon.m4b"};
        for (String book : kinds) TestHost.audio("Books/" + book, 30);
        TestHost.library(books.getPath());
        for (String kind : kinds) {
            MediaPlaybackService service = open(kind);
            click(R.id.btPlay);
            TestHost.play(Duration.ofSeconds(2));
            click(R.id.btPlay);
            int paused = position();
            // A seek while paused is shown at once: paused + 10_000 within 50.
            click(R.id.forward10Btn); // while paused
            assertEquals(kind, paused + 10_000, position(), 50);
            click(R.id.btPlay);
            TestHost.play(Duration.ofSeconds(1));
            int resumed = position(); // ExoPlayer's runs on with real time
            // After 1 s of play the position is at least 10.5 s past the pause, so play went on
            // from the seek point.
            assertTrue(kind + " resumed at " + resumed, resumed >= paused + 10_500);
            click(R.id.btStop);
            assertTrue(shadowOf(service).isStoppedBySelf());
        }
    }

    @Test
    public void theArcShowsTheLastPartialHourOfAPausedBookAndForwardSkipsBeforeTheLengthIsKnown() throws Exception {
        TestHost.audio("Books/Dune/01 Arrival.mp3", 7300);
        TestHost.audio("Books/Emma.mp3", 30);
        TestHost.library(books.getPath());
        CurrentBookProvider.saveAndSetNewCurrentBook(app, new File(books, "Dune").getPath());
        // 7_250_000 ms is in the last, partial hour, which starts at 7_200_000.
        CurrentBookProvider.setCurrentPosition(app, 7_250_000);
        open("Dune");
        click(R.id.btPlay);
        TestHost.play(Duration.ofSeconds(1));
        click(R.id.btPlay);
        // Built again after the pause, so the arc is drawn from the paused state.
        player = Robolectric.buildActivity(PlayerActivity.class).setup().get(); // the screen opened again
        shadowOf(Looper.getMainLooper()).idle();
        // 7_300_000 − 7_200_000 = 100_000 is the length of the last hour.
        assertEquals(100_000, field(R.id.seekArc, "max"), 1000); // the last 1:40 of 2:01:40
        // 7_251_000 − 7_200_000 = 51_000, after the 1 s of play.
        assertEquals(51_000, field(R.id.seekArc, "progress"), 1000);

        CurrentBookProvider.saveAndSetNewCurrentBook(app, new File(books, "Emma.mp3").getPath());
        CurrentBookProvider.setCurrentPosition(app, 5000);
        open("Emma.mp3"); // neither played nor read yet, so its length is 0
        click(R.id.forward10Btn);
        // The default 10 s forward from 5000 gives exactly 15_000, even though the length is still
        // 0.
        assertEquals(15_000, position());
    }
}
