/*
 * Checks which sound setting reaches playback for each book. A global set is saved and books are
 * given different EQ statuses. Each book is then played by media id through the session's
 * transport controls, and the sound string TestHost reports is compared. A second test makes the
 * device equalizer refuse once, restarts the simulated process and checks that the presets can
 * still be read.
 */
package com.fenvetec.raiseaudiobookplayer.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;

import com.fenvetec.raiseaudiobookplayer.TestHost;
import com.fenvetec.raiseaudiobookplayer.domain.EQSet;
import com.fenvetec.raiseaudiobookplayer.domain.EQSetStatus;
import com.fenvetec.raiseaudiobookplayer.domain.Library;
import com.fenvetec.raiseaudiobookplayer.services.persistence.DAOService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;

/** The sound each book plays with, on the audio session that plays it. */
@RunWith(RobolectricTestRunner.class)
public class EQServiceTest {
    /**
     * The application the media controller and EQService calls use; it comes from Robolectric's
     * runtime.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The Books folder on external storage; library roots and media ids below are built from it,
     * matching the "Books/" paths handed to TestHost.audio.
     */
    private final File books = new File(Environment.getExternalStorageDirectory(), "Books");

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so every test starts from a freshly restarted TestHost process.
        TestHost.restartProcess();
    }

    @Test
    public void eachBookLoadsTheSetOfItsStatusOnTheSessionThatPlaysIt() throws Exception {
        // Three books, one per case below: Emma keeps its built status, Persuasion is switched to
        // USER_DEFAULT and Sanditon to CUSTOM.
        for (String book : new String[] {"Emma.mp3", "Persuasion.wav", "Sanditon.mp3"}) TestHost.audio("Books/" + book, 5);
        TestHost.library(books.getPath());
        MediaControllerCompat.TransportControls controls =
                new MediaControllerCompat(app, TestHost.device(app).getSessionToken()).getTransportControls();
        // Preset 1 with volume 60 and balance 25 becomes the global set that Persuasion's expected
        // "volume 0.60/0.30" and bands come from.
        EQSet library = EQService.getPresetByIndex(app, 1);
        library.setVolume(60);
        library.setBalance(25);
        EQService.setGlobalSet(app, library);
        // Statuses and the custom set are changed on the Book objects of the library DAOService
        // returns; no save call follows before playback.
        Library all = DAOService.getLibrary(app);
        all.findBookByBookUri(new File(books, "Persuasion.wav").getPath()).setEqSetStatus(EQSetStatus.USER_DEFAULT);
        // Preset 2 with speed 1.2 becomes Sanditon's own set, which gives the "speed 1.20" and its
        // bands in the third expected string.
        EQSet own = EQService.getPresetByIndex(app, 2);
        own.setPlaySpeed(1.2f);
        all.findBookByBookUri(new File(books, "Sanditon.mp3").getPath()).setCustomEQSet(own);
        all.findBookByBookUri(new File(books, "Sanditon.mp3").getPath()).setEqSetStatus(EQSetStatus.CUSTOM);

        // Each book is on a new player and session: the equalizer moves to it.
        String[] sounds = {"speed 1.00, boost 1.0, volume 0.50/0.50, equalizer [0, 0, 0, 0, 0]",
                "volume 0.60/0.30, equalizer [500, 300, -200, 400, 400]",
                "speed 1.20, boost 1.0, volume 0.80/0.80, equalizer [500, 300, -100, 300, 500]"};
        // Same order as the expected sounds, so index i pairs a book with its expected string.
        String[] names = {"Emma.mp3", "Persuasion.wav", "Sanditon.mp3"};
        for (int i = 0; i < names.length; i++) {
            // The media id is the book's file path; idling the main looper runs what the session
            // posted before one second of playback is simulated.
            controls.playFromMediaId(new File(books, names[i]).getPath(), new Bundle());
            shadowOf(Looper.getMainLooper()).idle();
            TestHost.play(Duration.ofSeconds(1));
            // The book name is the assertion message, so a failure shows which book got the wrong
            // sound.
            assertEquals(names[i], sounds[i], TestHost.sound());
        }
    }

    @Test
    public void anEqualizerRefusedOnTheFirstRunIsAskedForAgainAtTheNextStart() throws Exception {
        TestHost.audio("Books/Emma.mp3", 5);
        TestHost.library(books.getPath());
        MediaControllerCompat.TransportControls controls =
                new MediaControllerCompat(app, TestHost.device(app).getSessionToken()).getTransportControls();
        // Makes TestHost's device equalizer refuse on this first run.
        TestHost.DeviceEqualizer.refused = true;
        controls.playFromMediaId(new File(books, "Emma.mp3").getPath(), new Bundle());
        shadowOf(Looper.getMainLooper()).idle();
        TestHost.play(Duration.ofSeconds(1));
        // Cleared before the restart, so only the first start sees the refusal.
        TestHost.DeviceEqualizer.refused = false; // the system's equalizer turned off, as the app's error asks
        TestHost.restartProcess();
        // After the restart, three presets are returned.
        assertEquals(3, EQService.getPresets(app).size());
    }
}
