/*
 * Robolectric tests drive MediaPlaybackService through the routes its clients use: notification
 * actions, media button keys, session transport controls, media browser connections, audio focus
 * and noisy broadcasts, a volume change and home-screen widget taps. Each test calls start to lay
 * out 30 s audio files, build the library, pick the current book, create the service and attach a
 * controller to its session. Robolectric only records started services and pending intents, so
 * press, tap and deliverStarts pass them into onStartCommand and then run the main looper.
 * Assertions read the results back from PlaybackController, CurrentBookProvider and the service's
 * shadow: the foreground notification and whether it stopped itself.
 */
package com.fenvetec.raiseaudiobookplayer.play_service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.media.MediaBrowserServiceCompat;

import com.fenvetec.raiseaudiobookplayer.ExitActivity;
import com.fenvetec.raiseaudiobookplayer.R;
import com.fenvetec.raiseaudiobookplayer.TestHost;
import com.fenvetec.raiseaudiobookplayer.android_widget.PlayerWidgetProvider;
import com.fenvetec.raiseaudiobookplayer.domain.Book;
import com.fenvetec.raiseaudiobookplayer.domain.BookStatus;
import com.fenvetec.raiseaudiobookplayer.domain.Bookmark;
import com.fenvetec.raiseaudiobookplayer.domain.Chapter;
import com.fenvetec.raiseaudiobookplayer.domain.EQSetStatus;
import com.fenvetec.raiseaudiobookplayer.domain.Point;
import com.fenvetec.raiseaudiobookplayer.domain.SkipToStatus;
import com.fenvetec.raiseaudiobookplayer.play_service.playback.PlaybackController;
import com.fenvetec.raiseaudiobookplayer.player_activity.PlayerActivity;
import com.fenvetec.raiseaudiobookplayer.services.CurrentBookProvider;
import com.fenvetec.raiseaudiobookplayer.services.builder.LibraryBuilder;
import com.fenvetec.raiseaudiobookplayer.services.persistence.DAOService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** MediaPlaybackService as its clients reach it: the notification, headset keys, media browsers. */
@RunWith(RobolectricTestRunner.class)
public class MediaPlaybackServiceTest {
    /**
     * Shared by every helper and test; the preferences, widget manager and system services all
     * come from it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Root folder of the test library; start builds the library from it and tests use it to form
     * book paths.
     */
    private final File books = new File(Environment.getExternalStorageDirectory(), "Books");
    /**
     * Set by start, so each test must call start before using a helper that reads the service's
     * shadow or session.
     */
    private MediaPlaybackService service;
    private MediaControllerCompat controller;
    /**
     * Replaced on each browse call; tests read the last connection's extras and session token from
     * it.
     */
    private MediaBrowserCompat browser;

    @Before
    public void setUp() throws Exception {
        // Runs before every test; the format loop in aCloseAfterABookSwitch calls it again for
        // each case so each one begins afresh.
        TestHost.restartProcess();
    }

    /**
     * FILES of 30 s under Books, the library built from it as the first run does, the first file's
     * book current, the service created and a controller on its session.
     */
    private void start(String... files) throws Exception {
        // A path with a folder, such as "Saga/01.mp3", puts a track into that folder's book, while
        // a top-level file is a book by itself, as the browse and bookmark tests show.
        for (String file : files) TestHost.audio("Books/" + file, 30);
        TestHost.library(books.getPath());
        // split("/")[0] gives "Saga" for "Saga/01.mp3" and "Emma.mp3" for a lone file, so the
        // current book is the folder or the file itself; at least one file must be given, as
        // files[0] is read.
        CurrentBookProvider.saveAndSetNewCurrentBook(app, new File(books, files[0].split("/")[0]).getPath());
        service = TestHost.device(app);
        // This controller carries the transport controls and media button events that most tests
        // send.
        controller = new MediaControllerCompat(app, service.getSessionToken());
    }

    private void idle() {
        // Runs the tasks now due on the main looper without moving the clock; delayed work needs
        // idleFor instead.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The device starts the service for what was sent to it (a media button, a start). */
    private void deliverStarts() {
        // Takes the recorded service starts one at a time until none are left, so a start made
        // while handling one is delivered too.
        for (Intent start; (start = shadowOf(app).getNextStartedService()) != null; ) {
            service.onStartCommand(start, 0, 1);
        }
        idle();
    }

    private void press(String button) throws Exception {
        // Matches actions by title in the latest foreground notification; an unknown title sends
        // nothing, and the later asserts catch that.
        Notification shown = shadowOf(service).getLastForegroundNotification();
        for (Notification.Action action : shown.actions) {
            if (action.title.equals(button)) action.actionIntent.send();
        }
        // The action's PendingIntent is a service start, so after idle it waits in the recorded
        // queue until deliverStarts hands it to the service.
        idle();
        deliverStarts();
    }

    private List<String> buttons() {
        List<String> titles = new ArrayList<>();
        // Titles are kept in notification order, so tests can check both the set of buttons and
        // their order.
        for (Notification.Action action : shadowOf(service).getLastForegroundNotification().actions) {
            titles.add(action.title.toString());
        }
        return titles;
    }

    @Test
    public void notificationButtonsHeadsetKeysAndATapReachThePlayer() throws Exception {
        start("Saga/01.mp3", "Saga/02.mp3");
        // A single headset-hook press with no prior play command must start playback.
        controller.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
        TestHost.play(Duration.ofSeconds(5));
        assertEquals(PlaybackStateCompat.STATE_PLAYING, PlaybackController.getState());
        // While playing, the first button is Pause; once paused it turns into Play, as checked
        // below.
        assertEquals(List.of("Pause", "Rewind", "Stop", "SkipToPrevious", "SkipToNext"), buttons());
        press("Rewind");
        // Five seconds had played, so Rewind must bring the position under one second.
        assertTrue(PlaybackController.getCurrentStreamPosition(app) < 1000);
        press("SkipToNext");
        // The track number is zero-based: SkipToNext from the first of the two Saga files lands on
        // 1.
        assertEquals(1, CurrentBookProvider.getCurrentTrackNum(app));
        press("Pause");
        assertEquals(PlaybackStateCompat.STATE_PAUSED, PlaybackController.getState());
        assertEquals("Play", buttons().get(0));
        controller.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
        idle();
        assertEquals(PlaybackStateCompat.STATE_PLAYING, PlaybackController.getState());
        // The notification's tap intent is read from its shadow and must open PlayerActivity.
        Intent tap = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(PlayerActivity.class.getName(), tap.getComponent().getClassName());
        press("Stop");
        // Stop must both end the service and launch ExitActivity.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(ExitActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** Connects a media browser with ROOT_HINTS; returns the children of its root. */
    private List<MediaBrowserCompat.MediaItem> browse(Bundle rootHints) {
        // A new browser on each call, with the given root hints; null asks for the full root.
        browser = new MediaBrowserCompat(app, new ComponentName(app, MediaPlaybackService.class),
                new MediaBrowserCompat.ConnectionCallback(), rootHints);
        browser.connect();
        // The connection completes only on the looper, and getRoot below needs it done.
        idle();
        List<MediaBrowserCompat.MediaItem> children = new ArrayList<>();
        // Children arrive through the callback during the next idle; if none load, an empty list
        // is returned.
        browser.subscribe(browser.getRoot(), new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> items) {
                children.addAll(items);
            }
        });
        idle();
        return children;
    }

    @Test
    public void browserClientsGetTheRootsAndChildrenAndPlayByIdAndBySearch() throws Exception {
        start("Saga/01.mp3", "Emma.mp3", "Persuasion.mp3");
        Bundle recent = new Bundle();
        recent.putBoolean(MediaBrowserServiceCompat.BrowserRoot.EXTRA_RECENT, true);
        List<MediaBrowserCompat.MediaItem> items = browse(recent);
        // Asked for the recent root, the service must echo EXTRA_RECENT in the root extras and
        // list only the current book.
        assertTrue(browser.getExtras().getBoolean(MediaBrowserServiceCompat.BrowserRoot.EXTRA_RECENT));
        assertEquals(1, items.size());
        assertEquals("Saga", items.get(0).getDescription().getTitle().toString());

        items = browse(null);
        // Without hints, all three books are listed: the Saga folder, Emma and Persuasion.
        assertEquals(3, items.size());
        assertEquals("Saga", items.get(0).getDescription().getTitle().toString()); // the current book first
        assertTrue(items.get(1).isPlayable());
        MediaControllerCompat.TransportControls controls =
                new MediaControllerCompat(app, browser.getSessionToken()).getTransportControls();
        controls.playFromMediaId(items.get(1).getMediaId(), new Bundle());
        idle();
        // A browsed item's media id is the book's path, so playing it makes that path the current
        // book's directory.
        assertEquals(items.get(1).getMediaId(), CurrentBookProvider.getDirUri(app));
        assertEquals(PlaybackStateCompat.STATE_PLAYING, PlaybackController.getState());
        // Lower-case search text must still find Persuasion.mp3.
        controls.playFromSearch("persuasion", new Bundle());
        idle();
        assertEquals(new File(books, "Persuasion.mp3").getPath(), CurrentBookProvider.getDirUri(app));
        assertEquals(PlaybackStateCompat.STATE_PLAYING, PlaybackController.getState());
    }

    private int position() {
        // Position in milliseconds in the current stream.
        return PlaybackController.getCurrentStreamPosition(app);
    }

    private void skip(boolean next) {
        if (next) controller.getTransportControls().skipToNext();
        else controller.getTransportControls().skipToPrevious();
        idle();
    }

    @Test
    public void skipsByChapterAndByBookmarkWithinTheirBoundsEvenWhilePaused() throws Exception {
        start("Emma.mp3");
        List<Chapter> chapters = new ArrayList<>();
        for (int start : new int[] {0, 10_000, 20_000}) {
            // Three chapters start at 0, 10 s and 20 s in the 30 s file.
            Chapter chapter = new Chapter(); // as the media info extraction reads them
            chapter.setStartTime(start);
            chapters.add(chapter);
        }
        CurrentBookProvider.getCurrentBook(app).setChapters(chapters);
        CurrentBookProvider.setSkipToStatus(app, SkipToStatus.CHAPTER); // the list panel's choice
        controller.getTransportControls().play();
        TestHost.play(Duration.ofSeconds(12));
        // {1 next or 0 previous, the position it leads to}: none past the last, none before the first
        int[][] steps = {{1, 20_000}, {1, 20_000}, {0, 10_000}, {0, 0}, {0, 0}};
        for (int[] step : steps) {
            skip(step[0] == 1);
            // The position may differ by up to 100 ms.
            assertEquals(step[1], position(), 100);
        }
        controller.getTransportControls().pause();
        idle();
        // Paused at 0 after the last step, next must still move to the 10 s chapter.
        skip(true); // while paused
        assertEquals(10_000, position(), 100);

        // Bookmarks at 5 s and 25 s on track 0; the later bookmark test passes 2 as the same
        // argument for the third track.
        CurrentBookProvider.addBookmark(app, new Bookmark(new Point(5_000, 0), new Date(), ""));
        CurrentBookProvider.addBookmark(app, new Bookmark(new Point(25_000, 0), new Date(), ""));
        CurrentBookProvider.setSkipToStatus(app, SkipToStatus.BOOKMARK);
        // Two more seconds from 10 s give 12 s, so next reaches 25 s and previous falls back to 5
        // s with nothing before it.
        TestHost.play(Duration.ofSeconds(2));
        steps = new int[][] {{1, 25_000}, {1, 25_000}, {0, 5_000}, {0, 5_000}};
        for (int[] step : steps) {
            skip(step[0] == 1);
            assertEquals(step[1], position(), 100);
        }
    }

    @Test
    public void aBookmarkOnATrackRemovedSinceLeavesTheBookOnATrackItHas() throws Exception {
        start("Saga/01.mp3", "Saga/02.mp3", "Saga/03.mp3");
        // This bookmark points into track 2, the file deleted on the next line.
        CurrentBookProvider.addBookmark(app, new Bookmark(new Point(1_000, 2), new Date(), ""));
        assertTrue(new File(books, "Saga/03.mp3").delete());
        LibraryBuilder.updateLibrary(app); // the library's sync
        Bundle bookmark = new Bundle();
        // Index 0 selects the first bookmark, the one on the removed track.
        bookmark.putInt("PlayBookmarkPosition", 0); // its row tapped in the player's list
        controller.getTransportControls().playFromMediaId(CurrentBookProvider.getDirUri(app), bookmark);
        idle();
        assertEquals(0, CurrentBookProvider.getCurrentTrackNum(app));
        assertEquals(PlaybackStateCompat.STATE_PLAYING, PlaybackController.getState());
    }

    @Test
    public void aTrackEndFollowsThePlayModeAndTheBookEndsDoneFromTheStartOrGoesOnToTheNextBook() throws Exception {
        start("Saga/01.mp3", "Saga/02.mp3", "Emma.mp3");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Mode 1 stops at each track end; 31 s of play runs past a 30 s track.
        prefs.edit().putInt("pref_global_play_mode", 1).commit(); // stop at the end of a track
        CurrentBookProvider.setCurrentBookEQSetStatus(app, EQSetStatus.USER_DEFAULT); // the library-wide sound
        controller.getTransportControls().play();
        TestHost.play(Duration.ofSeconds(31));
        assertEquals(PlaybackStateCompat.STATE_STOPPED, PlaybackController.getState());
        assertEquals(1, CurrentBookProvider.getCurrentTrackNum(app));
        controller.getTransportControls().play();
        // The second track's end finishes the book: FINISHED, paused, and set back to track 0 at 0
        // ms.
        TestHost.play(Duration.ofSeconds(31));
        Book saga = CurrentBookProvider.getCurrentBook(app);
        assertEquals(BookStatus.FINISHED, saga.getBookStatus());
        assertEquals(PlaybackStateCompat.STATE_PAUSED, PlaybackController.getState());
        assertEquals(0, saga.getCurrentTrackNum());
        assertEquals(0, CurrentBookProvider.getCurrentPosition(app)); // a Done book starts over

        // With auto next book on, finishing Emma must pick another book; as every other book is
        // finished, Saga, the one played before it, is chosen and plays.
        prefs.edit().putBoolean("pref_auto_next_book", true).commit();
        controller.getTransportControls().playFromMediaId(new File(books, "Emma.mp3").getPath(), new Bundle());
        TestHost.play(Duration.ofSeconds(31)); // no new book left: the one played before it
        assertEquals(BookStatus.FINISHED,
                DAOService.getLibrary(app).findBookByBookUri(new File(books, "Emma.mp3").getPath()).getBookStatus());
        assertEquals(saga.getBookDirUri(), CurrentBookProvider.getDirUri(app));
        assertEquals(PlaybackStateCompat.STATE_PLAYING, PlaybackController.getState());
    }

    @Test
    public void closingRewindsByTheAutoRewindButNotPastTheStart() throws Exception {
        start("Emma.mp3");
        controller.getTransportControls().play();
        TestHost.play(Duration.ofSeconds(5));
        // Stopping after 5 s with a 20 s rewind would give -15 s, so the position must be held at
        // 0.
        controller.getTransportControls().stop(); // 5 s played, 20 s to rewind
        idle();
        assertEquals(0, CurrentBookProvider.getCurrentPosition(app));
    }

    @Test
    public void theSleepTimerSetOnInSettingsStartsWithPlayAndKeepsCountingIntoTheNextTrack() throws Exception {
        start("Saga/01.mp3", "Saga/02.mp3", "Saga/03.mp3");
        // A 60 s timer: 58 s covers track 0's 30 s and 28 s of track 1, still playing; 3 s more
        // makes 61 s and the service stops itself.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_sleep_timer_toggle", true)
                .putInt("pref_sleep_timer_sec", 60).commit();
        controller.getTransportControls().play();
        TestHost.play(Duration.ofSeconds(58));
        assertEquals(1, CurrentBookProvider.getCurrentTrackNum(app));
        assertEquals(PlaybackStateCompat.STATE_PLAYING, PlaybackController.getState());
        TestHost.play(Duration.ofSeconds(3));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /** The device's audio focus changing, as another app takes the sound or gives it back. */
    private void focus(int change) {
        // Calls the listener of the last focus request the service made, so a play command must
        // come first.
        shadowOf(app.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener.onAudioFocusChange(change);
        idle();
    }

    @Test
    public void aTransientFocusLossPausesTheRegainResumesAndAPermanentLossCloses() throws Exception {
        start("Emma.mp3");
        controller.getTransportControls().play();
        TestHost.play(Duration.ofSeconds(5));
        focus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT); // a call comes in
        assertEquals(PlaybackStateCompat.STATE_PAUSED, PlaybackController.getState());
        focus(AudioManager.AUDIOFOCUS_GAIN); // the call ends
        assertEquals(PlaybackStateCompat.STATE_PLAYING, PlaybackController.getState());
        // The transient loss paused at about 5 s, and the regain resumes there without a rewind.
        assertEquals(5000, position(), 100);
        focus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        controller.getTransportControls().pause(); // the user's own pause during the call
        idle();
        focus(AudioManager.AUDIOFOCUS_GAIN);
        // A pause made by the user during the loss must survive the focus regain.
        assertEquals(PlaybackStateCompat.STATE_PAUSED, PlaybackController.getState());
        focus(AudioManager.AUDIOFOCUS_LOSS); // another player starts
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(ExitActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void headphonesUnpluggedOrTheMediaVolumeTurnedToZeroPause() throws Exception {
        AudioManager audio = app.getSystemService(AudioManager.class);
        // The music volume is set above zero before the service starts, so only the later change
        // to zero counts.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        start("Emma.mp3");
        controller.getTransportControls().play();
        idle();
        // The noisy broadcast stands for headphones being unplugged, and it must pause playback.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle();
        assertEquals(PlaybackStateCompat.STATE_PAUSED, PlaybackController.getState());
        controller.getTransportControls().play();
        idle();
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0); // the volume keys
        // The change notice on this settings URI is what makes the service read the new volume.
        app.getContentResolver().notifyChange(Settings.System.getUriFor("volume_music_speaker"), null); // the system notes it
        idle();
        assertEquals(PlaybackStateCompat.STATE_PAUSED, PlaybackController.getState());
    }

    @Test
    public void afterAFocusLossPauseItRewindsOnceResumesOnlyWithinTheLimitSetAndClosesAfterTwelveMinutes() throws Exception {
        start("Emma.mp3");
        // Rewind 2 s if paused at least 3 s, and no auto resume after 8 s; the values are stored
        // as strings.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_sec_auto_resume_rewind", "3")
                .putString("pref_sec_auto_resume_rewind_amount", "2").putString("pref_sec_disable_auto_resume", "8").commit();
        controller.getTransportControls().play();
        TestHost.play(Duration.ofSeconds(20));
        focus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        focus(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, PlaybackController.getState());
        // Paused at 20 s for 7 s: more than 3 and under 8, so it resumes at 18 s.
        assertEquals(18_000, position(), 100); // 2 s back after 3 s, once
        focus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        // A further 9 s paused is past the 8 s limit, so the regain leaves it paused.
        focus(AudioManager.AUDIOFOCUS_GAIN); // too late
        assertEquals(PlaybackStateCompat.STATE_PAUSED, PlaybackController.getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(710));
        // 9 + 710 = 719 s paused is under twelve minutes; 2 s more make 721 s, and the service
        // stops itself.
        assertFalse(shadowOf(service).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aCloseAfterABookSwitchLeavesTheOldStreamsPositionOutOfTheNewBook() throws Exception {
        // The same check is run for three file types, each in a fresh process.
        for (String playing : new String[] {"Emma.mp3", "Persuasion.wav", "Sanditon.m4b"}) {
            TestHost.restartProcess();
            start(playing, "Other.mp3");
            // Auto rewind is set to 0 so that the 1 s played would show if it were written into
            // the new book.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_auto_rewind_sec_picker", "0").commit();
            controller.getTransportControls().play();
            TestHost.play(Duration.ofSeconds(1));
            CurrentBookProvider.saveAndSetNewCurrentBook(app, new File(books, "Other.mp3").getPath()); // a tap in the library
            controller.getTransportControls().pause(); // the player opened on it, paused
            idle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(12));
            assertTrue(shadowOf(service).isStoppedBySelf());
            // The file name is the failure message, naming which type broke.
            assertEquals(playing, 0, CurrentBookProvider.getCurrentPosition(app));
        }
    }

    /** A tap on BUTTON of home-screen widget ID, passed on to the service as the system does; the widget after. */
    private View tap(int id, int button) {
        // The click fires the view's start intent, which deliverStarts passes to the service.
        shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id).findViewById(button).performClick();
        deliverStarts();
        // Fetched again because the widget manager holds the view from the latest update.
        return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
    }

    private static int icon(View widget) {
        // Reads which resource the play button's drawable was made from, to tell the play icon
        // from the pause icon.
        return shadowOf(((ImageView) widget.findViewById(R.id.playBtn)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void theWidgetsButtonsPlayPauseAndRewindAndItShowsTheBookAndWhetherItPlays() throws Exception {
        start("Emma.mp3", "Persuasion.mp3");
        ShadowAppWidgetManager home = shadowOf(AppWidgetManager.getInstance(app));
        int id = home.createWidget(PlayerWidgetProvider.class, R.layout.player_widget_activity);
        // The widget shows the current book's name without its extension.
        assertEquals("Emma", ((TextView) home.getViewFor(id).findViewById(R.id.title)).getText().toString());
        View widget = tap(id, R.id.playBtn);
        TestHost.play(Duration.ofSeconds(5));
        assertEquals(PlaybackStateCompat.STATE_PLAYING, PlaybackController.getState());
        assertEquals(R.drawable.ic_pause_white_24dp, icon(widget));
        // Rebuilding the view checks that the buttons still work from what the widget was last
        // sent.
        home.reconstructWidgetViewAsIfPhoneWasRotated(id); // the home screen builds it again from what it was sent
        tap(id, R.id.rewindBtn);
        // Rewind from 5 s must reach the start.
        assertEquals(0, position(), 100);
        widget = tap(id, R.id.playBtn);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, PlaybackController.getState());
        assertEquals(R.drawable.ic_play_arrow_white_24dp, icon(widget));
        controller.getTransportControls().playFromMediaId(new File(books, "Persuasion.mp3").getPath(), new Bundle());
        idle();
        // Switching books from the session must refresh the widget title.
        assertEquals("Persuasion", ((TextView) home.getViewFor(id).findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void startedAgainAfterAStopWhileAClientStaysBoundItGoesToTheForeground() throws Exception {
        start("Emma.mp3");
        // The browser stays connected, so the service is still bound when playback stops.
        browse(null); // a client bound, and it stays
        controller.getTransportControls().play();
        idle();
        deliverStarts();
        controller.getTransportControls().stop();
        idle();
        // Stop takes the service out of the foreground but does not end it.
        assertTrue(shadowOf(service).isForegroundStopped());
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        // A RunningServiceInfo left with foreground false, so the ActivityManager reports the
        // service running but not in the foreground.
        running.service = new ComponentName(app, MediaPlaybackService.class); // no longer in the foreground
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(List.of(running));
        MediaPlaybackService.start(app);
        deliverStarts();
        // The new start must bring it back into the foreground.
        assertFalse(shadowOf(service).isForegroundStopped());
    }
}
