/*
 * Drives .m4b books through the media session's transport controls and checks what the ExoPlayer
 * backend does with them: it moves through a book's tracks to its end, applies a book's saved
 * speed and volume, and takes the length of each newly played book. Every test begins from
 * TestHost.restartProcess and then calls start(), which writes the audio files, builds the library
 * and only then creates the controls, so controls stays null until start has run. The player's own
 * values are read by reflection through PlaybackController's static playback field and that
 * object's mMediaPlayer, so the assertions depend on those private names.
 */
package com.fenvetec.raiseaudiobookplayer.play_service.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.fenvetec.raiseaudiobookplayer.TestHost;
import com.fenvetec.raiseaudiobookplayer.domain.BookStatus;
import com.fenvetec.raiseaudiobookplayer.domain.EQSetStatus;
import com.fenvetec.raiseaudiobookplayer.services.CurrentBookProvider;
import com.google.android.exoplayer2.SimpleExoPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

/** .m4b books on ExoPlayback, played through MediaPlaybackService's session. */
@RunWith(RobolectricTestRunner.class)
public class ExoPlaybackTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same Books folder that start() writes into through the relative path "Books/", so paths
     * built from it name the written files.
     */
    private final File books = new File(Environment.getExternalStorageDirectory(), "Books");
    /**
     * Set by start(); tests that use it must call start() first.
     */
    private MediaControllerCompat.TransportControls controls;

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each test starts from TestHost.restartProcess and not from
        // the player or stored book left by the previous test.
        TestHost.restartProcess();
    }

    /**
     * Order matters: the files must exist before the library is built from the Books path, and the
     * controller is made last so it talks to the service's current session. Each file gets length
     * 3, read as seconds, since a 6 passed the same way gives the 6000 ms asserted below.
     */
    private void start(String... files) throws Exception {
        for (String file : files) TestHost.audio("Books/" + file, 3);
        TestHost.library(books.getPath());
        controls = new MediaControllerCompat(app, TestHost.device(app).getSessionToken()).getTransportControls();
    }

    @Test
    public void eachTrackEndMovesOnOneTrack() throws Exception {
        start("Saga/01.m4b", "Saga/02.m4b", "Saga/03.m4b");
        // The media id is the folder path, so the three tracks inside it are played as one book.
        controls.playFromMediaId(new File(books, "Saga").getPath(), new Bundle());
        // Runs the posted session command before the first play step.
        shadowOf(Looper.getMainLooper()).idle();
        boolean lastTrackPlayed = false;
        // At most 200 steps of 100 ms is 20 s of play, well over the 9 s of three 3-second tracks,
        // so a book that never finishes fails the assertion instead of looping forever.
        for (int step = 0; step < 200 && CurrentBookProvider.getBookStatus(app) != BookStatus.FINISHED; step++) {
            TestHost.play(Duration.ofMillis(100));
            // Kept with |= because once the book is finished the state may no longer be playing;
            // track number 2 is the third track, counted from 0.
            lastTrackPlayed |= CurrentBookProvider.getCurrentTrackNum(app) == 2
                    && PlaybackController.getState() == PlaybackStateCompat.STATE_PLAYING;
        }
        assertTrue(lastTrackPlayed);
        assertEquals(BookStatus.FINISHED, CurrentBookProvider.getBookStatus(app));
    }

    private static SimpleExoPlayer player() {
        // The cast to SimpleExoPlayer on return holds only while the current backend keeps an
        // ExoPlayer in mMediaPlayer.
        Object exo = ReflectionHelpers.getStaticField(PlaybackController.class, "playback");
        return ReflectionHelpers.getField(exo, "mMediaPlayer");
    }

    private static float speed() {
        return player().getPlaybackParameters().speed;
    }

    @Test
    public void aBooksSavedSpeedIsAppliedWhenItLoads() throws Exception {
        start("Emma.m4b", "Sanditon.m4b");
        // The book and its settings are stored before play so they are in place when playback
        // loads the book.
        CurrentBookProvider.saveAndSetNewCurrentBook(app, new File(books, "Emma.m4b").getPath());
        CurrentBookProvider.setPlaySpeed(app, 1.5f); // the book's own sound, set in EQSettingActivity
        // With status CUSTOM the book's own speed of 1.5 is used; Sanditon is given no such
        // status, so its speed is expected to be 1.
        CurrentBookProvider.setCurrentBookEQSetStatus(app, EQSetStatus.CUSTOM);
        controls.play();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1.5f, speed(), 0.001);
        controls.playFromMediaId(new File(books, "Sanditon.m4b").getPath(), new Bundle()); // default sound
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1f, speed(), 0.001);
    }

    @Test
    public void aResumedBookPlaysAtItsSetVolumeAgain() throws Exception {
        start("Emma.m4b");
        CurrentBookProvider.saveAndSetNewCurrentBook(app, new File(books, "Emma.m4b").getPath());
        // A volume of 60 is expected on the player as 0.6, that is 60 / 100.
        CurrentBookProvider.setVolume(app, 60);
        CurrentBookProvider.setCurrentBookEQSetStatus(app, EQSetStatus.CUSTOM);
        controls.play();
        TestHost.play(Duration.ofMillis(500));
        assertEquals(0.6f, player().getVolume(), 0.001);
        // Pausing and then playing again checks that the resume path sets the stored volume once
        // more.
        controls.pause();
        shadowOf(Looper.getMainLooper()).idle();
        controls.play();
        TestHost.play(Duration.ofMillis(500));
        assertEquals(0.6f, player().getVolume(), 0.001);
    }

    @Test
    public void aBookPlayedNextOnTheSamePlayerGetsItsOwnLength() throws Exception {
        // Written before start() with 6 s, while Emma gets start's 3 s, so the two books can be
        // told apart by their lengths.
        TestHost.audio("Books/Sanditon.m4b", 6);
        start("Emma.m4b");
        controls.playFromMediaId(new File(books, "Emma.m4b").getPath(), new Bundle());
        TestHost.play(Duration.ofSeconds(1));
        controls.playFromMediaId(new File(books, "Sanditon.m4b").getPath(), new Bundle());
        TestHost.play(Duration.ofSeconds(1));
        // 6000 ms within 100 is Sanditon's own length; a length kept from Emma would read about
        // 3000.
        assertEquals(6000, CurrentBookProvider.getTotalDuration(app), 100);
    }
}
