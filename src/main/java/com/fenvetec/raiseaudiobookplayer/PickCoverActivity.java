/*
 * Finds and saves a cover image for one book. A WebView opens an image search for the book name.
 * Touching an http image on any page other than the results page records its URL and reveals a
 * download button. The button starts PicDownloader, which fetches and decodes the image and
 * rejects empty or blank results. It writes a jpg next to a single-track file or as cover.jpg in
 * the book folder, and stores the image in app space if that write throws. On success the book's
 * image URI is saved and ListActivity reopens. imageUrl is set by the touch listener, cleared when
 * going back and read by the download button.
 */
package com.fenvetec.raiseaudiobookplayer;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.core.app.ActivityCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.fenvetec.raiseaudiobookplayer.domain.Book;
import com.fenvetec.raiseaudiobookplayer.library_list_activity.LibraryActions;
import com.fenvetec.raiseaudiobookplayer.library_list_activity.ListActivity;
import com.fenvetec.raiseaudiobookplayer.services.CurrentBookProvider;
import com.fenvetec.raiseaudiobookplayer.services.persistence.DAOService;
import com.fenvetec.raiseaudiobookplayer.util.FileUtil;
import com.fenvetec.raiseaudiobookplayer.util.ThemeUtil;
import com.fenvetec.raiseaudiobookplayer.util.ToastUtil;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

public class PickCoverActivity extends Activity {

    // AppConfig
    private static final String TAG = PickCoverActivity.class.getName();
    /**
     * Matched in onRequestPermissionsResult to recognise the write permission answer.
     */
    private static final int WRITE_REQUEST_CODE = 7;
    /**
     * Search prefix; the encoded book name is appended in onCreate.
     */
    public static final String QUERY = "https://www.google.com/search?safe=on&site=imghp&tbm=isch&q=";

    // UI
    WebView webView;
    ProgressBar pbar;
    ImageView backArrowBtn;
    FloatingActionButton downloadImageBtn;
    ProgressDialog dialog;

    // OtherPackages
    Context context;

    // Volatile
    String bookName;
    String bookUri;
    /**
     * Empty until an image is touched; going back resets it to empty.
     */
    String imageUrl = "";
    /**
     * Kept so the touch listener can tell whether the WebView is still on the first results page.
     */
    String openingUrl = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtil.apply(this);//theme
        setContentView(R.layout.activity_pick_cover);
        this.context = this;

        // Get vars from parent activity
        this.bookName = getIntent().getStringExtra("bookName");
        // bookUri is the key used to find the book in the library, and also the file or folder the
        // cover is written beside.
        this.bookUri = getIntent().getStringExtra("bookUri");

        // bookName must be present in the intent. It is encoded as a query value with spaces as
        // "+", so "Pride & Prejudice" becomes "Pride+%26+Prejudice".
        this.openingUrl = QUERY + Uri.encode(bookName, " ").replace(' ', '+');
        // UI
        this.backArrowBtn = findViewById(R.id.backArrowBtn);
        this.pbar = findViewById(R.id.browserProgressBar);
        webView = findViewById(R.id.webview);
        this.downloadImageBtn = findViewById(R.id.saveImageBtn);

        webView.getSettings().setJavaScriptEnabled(true);

        // reserved in case of jumping to web_links
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The host must match exactly, so any other host, including another subdomain, is
                // handed to an external app.
                if ("www.google.com".equals(Uri.parse(url).getHost())) {
                    // Google pages stay in this WebView
                    return false;
                }
                // Other links are opened by another Activity that handles URLs
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No installed app opens this link, so it is not opened.
                }
                // Returning true stops the WebView from loading the link itself, whether or not an
                // app was found.
                return true;
            }
        });

        // Progress bar
        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                // Brings the bar back when a new page starts loading after an earlier one
                // finished.
                if (progress < 100 && pbar.getVisibility() == View.GONE) {
                    pbar.setVisibility(View.VISIBLE);
                }
                pbar.setProgress(progress);
                if (progress == 100) {
                    pbar.setVisibility(View.GONE);
                }
            }
        });

        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The hit test describes the element under the touch; for images, getExtra holds
                // the image source.
                WebView.HitTestResult hr = ((WebView) v).getHitTestResult();
                String extra = hr.getExtra();

                // An http image touched outside the search results page can be downloaded
                if (extra != null && hr.getType() == WebView.HitTestResult.IMAGE_TYPE
                        && extra.startsWith("http") && !webView.getUrl().equals(openingUrl)) {
                    imageUrl = extra;
                    Log.d(TAG, "I got the pic!: " + imageUrl);
                    showDownloadBtn();
                }
                else {
                        // Any other touch hides the button, but the last recorded imageUrl is
                        // kept.
                        hideDownloadBtn();
                    }

                // Returning false lets the WebView still scroll and follow links for the same
                // touch.
                return false;
            }

        });

        // download image to library folder
        this.downloadImageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Permission is requested again, and the download starts in the same click rather
                // than from the permission callback.
                requestWritePermission();
                dialog = new ProgressDialog(context);
                dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                dialog.setMessage(getString(R.string.image_downloading));
                dialog.setIndeterminate(true);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
                // The URL is read when the button is clicked, so it is the last image touched.
                new PicDownloader().execute(imageUrl);
            }
        });

        this.backArrowBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirrors the hardware back key: page history first, then closing the screen.
                if (webView.canGoBack()) {
                    goBackActions();
                } else {
                    finish();
                }
            }
        });

        webView.loadUrl(openingUrl);
        // Write access is also requested as soon as the screen opens.
        requestWritePermission();
    }

    private void requestWritePermission() {
        String[] perm = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        ActivityCompat.requestPermissions((Activity)context, perm, WRITE_REQUEST_CODE);
    }

    /**
     * BackButton
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            goBackActions();
            return true;
        }
        // Back with no history closes the screen; other keys go straight to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) finish();
        return super.onKeyDown(keyCode, event);
    }

    private void goBackActions() {
        hideDownloadBtn();
        imageUrl = "";  // destroy previous pic's url
        webView.goBack();
    }

    private void showDownloadBtn() {
        downloadImageBtn.show();
        // translationY sets an absolute offset, so showing always moves the button to 200 px and
        // fades it to fully opaque.
        downloadImageBtn.animate()
                .translationY(200)
                .alpha(1.0f)
                .setInterpolator(new AccelerateInterpolator(2))
                .start();
    }

    private void hideDownloadBtn() {
        downloadImageBtn.animate()
                .translationY(-200)
                .alpha(0.0f)
                .setInterpolator(new AccelerateInterpolator(2))
                .start();
        // hide is called right after the fade starts, not when it ends.
        downloadImageBtn.hide();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case WRITE_REQUEST_CODE:
                // Only a non-empty answer that denies access shows the toast; an empty result, as
                // when the request is interrupted, is ignored.
                if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    ToastUtil.sendLong(context, "Permission needed");
                }
        }
    }

    /**
     * Image Pic_Downloader
     */
    class PicDownloader extends AsyncTask<String, Void, File> {
        @Override
        protected File doInBackground(String... url) {
            Bitmap image;
            // Test 2 conditions:
            // isSingleTrackAudioBook, normal audiobook
            Book book = DAOService.getLibrary(context).findBookByBookUri(bookUri);
            // A bookUri not found in the library ends the download before any network work.
            if (book == null) {
                return null;
            }
            // The target file is chosen before downloading so the fallback in the save step can
            // report its path.
            File imageFile;
            if (book.isSingleTrackAsBook()) {
                // single-track book: cover next to the audio file
                imageFile = new File(FileUtil.removeFilePathExtension(bookUri) + ".jpg");
            } else {
                // book folder: cover.jpg inside
                imageFile = new File(bookUri + "/cover.jpg");
            }
            // Testing and downloading
            HttpURLConnection c = null;
            try {
                // test
                c = (HttpURLConnection) new URL(url[0]).openConnection();
                c.setDoInput(true);
                c.connect();
                // decodeStream gives null when the response is not a decodable image.
                image = BitmapFactory.decodeStream(c.getInputStream());

                // A bitmap without a config is rejected, because the blank check below needs one
                // to build its comparison bitmap.
                if (image == null || image.getConfig() == null) {
                    return null;
                }
                // reject a blank image
                Bitmap cmp = Bitmap.createBitmap(image.getWidth(), image.getHeight(), image.getConfig());
                // A newly created bitmap has all pixels zero, so an image with the same size,
                // config and all-zero pixels counts as blank.
                if (image.sameAs(cmp)) {
                    return null;
                }
            } catch (Exception e) {
                // Any failure while connecting, reading or decoding ends with null, so
                // onPostExecute also shows the save-failed toast.
                ToastUtil.sendShort(context, getString(R.string.image_download_failed));
                return null;
            } finally {
                // Runs on every exit from the try, including the early null returns, so the
                // connection is always closed.
                if (c != null) c.disconnect();
            }
            // saving
            try {
                // The writer's return value is passed on as is; a null result is reported as a
                // save failure.
                return DAOService.writeBitmapToFile(imageFile, image);
            } catch (Exception e) {
                // The failed write is recorded with the target path and the error before trying
                // the fallback.
                FirebaseCrashlytics.getInstance().recordException(e);
                FirebaseCrashlytics.getInstance().log("Save pic to file failed. file location: " +
                        imageFile.getPath() + " error msg: " + e.toString());
                // The fallback stores the image in app space under the book name; a null path
                // counts as failure.
                String imagePath = DAOService.writeBitmapToAppSpace(context, bookName, image);
                if (imagePath == null)
                    return null;
                else
                    return new File(imagePath);
            }
        }

        @Override
        protected void onPostExecute(File file) {
            // On failure the user stays on the page and can pick another image.
            if (file == null) {
                ToastUtil.sendShort(context, getString(R.string.image_save_failed));
                dialog.dismiss();
                return;
            }
            // Success
            LibraryActions actions = new LibraryActions(context);
            // The book is looked up again here, on the UI thread, through LibraryActions rather
            // than the object found in the background.
            Book book = actions.OnLibrary.findBookByBookUri(bookUri);
            // The current book is updated through LibraryActions. Other books get the field set on
            // the found library object, and the library is saved.
            if (CurrentBookProvider.isCurrentBook(context, book)) {
                actions.OnBook.setImageUri(book, file.getPath());
            } else {
                book.setImageUri(file.getPath());
                DAOService.saveCurrentLibrary(context);
            }

            // The progress dialog is closed before returning to the list, which is started with
            // the task cleared.
            dialog.dismiss();
            // back to listActivity
            startActivity(new Intent(context, ListActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        }
    }


}
