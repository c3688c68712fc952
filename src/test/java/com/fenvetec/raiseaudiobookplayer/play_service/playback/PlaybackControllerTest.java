/*
 * Plays five books, one after another, through the session's transport controls and checks two
 * things at each switch: that PlaybackController's static playback holds the backend expected for
 * the file's extension, and that the backend used before has released its player. The list
 * alternates kinds so that every switch also changes the backend, and the upper-case .M4B shows
 * that the extension is matched without regard to case.
 */
package com.fenvetec.raiseaudiobookplayer.play_service.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.media.session.MediaControllerCompat;

import com.fenvetec.raiseaudiobookplayer.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlaybackControllerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestHost.restartProcess();
    }

    @Test
    public void eachKindPlaysOnItsBackendAndTheOneBeforeIsReleased() throws Exception {
        // Paired by index with backends: books[i] is expected to play on backends[i].
        String[] books = {"Emma.mp3", "Sanditon.m4b", "Persuasion.wav", "Lady Susan.mp3", "Mansfield Park.M4B"};
        Class<?>[] backends = {VitamioPlayback.class, ExoPlayback.class, AndroidPlayback.class, VitamioPlayback.class, ExoPlayback.class};
        File root = new File(Environment.getExternalStorageDirectory(), "Books");
        // Every book is written before the library is built from the root folder.
        for (String book : books) TestHost.audio("Books/" + book, 10);
        TestHost.library(root.getPath());
        MediaControllerCompat.TransportControls controls =
                new MediaControllerCompat(app, TestHost.device(app).getSessionToken()).getTransportControls();
        // The backend used for the previous book; null on the first pass, so the release check
        // starts with the second book.
        Object before = null;
        for (int i = 0; i < books.length; i++) {
            controls.playFromMediaId(new File(root, books[i]).getPath(), new Bundle());
            // One second of play lets the switch and the backend's start run before reading the
            // static field.
            TestHost.play(Duration.ofSeconds(1));
            Object playing = ReflectionHelpers.getStaticField(PlaybackController.class, "playback");
            // The book name is the failure message, so a failing pass names its file.
            assertEquals(books[i], backends[i], playing.getClass());
            // Release is judged by the previous backend's mMediaPlayer being null, which needs
            // every backend class to have a field of that name.
            if (before != null) assertNull(books[i], ReflectionHelpers.getField(before, "mMediaPlayer"));
            before = playing;
        }
    }
}
