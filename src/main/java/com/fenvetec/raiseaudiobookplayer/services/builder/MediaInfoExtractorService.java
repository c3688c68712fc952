/*
 * Runs as queued background work that loads the stored library, points one FFmpeg metadata
 * retriever at each book's file or first track, and fills the author, cover, chapters and
 * durations that are still missing before saving through DAOService. Each extract helper first
 * sets the retriever's data source, so every read applies to the file set just before it. The
 * static shouldContinue flag is reset at the start of each run and checked by the cover, chapter
 * and duration passes, which close the notification, stop the service and return when it reads
 * false. showUI must run before any pass, because progress updates and onClose use the
 * notification it creates.
 */
package com.fenvetec.raiseaudiobookplayer.services.builder;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.JobIntentService;

import com.fenvetec.raiseaudiobookplayer.domain.Book;
import com.fenvetec.raiseaudiobookplayer.domain.Chapter;
import com.fenvetec.raiseaudiobookplayer.domain.Library;
import com.fenvetec.raiseaudiobookplayer.domain.Point;
import com.fenvetec.raiseaudiobookplayer.domain.SkipToStatus;
import com.fenvetec.raiseaudiobookplayer.domain.Track;
import com.fenvetec.raiseaudiobookplayer.services.persistence.DAOService;
import com.fenvetec.raiseaudiobookplayer.util.ToastUtil;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import wseemann.media.FFmpegMediaMetadataRetriever;

 /**
  * Fills in missing author, cover, chapters and duration for every library book in that fixed
  * order, reusing one retriever for all files, then saves the library. Progress steps 1 to 4
  * follow the same order.
  */
 public class MediaInfoExtractorService extends JobIntentService {

    private static final String TAG = MediaInfoExtractorService.class.getName();
    /**
     * Matches the whole path case-insensitively, so only a path ending in one of these extensions
     * counts as video and may fall back to a grabbed frame for its cover.
     */
    public static final Pattern videoPattern = Pattern.compile(".*\\.(mp4|flv|wmv|mkv|avi|3gp|3gpp|webm)$", Pattern.CASE_INSENSITIVE);

    /**
     * Created in showUI; it stays null until onHandleWork starts.
     */
    MediaInfoExtractorNotification notification;
    /**
     * One instance is shared by every extract helper, and each setDataSource replaces the file the
     * previous helper read.
     */
    FFmpegMediaMetadataRetriever retriever;
    static final int JOB_ID = 2;
    /**
     * Static so code outside a running job can clear it to cancel the work.
     */
    public static AtomicBoolean shouldContinue = new AtomicBoolean(true);

    /**
     * The Intent carries no data, since onHandleWork never reads it; the application context is
     * what gets queued.
     */
    public static void start(Context context) {
        Intent intent = new Intent();
        enqueueWork(context.getApplicationContext(), intent);
    }

    /**
     * Convenience method for enqueuing work in to this service.
     */
    private static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, MediaInfoExtractorService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        final long start = SystemClock.elapsedRealtime();
        // Resetting here keeps a cancel left over from an earlier run from stopping this one.
        shouldContinue.set(true);
        showUI();
        // A fresh retriever for each run, released once all passes are done.
        retriever = new FFmpegMediaMetadataRetriever();
        Library library = DAOService.getLibrary(this);
        CopyOnWriteArrayList<Book> books = library.getBooks();

        manageBookAuthor(books);
        notification.updateProgress(1);
        manageBookCoverImage(books);
        notification.updateProgress(2);
        manageBookChapter(books);
        notification.updateProgress(3);
        manageBookDuration(books);
        // No library is passed here; the passes above edit the Book objects held in the list
        // returned by getLibrary.
        DAOService.saveCurrentLibrary(this);

        notification.updateProgress(4);
        if(retriever != null) retriever.release();
        onClose();

        ToastUtil.sendDebugTimerEnded(this, start, "MediaExtraction: ");
    }

    /**
     * Skips books that already have chapters. A book with at most one track gets book-level
     * chapters with plain start times; each track of a longer book gets its own chapters, which
     * carry the track index.
     */
    private void manageBookChapter(Iterable<Book> books) {
        for(Book book: books) {
            if(!book.getChapters().isEmpty()) continue;
            if(!shouldContinue.get()) { onClose(); return; }
            if (book.hasOneTrack()) {
                if (book.getTracks().isEmpty()) {
                    // A book with no tracks is a single file whose path is stored as the book dir
                    // uri, as SourcePathProcessor builds it.
                    book.setChapters(extractChapters(book.getBookDirUri(), null));
                } else {
                    book.setChapters(extractChapters(book.getTracks().get(0).getTrackUri(), null));
                }
            } else {
                for(int index=0; index<book.getTracks().size(); index++) {
                    Track track = book.getTracks().get(index);
                    if(!shouldContinue.get()) {
                        onClose();
                        return;
                    }
                    // Passing the index makes each chapter's Point refer to this track's position
                    // in the list.
                    track.setChapters(extractChapters(track.getTrackUri(), index));
                }
            }
            // Only a single-file or single-track book that found chapters is moved from TRACK to
            // CHAPTER skipping; any other skip status is kept.
            if ((!book.getChapters().isEmpty())
                    && (book.getTracks().isEmpty() || book.getTracks().size() == 1)
                    && (book.getSkipToStatus() == SkipToStatus.TRACK)
            )
            {
                book.setSkipToStatus(SkipToStatus.CHAPTER);
            }
        }
    }

    /**
     * Books that already have an image uri are left alone, and the cover is read only from the
     * book file or the first track.
     */
    private void manageBookCoverImage(Iterable<Book> books) {
        for(Book book: books) {
            if(book.getImageUri() != null) continue;
            if(!shouldContinue.get()) {
                onClose();
                return;
            }
            if (book.getTracks().isEmpty()) {
                book.setImageUri(extractEmbeddedBitmap(this, book.getBookDirUri()));
            } else {
                book.setImageUri(extractEmbeddedBitmap(this, book.getTracks().get(0).getTrackUri()));
            }
        }
    }

    /**
     * Only single-file books are renamed, and a null or empty title tag keeps the current name.
     */
    private void manageBookTitle(Iterable<Book> books) {
        for(Book book: books) {
            if (book.getTracks().isEmpty()) {
                String title = extractTitle(book.getBookDirUri());
                if (title != null && !"".equals(title)) book.setBookName(title);
            }
        }
    }

    /**
     * Reads the "artist" tag. An unreadable file gives null, and TextUtils.isEmpty treats null as
     * empty, so the book is tried again on the next run.
     */
    private void manageBookAuthor(Iterable<Book> books) {
        for(Book book: books) {
            if(!TextUtils.isEmpty(book.getAuthor())) continue;
            if (book.getTracks().isEmpty()) {
                book.setAuthor(extractAuthor(book.getBookDirUri()));
            } else {
                book.setAuthor(extractAuthor(book.getTracks().get(0).getTrackUri()));
            }
        }
    }

    /**
     * A duration of 0 means unknown. For a multi-track book, only tracks at 0 are read and the
     * total is summed; for example, stored 120000 plus a newly read 90000 gives 210000.
     */
    private void manageBookDuration(Iterable<Book> books) {
        for(Book book: books) {
            if (book.getTracks().isEmpty()) {
                if(book.getDuration() == 0) {
                    if(!shouldContinue.get()) {
                        onClose();
                        return;
                    }
                    book.setDuration(extractDuration(book.getBookDirUri()));
                }
            } else {
                if(book.getDuration() == 0) {
                    int duration = 0;
                    int trackDuration;
                    for(Track track: book.getTracks()) {
                        if(track.getDuration() == 0) {
                            if(!shouldContinue.get()) {
                                onClose();
                                return;
                            }
                            trackDuration= extractDuration(track.getTrackUri());
                            duration += trackDuration;
                            track.setDuration(trackDuration);
                        } else {
                            duration+= track.getDuration();
                        }
                    }
                    // A cancel inside the track loop returns before this line, so the book stays
                    // at 0 while the track durations already read are kept and reused on the next
                    // run.
                    book.setDuration(duration);
                }
            }
        }
    }

    /**
     * Only IllegalArgumentException is caught and turned into true, so callers can return their
     * empty result; other exceptions pass through.
     */
    private boolean retrieverSetPathHasError(String pathName) {
        try {
            retriever.setDataSource(pathName);
        }
        catch(IllegalArgumentException ex) {
            Log.d(TAG, pathName + " failed to setDataSource.");
            Log.d(TAG, ex.getMessage());
            return true;
        }
        return false;
    }

    private int extractDuration(String pathName) {
        if(retrieverSetPathHasError(pathName)) return 0;

        String duration = retriever.extractMetadata("duration");
        // A file without a duration entry yields 0, like a file that cannot be read.
        int durationMs = duration == null ? 0 : Integer.parseInt(duration);
        Log.d(TAG, pathName + " : " + durationMs);

        return durationMs;
    }

    /**
     * Returns null when the source cannot be set, otherwise the retriever's whole metadata set.
     */
    private FFmpegMediaMetadataRetriever.Metadata extractMetadata(String pathName) {
        if(retrieverSetPathHasError(pathName)) return null;

        return retriever.getMetadata();
    }

    private String extractTitle(String pathName) {
        if(retrieverSetPathHasError(pathName)) return null;

        return retriever.extractMetadata("title");
    }

    private String extractAuthor(String pathName) {
        if(retrieverSetPathHasError(pathName)) return null;

        return retriever.extractMetadata("artist");
    }

    /**
     * A null trackIndex stores plain start times and an index stores a Point. The result is never
     * null: it is empty when the file cannot be opened or has no chapters.
     */
    private ArrayList<Chapter> extractChapters(String uri, Integer trackIndex) {
        ArrayList<Chapter> embeddedChapters = new ArrayList<>();
        if(retrieverSetPathHasError(uri)) return embeddedChapters;

        // CHAPTERS
        String numOfChapters = retriever.extractMetadata("chapter_count");
        if(numOfChapters == null || numOfChapters.equals("0")) return embeddedChapters;

        Log.i(TAG, "Embedded chapters track: " + uri);

        // An unparsable count leaves 0, so the loop does not run and no chapters come back.
        int chapNumber = 0;
        try {
            chapNumber = Integer.parseInt(numOfChapters);
        } catch(NumberFormatException ex) {
            Log.e(TAG, ex.getMessage());
        }
        for(int i=0; i<chapNumber; i++) {
            String title = retriever.extractMetadataFromChapter("title", i);
            String startTime = retriever.extractMetadataFromChapter("chapter_start_time", i);
            // A chapter missing its title or start time is dropped; with a count of "3" and
            // chapter 1 missing its title, 2 chapters are returned.
            if(title == null || startTime == null) continue;

            Chapter chapter = new Chapter();
            chapter.setTitle(title);
            int startT = 0;
            // An unparsable start time falls back to 0 instead of dropping the chapter.
            try {
                startT = Integer.parseInt(startTime);
            } catch(NumberFormatException ex) {
                Log.e(TAG, ex.getMessage());
            }
            if(trackIndex == null) {
                chapter.setStartTime(startT);
            } else {
                chapter.setPoint(new Point(startT, trackIndex));
            }

            embeddedChapters.add(chapter);
            Log.i(TAG, chapter.toString());
        }
        return embeddedChapters;
    }

    /**
     * Prefers the embedded picture. If it is absent or does not decode, and the path looks like
     * video, a frame is grabbed instead. Returns the uri of the stored bitmap, or null when
     * neither source yields an image.
     */
    private String extractEmbeddedBitmap(Context context, String pathName) {
        String imageUri = null;
        if(retrieverSetPathHasError(pathName)) return imageUri;

        byte[] picArray = retriever.getEmbeddedPicture();
        // Base name without folder or extension plus the hash of the whole path, e.g.
        // "/a/01.mp3" gives "01_" and a hex hash; it names the stored image, one for each file.
        String fileName = pathName.substring(pathName.lastIndexOf('/') + 1, pathName.lastIndexOf('.'))
                + "_" + Integer.toHexString(pathName.hashCode());
        Bitmap cover=null;
        if(picArray != null && picArray.length != 0) {
            Log.d(TAG, pathName + " has embedded pic.");

            cover = BitmapFactory.decodeByteArray(picArray, 0, picArray.length);
            if(cover != null) {
                return DAOService.writeBitmapToAppSpace(context, fileName, cover);
            }
        }
        // get frame from video
        if(videoPattern.matcher(pathName).matches()) {
            Log.d(TAG, pathName + " match video pattern.");

            cover = retriever.getFrameAtTime(10_000L);
            if(cover != null) {
                Log.d(TAG, pathName + " got frame pic at 10 sec.");

                imageUri = DAOService.writeBitmapToAppSpace(context, fileName, cover);
            } else {
                Log.d(TAG, pathName + "Failed to get frame.");
            }
        }
        return imageUri;
    }

    /**
     * Reached both at the normal end of a run and from each pass that sees a cancel.
     */
    private void onClose() {
        closeUI();
        stopSelf();
    }

    private void showUI() {
        notification =
                new MediaInfoExtractorNotification(getApplicationContext());
        notification.start();
    }

    private void closeUI() {
        notification.stop();
    }
}
