/*
 * Keeps the audiobook now being played in static state and is the one place the rest of the app
 * reads and changes it. Most public methods first call setupAndValidateCB, which loads the
 * persisted book from DAOService on first use, drops it if its directory or any track file is
 * missing, and builds the notification cover bitmap. Setters change currentBook and then copy the
 * change onto the Library entry with the same directory URI. Some setters persist at once through
 * DAOService; others, such as the Transient methods, the track moves and the EQ value setters,
 * change memory only. Making a different book current clears largeIconBitmap and raises
 * bookChange.
 */
package com.fenvetec.raiseaudiobookplayer.services;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.fenvetec.raiseaudiobookplayer.domain.Book;
import com.fenvetec.raiseaudiobookplayer.domain.BookStatus;
import com.fenvetec.raiseaudiobookplayer.domain.Bookmark;
import com.fenvetec.raiseaudiobookplayer.domain.Chapter;
import com.fenvetec.raiseaudiobookplayer.domain.EQSet;
import com.fenvetec.raiseaudiobookplayer.domain.EQSetStatus;
import com.fenvetec.raiseaudiobookplayer.domain.Library;
import com.fenvetec.raiseaudiobookplayer.domain.Point;
import com.fenvetec.raiseaudiobookplayer.domain.SkipToStatus;
import com.fenvetec.raiseaudiobookplayer.domain.Track;
import com.fenvetec.raiseaudiobookplayer.play_service.playback.PlaybackController;
import com.fenvetec.raiseaudiobookplayer.services.persistence.DAOService;
import com.fenvetec.raiseaudiobookplayer.util.BitmapResizeUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CurrentBookProvider {

    private static final String TAG = "CurrentBookProvider";
    /**
     * Remembers that DAOService returned no persisted book, so later calls skip that lookup; it is
     * cleared again as soon as setupAndValidateCB sees a book in memory.
     */
    private static boolean isCurrentBookPersistedNull;

    /**
     * The in-memory current book; null means there is none or that it has not been loaded yet.
     * Every method that reads it relies on setupAndValidateCB having run first.
     */
    public static Book currentBook;
    /**
     * Raised whenever a different book becomes current and lowered only by setBookUnChange, so
     * readers of isBookChange see the switch until they acknowledge it.
     */
    private static boolean bookChange;
    /**
     * Cover image scaled for the notification; it belongs to the current book and is cleared on
     * every switch so the next setupAndValidateCB builds it again.
     */
    private static Bitmap largeIconBitmap;

    static public Book getCurrentBook(Context context) {
        setupAndValidateCB(context);
        return currentBook;
    }


    static public String getCurrentPlayablePath(Context context) {
        setupAndValidateCB(context);
        return currentBook.getCurrentUri();
    }


    static public String getDirUri(Context context) {
        setupAndValidateCB(context);

        // Returns null when there is no current book, either because none was persisted or because
        // validation dropped it.
        if (currentBook == null) return null;

        return currentBook.getBookDirUri();
    }


    static public String getBookName(Context context) {
        setupAndValidateCB(context);
        return currentBook.getBookName();
    }


    static public String getBookAuthor(Context context) {
        setupAndValidateCB(context);
        return currentBook.getAuthor();
    }


    static public float getPlaySpeed(Context context) {
        setupAndValidateCB(context);
        // With no book or no custom EQ set, the EQService defaults are returned, so callers always
        // get a usable value. getBoost, getVolume and getBalance below follow the same rule.
        if (currentBook== null || currentBook.getCustomEQSet() == null)
            return EQService.SPEED;

        return currentBook.getCustomEQSet().getPlaySpeed();
    }


    static public float getBoost(Context context) {
        setupAndValidateCB(context);
        if (currentBook == null || currentBook.getCustomEQSet() == null)
            return EQService.BOOST;
        return currentBook.getCustomEQSet().getBoost();
    }


    static public int getVolume(Context context) {
        setupAndValidateCB(context);
        if (currentBook == null || currentBook.getCustomEQSet() == null)
            return EQService.VOLUME;
        return currentBook.getCustomEQSet().getVolume();
    }


    static public int getBalance(Context context) {
        setupAndValidateCB(context);
        if (currentBook == null || currentBook.getCustomEQSet() == null)
            return EQService.BALANCE;
        return currentBook.getCustomEQSet().getBalance();
    }


    static public EQSet getCustomEQSet(Context context) {
        setupAndValidateCB(context);
        return currentBook.getCustomEQSet();
    }


    static public BookStatus getBookStatus(Context context) {
        setupAndValidateCB(context);
        return currentBook.getBookStatus();
    }


    static public SkipToStatus getSkipToStatus(Context context) {
        setupAndValidateCB(context);

        // A missing book falls back to skipping by track.
        if (currentBook == null) return SkipToStatus.TRACK;

        return currentBook.getSkipToStatus();
    }


    static public int getPlayMode(Context context) {
        setupAndValidateCB(context);
        // A missing book falls back to the auto-continuous play mode.
        if (currentBook == null) return Book.PLAY_MODE_AUTO_CONTINUOUS_AT_NEXT;
        return currentBook.getPlayMode();
    }


    static public int getNumOfTracks(Context context) {
        setupAndValidateCB(context);

        if (currentBook == null) return 0;

        return currentBook.getTracks().size();
    }


    static public int getCurrentTrackNum(Context context) {
        setupAndValidateCB(context);

        if (currentBook == null) return 0;

        return currentBook.getCurrentTrackNum();
    }


    static public int getCurrentBookmarkNum(Context context) {
        setupAndValidateCB(context);

        if (currentBook == null) return 0;
        if (currentBook.getBookmarks().isEmpty()) return 0;

        Point currentPoint;
        // A book without a track list keeps its position on the book itself. Otherwise the
        // position comes from the current track, for example Point(30000, 2) when track 2 stands
        // at 30000.
        if (currentBook.getTracks().isEmpty())
            currentPoint = new Point(currentBook.getCurrentPosition(), currentBook.getCurrentTrackNum());
        else
            currentPoint = new Point(currentBook.getTracks().get(currentBook.getCurrentTrackNum()).getCurrentPosition(), currentBook.getCurrentTrackNum());

        return currentBook.getCurrentBookmarkNum(currentPoint);
    }


    static public int getCurrentChapterNum(Context context) {
        setupAndValidateCB(context);

        if (currentBook == null) return 0;

        // A single-file book is looked up by position alone, from the book or from track 0. A
        // multi-track book also passes the track number, because positions restart in each track.
        if (currentBook.hasOneTrack()) {
            if (currentBook.getTracks().size() == 0)
                return currentBook.getCurrentChapterNumByPos(currentBook.getCurrentPosition());
            else
                return currentBook.getCurrentChapterNumByPos(currentBook.getTracks().get(0).getCurrentPosition());

        } else
            return currentBook.getCurrentChapterNumByPos(currentBook.getTracks().get(currentBook.getCurrentTrackNum()).getCurrentPosition(), currentBook.getCurrentTrackNum());
    }


    static public boolean isCurrentBook(Context context, Book b) {
        setupAndValidateCB(context);
        return b.equals(currentBook);
    }


    static public int getTotalDuration(Context context) {
        setupAndValidateCB(context);

        if (currentBook == null) return 0;

        // For a multi-track book this is the duration of the current track only. For example, on
        // track 3 of 10 it returns track 3's length, not the sum of all ten.
        if (currentBook.getTracks().isEmpty())
            return currentBook.getDuration();
        else
            return currentBook.getTracks().get(currentBook.getCurrentTrackNum()).getDuration();
    }


    static public String getCurrentTrackName(Context context) {
        setupAndValidateCB(context);

        if (currentBook.getTracks().isEmpty())
            return currentBook.getBookName();
        else
            return currentBook.getTracks().get(currentBook.getCurrentTrackNum()).getTrackName();
    }


    static public CharSequence getCurrentTrackNameNoSlash(Context context) {
        setupAndValidateCB(context);

        if (currentBook.getTracks().isEmpty())
            return currentBook.getBookName();
        else {
            String name = currentBook.getTracks().get(currentBook.getCurrentTrackNum()).getTrackName();
            // Only one leading slash is removed, so "/Ch1.mp3" becomes "Ch1.mp3" while a name
            // without a slash is returned unchanged.
            if (name.charAt(0) == '/')
                return name.subSequence(1, name.length());

            return name;
        }
    }


    static public boolean isDefaultBitmap(Context context) {
        setupAndValidateCB(context);
        return currentBook.isDefaultBitmap();
    }


    static public Bitmap getLargeIconBitmap(Context context) {
        setupAndValidateCB(context);
        // setupAndValidateCB has just tried to build this if it was missing. It can still be null
        // when the book has no image URI or the image fails to load.
        return largeIconBitmap;
    }


    static public String getImageUri(Context context) {
        setupAndValidateCB(context);
        return currentBook.getImageUri();
    }


    static public int getCurrentPosition(Context context) {
        setupAndValidateCB(context);

        if (currentBook == null) return 0;

        // Follows the same rule as the bookmark point: the book-level position for a single file,
        // otherwise the current track's position.
        if (currentBook.getTracks().isEmpty())
            return currentBook.getCurrentPosition();
        else
            return currentBook.getTracks().get(currentBook.getCurrentTrackNum()).getCurrentPosition();
    }


    static public CopyOnWriteArrayList<Track> getTracks(Context context) {
        setupAndValidateCB(context);

        // A fresh empty list is made on each call when there is no book. Items added to it are not
        // kept anywhere.
        if (currentBook == null) return new CopyOnWriteArrayList<>();

        return currentBook.getTracks();
    }


    static public List<Bookmark> getBookmarks(Context context) {
        setupAndValidateCB(context);
        return currentBook.getBookmarks();
    }


    static public List<Chapter> getChapters(Context context) {
        setupAndValidateCB(context);
        return currentBook.getChapters();
    }


    static public List<Chapter> getTracksChapters(Context context) {
        setupAndValidateCB(context);
        if (currentBook != null)
            return currentBook.getTracksChapters();
        return new ArrayList<>();
    }


    static public boolean isBookChange() {
        // Does not call setupAndValidateCB, so it reports only the flag and never loads a book.
        return bookChange;
    }


    static public boolean hasCurrentBook(Context context) {
        setupAndValidateCB(context);
        return (currentBook != null);
    }


    static public EQSetStatus getCurrentBookEQSetStatus(Context context) {
        setupAndValidateCB(context);
        if (currentBook ==  null) return EQSetStatus.DEFAULT;
        return currentBook.getEqSetStatus();
    }


    static public void setPlaySpeed(Context context, float playSpeed) {
        setupAndValidateCB(context);
        EQSet customEQSet;
        // When the book has no custom EQ set yet, a new one is made through EQService, so the
        // first change creates the set. The boost, volume and balance setters repeat this pattern.
        if (currentBook.getCustomEQSet() == null)
            customEQSet = EQService.createNewEQSet(context);
        else
            customEQSet = currentBook.getCustomEQSet();

        customEQSet.setPlaySpeed(playSpeed);

        // The same EQSet instance is given to the library entry, so both books share it. No
        // DAOService save runs in these four setters.
        currentBook.setCustomEQSet(customEQSet);
        Book fromLibrary = findCurrentBookFromLibrary(context);
        if (fromLibrary != null)
            fromLibrary.setCustomEQSet(customEQSet);
    }


    static public void setBoost(Context context, float boost) {
        setupAndValidateCB(context);
        EQSet customEQSet;
        if (currentBook.getCustomEQSet() == null)
            customEQSet = EQService.createNewEQSet(context);
        else
            customEQSet = currentBook.getCustomEQSet();

        customEQSet.setBoost(boost);

        currentBook.setCustomEQSet(customEQSet);
        Book fromLibrary = findCurrentBookFromLibrary(context);
        if (fromLibrary != null)
            fromLibrary.setCustomEQSet(customEQSet);
    }


    static public void setVolume(Context context, int volume) {
        setupAndValidateCB(context);
        EQSet customEQSet;
        if (currentBook.getCustomEQSet() == null)
            customEQSet = EQService.createNewEQSet(context);
        else
            customEQSet = currentBook.getCustomEQSet();

        customEQSet.setVolume(volume);

        currentBook.setCustomEQSet(customEQSet);
        Book fromLibrary = findCurrentBookFromLibrary(context);
        if (fromLibrary != null)
            fromLibrary.setCustomEQSet(customEQSet);
    }


    static public void setBalance(Context context, int balance) {
        setupAndValidateCB(context);
        EQSet customEQSet;
        if (currentBook.getCustomEQSet() == null)
            customEQSet = EQService.createNewEQSet(context);
        else
            customEQSet = currentBook.getCustomEQSet();
        customEQSet.setBalance(balance);

        currentBook.setCustomEQSet(customEQSet);
        Book fromLibrary = findCurrentBookFromLibrary(context);
        if (fromLibrary != null)
            fromLibrary.setCustomEQSet(customEQSet);
    }


    static public void addBookmark(Context context, Bookmark newBookmark) {
        setupAndValidateCB(context);

        if (currentBook == null) return;

        // Equality checks keep a bookmark from being added twice to either book.
        if (!currentBook.getBookmarks().contains(newBookmark))
            currentBook.getBookmarks().add(newBookmark);

        // The current book is saved before the library lookup, so it is persisted even when the
        // library has no matching entry.
        saveCurrentBook(context);

        Book fromLibrary = findCurrentBookFromLibrary(context);
        if (fromLibrary != null) {
            if (!fromLibrary.getBookmarks().contains(newBookmark))
                fromLibrary.getBookmarks().add(newBookmark);

            DAOService.saveCurrentLibrary(context);
        }
    }


    static public void toNextTrack(Context context) {
        setupAndValidateCB(context);

        if (currentBook == null) return;

        // No bounds check is done here. hasNextTrack tells whether the new index still falls
        // inside the track list.
        currentBook.setCurrentTrackNum(currentBook.getCurrentTrackNum() + 1);
        // Track positions are reset so the new track starts from the beginning rather than from
        // stale positions. None of the track moves save to storage.
        currentBook.setTracksPositionToZero();
        updateCurrentBookNewTrackNumInLibrary(context);
    }


    static public boolean toPreviousTrack(Context context) {
        setupAndValidateCB(context);

        if (currentBook == null) return false;

        // Returns false without moving when the book has no track list or is already on track 0.
        if (currentBook.getTracks().isEmpty() || currentBook.getCurrentTrackNum() == 0)
            return false;

        currentBook.setCurrentTrackNum(currentBook.getCurrentTrackNum() - 1);
        currentBook.setTracksPositionToZero();
        updateCurrentBookNewTrackNumInLibrary(context);

        return true;
    }


    static public boolean toSkipToTrack(Context context, int trackNum) {
        setupAndValidateCB(context);
        // Only indexes from 0 to size - 1 are accepted; with 5 tracks, 5 and -1 both return false.
        if (trackNum >= currentBook.getTracks().size() || trackNum < 0)
            return false;

        currentBook.setCurrentTrackNum(trackNum);
        currentBook.setTracksPositionToZero();
        updateCurrentBookNewTrackNumInLibrary(context);

        return true;
    }


    static private void updateCurrentBookNewTrackNumInLibrary(Context context) {

        // Mirrors the new track index and the reset positions onto the library entry, which is
        // found by the current book's directory URI.
        Book fromLibrary = findCurrentBookFromLibrary(context);
        if (fromLibrary != null) {
            fromLibrary.setCurrentTrackNum(currentBook.getCurrentTrackNum());
            fromLibrary.setTracksPositionToZero();
        }
    }


    static public void setCurrentTrackDuration(Context context, int songDuration) {
        setupAndValidateCB(context);
        Book fromLibrary = findCurrentBookFromLibrary(context);

        // Nothing changes unless both the current book and its library entry exist.
        if (currentBook == null || fromLibrary == null) return;

        if (currentBook.getTracks().isEmpty()) {
            currentBook.setDuration(songDuration);
            DAOService.saveCurrentBook(context);

            fromLibrary.setDuration(songDuration);
        } else {
            // The duration goes to the current track when there are tracks and to the book itself
            // when there are none. Only the current book is saved; the library copy changes in
            // memory.
            Track currentTrack = currentBook.getTracks().get(currentBook.getCurrentTrackNum());
            currentTrack.setDuration(songDuration);
            DAOService.saveCurrentBook(context);

            // The library copy's track is chosen by its own current track number, which the
            // track-move methods keep equal to currentBook's.
            fromLibrary.getTracks().get(fromLibrary.getCurrentTrackNum()).setDuration(songDuration);
        }
    }


    static public void setSkipToStatus(Context context, SkipToStatus skipToStatus) {
        setupAndValidateCB(context);
        // Logs the status name; a null status would fail here before anything changes.
        Log.d(TAG, skipToStatus.name());
        currentBook.setSkipToStatus(skipToStatus);

        saveCurrentBook(context);

        Book fromLibrary = findCurrentBookFromLibrary(context);
        if (fromLibrary != null) {
            fromLibrary.setSkipToStatus(skipToStatus);
            DAOService.saveCurrentLibrary(context);
        }
    }


    static public void setPlayMode(Context context, int playMode) {
        setupAndValidateCB(context);
        if (currentBook == null) return;
        Book fromLibrary = findCurrentBookFromLibrary(context);
        // If the book is missing from the library, play mode is left unchanged on both copies, so
        // the two never disagree.
        if (fromLibrary == null) return;

        currentBook.setPlayMode(playMode);
        fromLibrary.setPlayMode(playMode);

        saveCurrentBook(context);
        DAOService.saveCurrentLibrary(context);
    }


    static public void setCurrentPosition(Context context, Integer currentPosition) {
        setupAndValidateCB(context);
        setCurrentPositionTransient(context, currentPosition);

        // Persists both the current book and the library, so the position is written to storage.
        DAOService.setNewCurrentBook(context, currentBook);
        DAOService.saveCurrentLibrary(context);
    }


    static public void setCurrentBookPosition(Context context, Integer currentPosition) {
        setupAndValidateCB(context);
        setCurrentPositionTransient(context, currentPosition);

        // Unlike setCurrentPosition, this saves only the current-book record and leaves the
        // library unsaved.
        DAOService.setNewCurrentBook(context, currentBook);
    }


    static public void setCurrentPositionTransient(Context context, Integer currentPosition) {
        // Reads currentBook without loading it first, so callers that need it loaded run
        // setupAndValidateCB beforehand, as the two methods above do. The library lookup does run
        // that setup itself.
        updatePositionAndDate(currentBook, currentPosition);
        updatePositionAndDate(findCurrentBookFromLibrary(context), currentPosition);
    }


    static private void updatePositionAndDate(Book book, int currentPosition) {
        if (book == null) return;

        // The position is stored the same way the getters read it: on the book when there are no
        // tracks, otherwise on the current track.
        if (book.getTracks().isEmpty())
            book.setCurrentPosition(currentPosition);
        else {
            Track currentTrack = book.getTracks().get(book.getCurrentTrackNum());
            currentTrack.setCurrentPosition(currentPosition);
        }

        // Every position update also stamps the book with the current time as last played.
        book.setLastPlayed(new Date());
    }


    static public void buildLargeIconBitmap() {
        // Builds at most once per book. If loading fails, the field stays null and the next
        // setupAndValidateCB tries again.
        if (largeIconBitmap != null || currentBook == null) return;
        if (currentBook.getImageUri() != null) {
            Bitmap bitmap = currentBook.loadImageBitmap();
            if (bitmap != null)
                largeIconBitmap = BitmapResizeUtil.resizeToMaxWidth(bitmap, 192, 192);
        }
    }


    static public void setCurrentBookToNull(Context context) {
        // The persisted flag is not set, so the next setupAndValidateCB asks DAOService again.
        currentBook = null;
        DAOService.deleteCurrentBookFile(context);
        // Persists the cleared state through setNewCurrentBook after the stored file has been
        // deleted.
        saveCurrentBook(context);
    }


    static public void saveAndSetNewCurrentBook(Context context, String dirUri) {
        setupAndValidateCB(context);

        // Set up currentBook
        if (currentBook == null) {
            // Phase one: with no current book, the library entry for dirUri becomes current. If
            // none matches, null is saved and currentBook stays null.
            largeIconBitmap = null;
            bookChange = true;

            currentBook = DAOService.getLibrary(context).findBookByBookUri(dirUri);

            saveCurrentBook(context);
        }

        // Phase two runs only when a current book exists and sits in another directory. If phase
        // one has just loaded the requested book, this step is skipped.
        if (currentBook != null && !currentBook.getBookDirUri().equals(dirUri)) {
            // The live playback position is written into the outgoing book and its library entry,
            // in memory only, before switching, so progress is not lost.
            int streamPosition = PlaybackController.getCurrentStreamPosition(context);
            setCurrentPositionTransient(context, streamPosition);

            Library library = DAOService.getLibrary(context);

            Book book = library.findBookByBookUri(dirUri);
            if (book == null) {
                Log.e(TAG, "Invalid path String, doesn't match any Book in the Library.");
                return;
            }

            // The equality guard keeps an equal book from clearing the cover and raising
            // bookChange.
            if (!currentBook.equals(book)) {
                currentBook = book;
                largeIconBitmap = null;
                bookChange = true;
                saveCurrentBook(context);
            }
        }

    }


    static public void saveAndSetNewCurrentBook(Context context, String dirUri, int trackNum) {
        setupAndValidateCB(context);

        if (currentBook != null) {
            // Requesting the same book and track already current does nothing, so playback
            // progress is kept.
            if (currentBook.getBookDirUri().equals(dirUri) && currentBook.getCurrentTrackNum() == trackNum) return;
            int streamPosition = PlaybackController.getCurrentStreamPosition(context);
            // Even if dirUri later matches no book, the outgoing book's position has already been
            // updated here.
            setCurrentPositionTransient(context, streamPosition);
        }

        Log.i(TAG, "Try to set newCurrentBook with path: " + dirUri);

        Library library = DAOService.getLibrary(context);

        Book book = library.findBookByBookUri(dirUri);
        if (book == null) {
            Log.e(TAG, "Invalid path String, doesn't match any Book in the Library.");
            return;
        }

        // Progress on the found library book is cleared before it is set to start at trackNum,
        // including when it is the same book on another track.
        book.resetProgress();
        book.setCurrentTrackNum(trackNum);

        currentBook = book;
        bookChange = true;
        largeIconBitmap = null;

        // Saves only the current-book record; the library's reset progress stays in memory.
        DAOService.setNewCurrentBook(context, currentBook);
    }


    static public void setCurrentBookAsFinishedTransient(Context ctx) {
        setupAndValidateCB(ctx);
        // Both copies are reset and marked finished in memory only; persisting is left to a later
        // save.
        if (currentBook != null) {
            currentBook.resetProgress();
            currentBook.setBookStatus(BookStatus.FINISHED);
        }
        Book fromLibrary = findCurrentBookFromLibrary(ctx);
        if (fromLibrary != null) {
            fromLibrary.resetProgress();
            fromLibrary.setBookStatus(BookStatus.FINISHED);
        }
    }


    static public void saveCurrentBook(Context context) {
        // Passes currentBook as is, which may be null; setCurrentBookToNull and setupAndValidateCB
        // use this to persist an empty state.
        DAOService.setNewCurrentBook(context, currentBook);
    }


    static public void setBookUnChange() {
        // Called once a reader has handled a book switch, so isBookChange goes back to false.
        bookChange = false;
    }


    static public void setBookChange() {
        bookChange = true;
    }


    static public void setCustomEQSet(Context context, EQSet customEQSet) {
        setupAndValidateCB(context);
        if (currentBook == null) return;

        // The same EQSet instance goes to both copies, and unlike the value setters both are
        // persisted at once.
        currentBook.setCustomEQSet(customEQSet);
        Book fromLibrary = findCurrentBookFromLibrary(context);
        if (fromLibrary != null)
            fromLibrary.setCustomEQSet(customEQSet);
        saveCurrentBook(context);
        DAOService.saveCurrentLibrary(context);
    }


    static public void setCurrentBookEQSetStatus(Context context, EQSetStatus status) {
        setupAndValidateCB(context);
        if (currentBook == null) return;
        // Returns early when the status is already set, which avoids two storage writes that would
        // change nothing.
        if (currentBook.getEqSetStatus() == status) return;

        currentBook.setEqSetStatus(status);
        Book fromLibrary = findCurrentBookFromLibrary(context);
        if (fromLibrary != null)
            fromLibrary.setEqSetStatus(status);
        saveCurrentBook(context);
        DAOService.saveCurrentLibrary(context);
    }


    static public void removeBookmark(Context context, Bookmark bookmark) {
        setupAndValidateCB(context);

        if (currentBook == null) return;
        // Only a bookmark found on the current book is removed. The library copy loses it by
        // equality and both are saved.
        if (!currentBook.getBookmarks().contains(bookmark)) return;

        currentBook.getBookmarks().remove(bookmark);

        Book fromLibrary = findCurrentBookFromLibrary(context);
        if (fromLibrary != null)
            fromLibrary.getBookmarks().remove(bookmark);

        saveCurrentBook(context);
        DAOService.saveCurrentLibrary(context);
    }


    // Lazily loads the persisted current book and drops it when its files no longer exist.
    static private void setupAndValidateCB(Context context) {
        if (currentBook == null) {
            // Skips DAOService while the flag records that nothing was persisted, so repeated
            // calls with no book stay cheap.
            if (isCurrentBookPersistedNull) return;

            // This load happens only when memory is empty. Later calls keep the in-memory book and
            // do not check its files again.
            currentBook = DAOService.getCurrentBook(context);

            if (currentBook == null) {
                isCurrentBookPersistedNull = true;
                return;
            }

            // A book with no directory or a missing directory is dropped and null is persisted.
            // The flag stays unset, so the next call asks DAOService again.
            if (currentBook.getBookDirUri() == null || !new File(currentBook.getBookDirUri()).exists()) {
                Log.e(TAG, "CurrentBook saved file BookDirUri doesn't exist.");
                currentBook = null;
                saveCurrentBook(context);
                return;
            }

            // Every track file must still exist. The first missing one drops the whole book, the
            // same way as a missing directory.
            for (Track t : currentBook.getTracks()) {
                if (!new File(t.getTrackUri()).exists()) {
                    Log.e(TAG, "(!new File(track.getTrackUri()).exists())  currentBook = null");
                    currentBook = null;
                    saveCurrentBook(context);
                    return;
                }
            }
        }

        // This is reached only with a non-null currentBook, so clearing the flag here matches the
        // state.
        isCurrentBookPersistedNull = false;

        // Rebuilds the cover on any call that finds it missing, for example after a switch has
        // cleared it.
        if (largeIconBitmap == null && currentBook.getImageUri() != null)
            buildLargeIconBitmap();

    }


    static private Book findCurrentBookFromLibrary(Context context) {
        setupAndValidateCB(context);
        Library library = DAOService.getLibrary(context);
        // Returns null when there is no library or no current book. Otherwise it matches by
        // directory URI, so any library book with that URI is treated as the current one.
        if (library == null || currentBook == null) return null;
        return library.findBookByBookUri(currentBook.getBookDirUri());
    }


    static public boolean hasNextTrack(Context context) {
        setupAndValidateCB(context);

        if (currentBook == null) return false;
        if (currentBook.getTracks() == null) return false;
        if (currentBook.getTracks().isEmpty()) return false;

        // With 5 tracks, track 3 gives 4 < 5, which is true, while track 4 gives 5 < 5, which is
        // false.
        return ((currentBook.getCurrentTrackNum() + 1) < currentBook.getTracks().size());

    }


}
