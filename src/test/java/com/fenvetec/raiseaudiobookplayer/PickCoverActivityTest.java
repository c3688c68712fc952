/*
 * Tests the cover picker. It loads a web search for the book's name in a WebView, and when an
 * image on a results page is touched it shows a save button. Clicking that button downloads the
 * image and stores it as the book's cover. Setup builds the library Lib and starts an HTTP server
 * on the loopback address that serves a PNG made by TestHost.ffmpeg, so downloads need no outside
 * network. touch() fakes a touch by setting the WebView's current URL and hit-test result before
 * sending a down event. Saved covers are checked after a process restart through DAOService and
 * CurrentBookProvider.
 */
package com.fenvetec.raiseaudiobookplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.fenvetec.raiseaudiobookplayer.library_list_activity.ListActivity;
import com.fenvetec.raiseaudiobookplayer.services.CurrentBookProvider;
import com.fenvetec.raiseaudiobookplayer.services.persistence.DAOService;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PickCoverActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private File dune;
    private HttpServer web;
    private String image;
    private PickCoverActivity screen;

    /** The library Lib (Dune, Emma); a web server on this machine serves a red square at IMAGE. */
    @Before
    public void setUp() throws Exception {
        TestHost.restartProcess();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the download runs at once
        dune = TestHost.audio("Lib/Dune/01.flac").getParentFile();
        TestHost.audio("Lib/Emma.flac");
        TestHost.library(dune.getParent());
        // A single 32x32 red frame is written to Web/red.png. Its bytes are read once and served
        // for every request.
        byte[] png = Files.readAllBytes(TestHost.ffmpeg("Web/red.png", "-f", "lavfi", "-i", "color=c=red:s=32x32",
                "-frames:v", "1").toPath());
        // Port 0 lets the system choose a free port. The image URL below is built from the port
        // actually bound.
        web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/red.png", exchange -> {
            // The length sent in the headers equals the body written next. Closing the exchange
            // ends the response.
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        web.start();
        image = "http://127.0.0.1:" + web.getAddress().getPort() + "/red.png";
        // Restarted after the library is built, so each test reads it back from storage.
        TestHost.restartProcess();
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server without waiting for open exchanges.
        web.stop(0);
    }

    private WebView open(String name, String uri) {
        // The query is built from bookName and the book to update is found by bookUri, as the
        // tests below show.
        screen = Robolectric.buildActivity(PickCoverActivity.class, new Intent(app, PickCoverActivity.class)
                .putExtra("bookName", name).putExtra("bookUri", uri)).setup().get();
        return screen.findViewById(R.id.webview);
    }

    /** The user touches what the page shows at ADDRESS, of hit TYPE, on the page at URL. */
    private View touch(WebView page, String url, int type, String address) {
        // The pushed URL becomes the page's current URL. Together with the hit type, it decides
        // whether the save button is offered.
        shadowOf(page).pushEntryToHistory(url);
        shadowOf(page).setHitTestResult(ShadowWebView.createHitTestResult(type, address));
        // A down event at (10,10). The hit-test result set above, not these coordinates, decides
        // what counts as touched.
        page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
        return screen.findViewById(R.id.saveImageBtn);
    }

    @Test
    public void aTouchedImageIsDownloadedAndSavedAsTheBookCover() throws Exception {
        WebView page = open("Dune", dune.getPath());
        // Opening loads QUERY followed by the book's name.
        assertEquals(PickCoverActivity.QUERY + "Dune", shadowOf(page).getLastLoadedUrl());
        // An image hit on a results URL with an #imgrc fragment makes the save button visible.
        View save = touch(page, PickCoverActivity.QUERY + "Dune#imgrc=1", WebView.HitTestResult.IMAGE_TYPE, image);
        assertEquals(View.VISIBLE, save.getVisibility());
        save.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ListActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        TestHost.restartProcess();
        // A folder book's cover is saved as cover.jpg inside its folder, and the book's image URI
        // is set to that path.
        assertEquals(new File(dune, "cover.jpg").getPath(), DAOService.getLibrary(app).findBookByBookUri(dune.getPath()).getImageUri());
        assertTrue(new File(dune, "cover.jpg").length() > 0);
    }

    @Test
    public void onlyAnImageOffASearchPageIsOfferedAndAFailedDownloadSavesNothing() {
        WebView page = open("Dune", dune.getPath());
        String results = PickCoverActivity.QUERY + "Dune";
        // Neither touch may offer saving: an image on the bare results URL with no #imgrc
        // fragment, and a link anchor on a results URL that has one. isShown() is false when the
        // button or any parent is not visible.
        assertFalse(touch(page, results, WebView.HitTestResult.IMAGE_TYPE, image).isShown());
        assertFalse(touch(page, results + "#imgrc=1", WebView.HitTestResult.SRC_ANCHOR_TYPE, image).isShown());
        // Replacing "red" with "gone" requests /gone.png. The server has no context for that path
        // and answers with a not-found error, so the download fails.
        touch(page, results + "#imgrc=2", WebView.HitTestResult.IMAGE_TYPE, image.replace("red", "gone")).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.image_save_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(dune, "cover.jpg").exists());
    }

    @Test
    public void theCurrentSingleFileBookGetsItsImageBesideItsFile() throws Exception {
        String emma = dune.getParent() + "/Emma.flac";
        // Making Emma the current book means the saved cover must also reach the current book's
        // image URI.
        CurrentBookProvider.saveAndSetNewCurrentBook(app, emma);
        WebView page = open("Emma", emma);
        touch(page, PickCoverActivity.QUERY + "Emma#imgrc=1", WebView.HitTestResult.IMAGE_TYPE, image).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TestHost.restartProcess();
        // A single-file book gets its cover beside the file, with the audio extension replaced:
        // Emma.flac becomes Emma.jpg.
        String cover = dune.getParent() + "/Emma.jpg";
        assertEquals(cover, CurrentBookProvider.getImageUri(app));
        assertEquals(cover, DAOService.getLibrary(app).findBookByBookUri(emma).getImageUri());
    }

    @Test
    public void onlyBackClosesTheScreen() {
        open("Dune", dune.getPath());
        // A volume key leaves the screen open.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertFalse(screen.isFinishing());
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theWholeNameIsSearchedFor() {
        WebView page = open("Pride & Prejudice #2", dune.getPath());
        // The name is form-encoded. Spaces become +, & becomes %26 and # becomes %23, so neither
        // character splits or cuts the query.
        assertEquals(PickCoverActivity.QUERY + "Pride+%26+Prejudice+%232", shadowOf(page).getLastLoadedUrl());
    }
}
