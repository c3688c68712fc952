/*
 * Builds real media files with ffmpeg and checks what MediaInfoExtractorService saves: author
 * tags, embedded covers, durations and chapters. Extraction work is run, then the notification
 * channel and the absence of any active notification are checked. The process is then restarted,
 * so every value is read back from storage. A second test checks that two folder books with the
 * same first-track file name get different cover files.
 */
package com.fenvetec.raiseaudiobookplayer.services.builder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;

import com.fenvetec.raiseaudiobookplayer.R;
import com.fenvetec.raiseaudiobookplayer.TestHost;
import com.fenvetec.raiseaudiobookplayer.domain.Book;
import com.fenvetec.raiseaudiobookplayer.domain.SkipToStatus;
import com.fenvetec.raiseaudiobookplayer.services.persistence.DAOService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MediaInfoExtractorServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestHost.restartProcess();
    }

    @Test
    public void extractionFillsInAndSavesWhatTheFilesHold() throws Exception {
        // An FFMETADATA file with an artist and two chapters in milliseconds, 0 to 1000
        // ("Arrival") and 1000 to 2000 ("Ball").
        File chapters = new File(app.getCacheDir(), "chapters.txt");
        Files.write(chapters.toPath(), (";FFMETADATA1\nartist=Jane Austen\n"
                + "[CHAPTER]\nTIMEBASE=1/1000\nSTART=0\nEND=1000\ntitle=Arrival\n"
                + "[CHAPTER]\nTIMEBASE=1/1000\nSTART=1000\nEND=2000\ntitle=Ball\n").getBytes());
        // Emma.m4b: a 2-second sine encoded as AAC, with metadata and chapters taken from the
        // second input, the chapter file.
        File emma = TestHost.ffmpeg("Lib/Emma.m4b", "-f", "lavfi", "-i", "sine=duration=2", "-i", chapters.getPath(),
                "-map", "0", "-map_metadata", "1", "-map_chapters", "1", "-c:a", "aac");
        // Saga/01.mp3: a 1-second sine with a 32x32 red frame mapped in as an MJPEG picture stream
        // and an artist tag; 02.mp3 below is a 2-second sine with no tags.
        File saga = TestHost.ffmpeg("Lib/Saga/01.mp3", "-f", "lavfi", "-i", "sine=duration=1", "-f", "lavfi", "-i",
                "color=c=red:s=32x32:d=1", "-map", "0", "-map", "1", "-c:v", "mjpeg", "-metadata", "artist=Frank Herbert")
                .getParentFile();
        TestHost.ffmpeg("Lib/Saga/02.mp3", "-f", "lavfi", "-i", "sine=duration=2");
        TestHost.library(saga.getParent());

        // After start, onHandleWork is called directly on a service built by Robolectric, so the
        // extraction runs on the test thread before the checks.
        MediaInfoExtractorService.start(app);
        Robolectric.buildService(MediaInfoExtractorService.class).create().get().onHandleWork(new Intent());
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The channel id and the title string resource used for extraction notifications.
        assertEquals(app.getString(R.string.noti_extract_chan_title),
                notifications.getNotificationChannel("MediaInfoExtractorNotification_ID").getName());
        assertEquals(0, notifications.getActiveNotifications().length);

        // Restarting means the values below come from what extraction saved, not from objects in
        // memory.
        TestHost.restartProcess();
        Book book = DAOService.getLibrary(app).findBookByBookUri(saga.getPath());
        assertEquals("Frank Herbert", book.getAuthor());
        assertTrue(new File(book.getImageUri()).exists());
        // 3000 ms is the 1 s and 2 s tracks added together, with 100 ms tolerance; track index 1
        // is 02.mp3.
        assertEquals(3000, book.getDuration(), 100);
        assertEquals(2000, book.getTracks().get(1).getDuration(), 100);
        book = DAOService.getLibrary(app).findBookByBookUri(emma.getPath());
        assertEquals("Jane Austen", book.getAuthor());
        assertEquals(2000, book.getDuration(), 100);
        // Chapter index 1 is "Ball"; START=1000 with TIMEBASE 1/1000 gives a start of 1000.
        assertEquals("Ball", book.getChapters().get(1).getTitle());
        assertEquals(1000, book.getChapters().get(1).getStartTime());
        // A book with chapters gets SkipToStatus.CHAPTER.
        assertEquals(SkipToStatus.CHAPTER, book.getSkipToStatus());
    }

    @Test
    public void firstTracksOfTheSameNameKeepTheirOwnEmbeddedPictures() throws Exception {
        // Red and Green each hold a file named 01.mp3, carrying a red and a green cover.
        File red = TestHost.ffmpeg("Lib/Red/01.mp3", "-f", "lavfi", "-i", "sine=duration=1", "-f", "lavfi", "-i",
                "color=c=red:s=32x32:d=1", "-map", "0", "-map", "1", "-c:v", "mjpeg").getParentFile();
        File green = TestHost.ffmpeg("Lib/Green/01.mp3", "-f", "lavfi", "-i", "sine=duration=1", "-f", "lavfi", "-i",
                "color=c=green:s=32x32:d=1", "-map", "0", "-map", "1", "-c:v", "mjpeg").getParentFile();
        TestHost.library(red.getParent());
        MediaInfoExtractorService.start(app);
        assertTrue(TestHost.runExtraction());
        TestHost.restartProcess();
        String redCover = DAOService.getLibrary(app).findBookByBookUri(red.getPath()).getImageUri();
        String greenCover = DAOService.getLibrary(app).findBookByBookUri(green.getPath()).getImageUri();
        assertTrue(new File(redCover).exists() && new File(greenCover).exists());
        // Different cover paths, so the second book's picture did not replace the first one's.
        assertNotEquals(redCover, greenCover);
    }
}
