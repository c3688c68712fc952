/*
 * Models one audiobook and its saved listening state: either a single audio file held in
 * bookDirUri with an empty track list, or a folder whose tracks each carry their own duration,
 * position and chapters. The progress, millisecond and bookmark or chapter index methods all turn
 * a track number and position into an offset from the start of the book by summing the durations
 * of earlier tracks, so they agree only while track durations and the book's duration are kept in
 * step. Each constructor looks for a cover image once: beside the file for single-file books,
 * inside the folder for track lists. Getters fill in defaults for null fields, and identity is the
 * bookDirUri alone.
 */
package com.fenvetec.raiseaudiobookplayer.domain;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.fenvetec.raiseaudiobookplayer.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

public class Book {

    /**
     * Matched against the whole path, so only names ending in lower-case .jpg or .png qualify;
     * .JPG or .jpeg do not.
     */
    private static final Pattern IMAGE_P = Pattern.compile(".*\\.(jpg|png)$");
    private String bookDirUri; //book dir uri, only 1 if single track, multi if tracks.
    private String imageUri;
    private String bookName;
    private String memo;
    private String author;
    /**
     * Playback position read when the book has no tracks; with tracks, each Track holds its own
     * position.
     */
    private int currentPosition;
    /**
     * Index into tracks; getCurrentTrackNum clamps it into range on read, but the setter accepts
     * any value.
     */
    private int currentTrackNum;
    private BookStatus bookStatus;
    public static final int PLAY_MODE_AUTO_CONTINUOUS_AT_NEXT = 0;
    public static final int PLAY_MODE_PAUSE_AT_NEXT = 1;
    /**
     * Total length of the book and the denominator of every percentage; the Point-based percentage
     * returns 0 while it is 0.
     */
    private int duration;
    /**
     * Copy-on-write list, so the for-each loops below iterate a snapshot even if tracks are added
     * meanwhile.
     */
    private CopyOnWriteArrayList<Track> tracks;
    private Date lastPlayed;
    private EQSetStatus eqSetStatus;
    private EQSet customEQSet;
    //just Play 0 , Pause 1
    private int playMode;
    private SkipToStatus skipToStatus;
    private List<Bookmark> bookmarks;
    private List<Chapter> chapters;

    {
        // The instance initializer runs before each constructor body, so constructor arguments
        // such as eqSetStatus and tracks replace these defaults.
        currentPosition = 0;
        currentTrackNum = 0;
        bookStatus = BookStatus.UNOPEN;
        duration = 0;
        tracks = new CopyOnWriteArrayList<>();
        eqSetStatus = EQSetStatus.DEFAULT;
        playMode = PLAY_MODE_AUTO_CONTINUOUS_AT_NEXT;
        skipToStatus = SkipToStatus.TRACK;
        bookmarks = new ArrayList<>();
        chapters = new ArrayList<>();
    }

    /**
     * Single-file book: tracks stay empty, so bookDirUri is the audio file itself and the cover is
     * looked up beside it.
     */
    public Book(String bookDirUri, String bookName, EQSetStatus eqSetStatus) {
        this.bookDirUri = bookDirUri;
        this.bookName = bookName;
        this.eqSetStatus = eqSetStatus;
        findAndSetImageNextToBook();
    }

    /**
     * Multi-track book: bookDirUri is the folder and the newest image inside it becomes the cover;
     * the passed list is stored as is, not copied.
     */
    public Book(String bookDirUri, String bookName, EQSetStatus eqSetStatus, CopyOnWriteArrayList<Track> tracks) {
        this.bookDirUri = bookDirUri;
        this.bookName = bookName;
        this.eqSetStatus = eqSetStatus;
        this.tracks = tracks;
        findAndSetLatestBookImageWithinFolder();
    }

    public List<Bookmark> getBookmarks() {
        // Returns a fresh empty list when unset without storing it, so adding to that result
        // changes nothing on the book; the same holds for getChapters and getTracks.
        if (bookmarks == null) return new ArrayList<>();
        return bookmarks;
    }

    public void setBookmarks(List<Bookmark> bookmarks) {
        this.bookmarks = bookmarks;
    }

    public List<Chapter> getChapters() {
        if (chapters == null) return new ArrayList<>();
        return chapters;
    }

    public void setChapters(List<Chapter> chapters) {
        this.chapters = chapters;
    }

    public CopyOnWriteArrayList<Track> getTracks() {
        if (tracks == null) {
            return new CopyOnWriteArrayList<>();
        }
        return tracks;
    }

    public void addTrack(Track t) {
        // Appends at the end, so the new track takes the next index used by Point track numbers
        // and currentTrackNum.
        this.tracks.add(t);
    }

    public void setTracks(CopyOnWriteArrayList<Track> tracks) {
        this.tracks = tracks;
    }

    /**
     * Percent of the book played, rounded up. With tracks it clamps currentTrackNum to the last
     * track and keeps the clamp, sums earlier durations plus the current track's own position,
     * then divides by duration. Example: durations 60000 and 90000, track 1 at 30000, duration
     * 150000 gives 90000/150000*100 = 60; one more millisecond gives 60.0007, which rounds up to
     * 61. Without tracks it uses currentPosition and returns 0 when duration is 0 or nothing has
     * played.
     */
    public int getProgressPercentage() {
        int percent = 0;
        if (!tracks.isEmpty()) {
            if (currentTrackNum > tracks.size() - 1) currentTrackNum = tracks.size() - 1;
            float sum = 0;
            for (int i = 0; i < currentTrackNum; i++) {
                sum += tracks.get(i).getDuration();
            }
            sum += tracks.get(currentTrackNum).getCurrentPosition();

            percent = (int) (Math.ceil(sum / duration * 100));
        } else {
            if (duration == 0) return 0;//no track
            if (currentTrackNum == 0 && currentPosition == 0) return 0;//no track
            percent = (int) (Math.ceil((float) currentPosition / duration * 100));
        }
        return percent;
    }

    /**
     * Same calculation for an arbitrary point, taking the position from the point rather than the
     * track. Returns 0 for zero duration, for track 0 at position 0, and for a track number past
     * the end.
     */
    public int getProgressPercentage(Point point) {
        int pos = point.getPosition();
        int trackNum = point.getTrackNum();
        int percent = 0;
        if (duration == 0) return 0;//no track
        if (trackNum == 0 && pos == 0) return 0;//no track
        if (tracks.isEmpty()) {
            percent = (int) (Math.ceil((float) pos / duration * 100));
        } else {
            if (trackNum > tracks.size() - 1) return 0;
            float sum = 0;
            for (int i = 0; i < trackNum; i++) {
                sum += tracks.get(i).getDuration();
            }
            sum += pos;
            percent = (int) (Math.ceil(sum / duration * 100));
        }
        return percent;
    }

    /**
     * Absolute offset of a point from the start of the book: its position plus the durations of
     * all earlier tracks. Example: durations 1000 and 2000, a point in track 2 at 500 gives 3500.
     * A track number past the end gives 0; with no tracks the position is returned as is.
     */
    public int getTotalMilliSec(Point point) {
        int pos = point.getPosition();
        int trackNum = point.getTrackNum();
        int result = 0;
        if (tracks.isEmpty()) {
            result = pos;
        } else {
            if (trackNum > tracks.size() - 1) return 0;
            int sum = 0;
            for (int i = 0; i < trackNum; i++) {
                sum += tracks.get(i).getDuration();
            }
            result = sum + pos;
        }
        return result;
    }

    /**
     * Scans from the last bookmark backwards and returns the first index whose absolute offset is
     * at or before the point, which is the nearest preceding bookmark only when bookmarks are in
     * ascending order. Returns 0 when the first bookmark matches, when none matches, and when the
     * list is empty.
     */
    public int getCurrentBookmarkNum(Point point) {
        int totalMilliSec = getTotalMilliSec(point);
        for (int i = bookmarks.size() - 1; i >= 0; i--) {
            Bookmark bookmark = bookmarks.get(i);
            Point p = bookmark.getPoint();
            int ms = getTotalMilliSec(p);
            if (totalMilliSec >= ms) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Single-track only: picks the last chapter whose startTime is at or before pos; multi-track
     * books, and a pos before every chapter, give 0.
     */
    public int getCurrentChapterNumByPos(int pos) {
        if (hasOneTrack()) {
            for (int i = chapters.size() - 1; i >= 0; i--) {
                Chapter chapter = chapters.get(i);
                if (pos >= chapter.getStartTime()) return i;
            }
        }
        return 0;
    }

    /**
     * Multi-track only: finds the last chapter in the given track whose point position is at or
     * before pos, then reports its index in the book-wide list from getTracksChapters. indexOf
     * uses Chapter.equals, so two equal chapters both map to the first one's index. trackNum must
     * be a valid index.
     */
    public int getCurrentChapterNumByPos(int pos, int trackNum) {
        if (hasOneTrack()) return 0;

        List<Chapter> chaptersOfTracks = getTracksChapters();
        Track track = tracks.get(trackNum);
        List<Chapter> innerChapters = track.getChapters();
        for (int i = innerChapters.size() - 1; i >= 0; i--) {
            Chapter chapter = innerChapters.get(i);
            if (pos >= chapter.getPoint().getPosition()) {
                return chaptersOfTracks.indexOf(chapter);
            }
        }
        return 0;
    }

    /**
     * True for a single-file book and for a folder with exactly one track; chapters then come from
     * the book's own list rather than from tracks.
     */
    public boolean hasOneTrack() {
        return isSingleTrackAsBook() || tracks.size() == 1;
    }

    public boolean isSingleTrackAsBook() {
        return tracks.isEmpty();
    }

    /**
     * Flattens every track's chapters in track order; this order defines the chapter numbers used
     * by the multi-track lookups.
     */
    public List<Chapter> getTracksChapters() {
        List<Chapter> ret = new ArrayList<>();
        for (Track track : tracks) {
            ret.addAll(track.getChapters());
        }
        return ret;
    }

    public String getBookDirUri() {
        return bookDirUri;
    }

    /**
     * First playable file: the first track, or the book file itself when there are no tracks.
     */
    public String getValidUri() {
        if (!isSingleTrackAsBook()) {//only 1
            return tracks.get(0).getTrackUri();
        } else {
            return bookDirUri;
        }
    }

    /**
     * currentTrackNum must already be in range, since this reads the field without the clamping
     * done by getCurrentTrackNum.
     */
    public String getCurrentUri() {
        if (isSingleTrackAsBook()) {//only 1
            return bookDirUri;
        } else {
            return tracks.get(currentTrackNum).getTrackUri();
        }
    }

    public void setBookDirUri(String fileUri) {
        this.bookDirUri = fileUri;
    }

    public String getImageUri() {
        return imageUri;
    }

    /**
     * Decodes the image file on each call; returns null when no cover was found, the case
     * isDefaultBitmap reports.
     */
    public Bitmap loadImageBitmap() {
        if (imageUri != null)
            return BitmapFactory.decodeFile(imageUri);

        return null;
    }

    /**
     * Fills in a missing status on first read, CUSTOM if a custom set exists and DEFAULT
     * otherwise, and stores it.
     */
    public EQSetStatus getEqSetStatus() {
        if (eqSetStatus == null) {
            if (customEQSet != null) {
                eqSetStatus = EQSetStatus.CUSTOM;
            } else {
                eqSetStatus = EQSetStatus.DEFAULT;
            }
        }
        return eqSetStatus;
    }

    public void setEqSetStatus(EQSetStatus eqSetStatus) {
        this.eqSetStatus = eqSetStatus;
    }

    public SkipToStatus getSkipToStatus() {
        if (skipToStatus == null) skipToStatus = SkipToStatus.TRACK;
        return skipToStatus;
    }

    public void setSkipToStatus(SkipToStatus skipToStatus) {
        this.skipToStatus = skipToStatus;
    }

    public boolean isDefaultBitmap() {
        return imageUri == null;
    }

    public void setImageUri(String imageUri) {
        this.imageUri = imageUri;
    }

    /**
     * Keeps regular, non-hidden files in the folder that match IMAGE_P, sorts them newest first by
     * last-modified time and takes the first. listFiles gives null when bookDirUri is not a
     * listable folder; then, and when no image matches, any existing imageUri is kept.
     */
    public void findAndSetLatestBookImageWithinFolder() {
        if (bookDirUri == null) return;

        File directory = new File(bookDirUri);
        File[] files = directory.listFiles();
        if (files != null && files.length > 0) {
            List<File> filtered = new ArrayList<>();
            for (File value : files) {
                if (!value.isDirectory() && !value.isHidden() && IMAGE_P.matcher(value.getPath()).matches()) {
                    filtered.add(value);
                }
            }//for
            if (filtered.isEmpty()) return;

            Collections.sort(filtered, (file1, file2) -> Long.compare(file2.lastModified(), file1.lastModified()));
            File topFile = filtered.get(0);
            setImageUri(topFile.getPath());
        }
    }

    /**
     * For a single-file book, looks for the book path with its extension stripped by FileUtil plus
     * .jpg or .png; when both exist the newer wins. Returns unchanged if bookDirUri is a folder,
     * has no parent, or the parent lists no files; the parent listing only gates the lookup.
     */
    public void findAndSetImageNextToBook() {
        if (bookDirUri == null) return;

        File dirFile = new File(bookDirUri);
        if (dirFile.isDirectory()) return;
        File parentDir = dirFile.getParentFile();
        if (parentDir == null) return;
        File[] files = parentDir.listFiles();
        if (files != null && files.length > 0) {
            List<File> filtered = new ArrayList<>();
            String pathWithoutExtension = FileUtil.removeFilePathExtension(dirFile.getPath());
            File file = new File(pathWithoutExtension + ".jpg");
            if (file.exists()) {
                filtered.add(file);
            }
            file = new File(pathWithoutExtension + ".png");
            if (file.exists()) {
                filtered.add(file);
            }


            if (filtered.isEmpty()) return;

            Collections.sort(filtered, (file1, file2) -> Long.compare(file2.lastModified(), file1.lastModified()));
            File topFile = filtered.get(0);
            setImageUri(topFile.getPath());
        }
    }

    public String getBookName() {
        return bookName;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public String getMemo() {
        // Null memo and author become empty strings and are stored, so callers of these getters
        // never get null.
        if (memo == null) memo = "";
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public String getAuthor() {
        if (author == null) author = "";
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    public void setCurrentPosition(int currentPosition) {
        this.currentPosition = currentPosition;
    }

    /**
     * Clamps the stored index into range and keeps it; with no tracks the first check sets it to
     * -1 and the second back to 0.
     */
    public int getCurrentTrackNum() {
        if (this.currentTrackNum >= tracks.size()) currentTrackNum = tracks.size() - 1;
        if (this.currentTrackNum < 0) currentTrackNum = 0;
        return currentTrackNum;
    }

    public void setCurrentTrackNum(int currentTrackNum) {
        this.currentTrackNum = currentTrackNum;
    }

    public BookStatus getBookStatus() {
        if (bookStatus == null) {
            bookStatus = BookStatus.UNOPEN;
        }
        return bookStatus;
    }

    public void setBookStatus(BookStatus bookStatus) {
        this.bookStatus = bookStatus;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * Rewinds to the start of the book but keeps duration, status, bookmarks and chapters.
     */
    public void resetProgress() {
        currentTrackNum = 0;
        setTracksPositionToZero();
    }

    public void setTracksPositionToZero() {
        currentPosition = 0;
        for (Track track : tracks) {
            track.setCurrentPosition(0);
        }
    }

    public EQSet getCustomEQSet() {
        return customEQSet;
    }

    public void setCustomEQSet(EQSet customEQSet) {
        this.customEQSet = customEQSet;
    }

    /**
     * Clears playback state, statuses, bookmarks, chapters and all durations including each
     * track's, while keeping the tracks themselves, name, image, memo, author, custom EQ set, play
     * mode and last-played date.
     */
    public void resetDefault() {

        currentPosition = 0;
        currentTrackNum = 0;
        duration = 0;
        bookStatus = BookStatus.UNOPEN;
        eqSetStatus = EQSetStatus.DEFAULT;
        skipToStatus = SkipToStatus.TRACK;
        bookmarks = new ArrayList<>();
        chapters = new ArrayList<>();

        for (Track track : tracks) {
            track.setCurrentPosition(0);
            track.setDuration(0);
        }
    }

    /**
     * Chapter number within the book: index in the book's own chapters for one-track books,
     * otherwise in the flattened track chapters as getTracksChapters builds them; -1 when not
     * found.
     */
    public int getTransientChapterNum(Chapter chapter) {
        if (hasOneTrack()) {
            return chapters.indexOf(chapter);
        } else {
            List<Chapter> chapters = new ArrayList<>();
            for (Track track : tracks) {
                chapters.addAll(track.getChapters());
            }
            return chapters.indexOf(chapter);
        }
    }

    /**
     * Expected to hold PLAY_MODE_AUTO_CONTINUOUS_AT_NEXT or PLAY_MODE_PAUSE_AT_NEXT, though the
     * setter takes any int.
     */
    public int getPlayMode() {
        return playMode;
    }

    public void setPlayMode(int playMode) {
        this.playMode = playMode;
    }

    public Date getLastPlayed() {
        return lastPlayed;
    }

    public void setLastPlayed(Date lastPlayed) {
        this.lastPlayed = lastPlayed;
    }

    @Override
    public boolean equals(Object o) {
        // Books are equal when they share bookDirUri whatever their other fields; hashCode matches
        // this, and both need a non-null bookDirUri.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Book book = (Book) o;
        return bookDirUri.equals(book.bookDirUri);
    }

    @Override
    public int hashCode() {
        return bookDirUri.hashCode();
    }

    @Override
    public String toString() {
        return "Book{" +
                "bookName='" + bookName + '\'' +
                '}';
    }
}
