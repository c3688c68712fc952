/*
 * Turns a flat list of scanned SourcePaths into Book objects: a folder becomes a book of its
 * sorted files, and a file sitting directly in a root folder becomes a single-file book.
 * updateState must be called first, because the build methods read the EQ status, root paths and
 * sort choice it loads. handleInnerTracksAndUpdateLibrary then places newly found files into an
 * existing library, either into the book whose folder holds them or into a new book for a newly
 * listed folder. All matching compares paths as strings with "/" separators.
 */
package com.fenvetec.raiseaudiobookplayer.services.builder;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.fenvetec.raiseaudiobookplayer.domain.Book;
import com.fenvetec.raiseaudiobookplayer.domain.EQSetStatus;
import com.fenvetec.raiseaudiobookplayer.domain.Library;
import com.fenvetec.raiseaudiobookplayer.domain.SourcePath;
import com.fenvetec.raiseaudiobookplayer.domain.Track;
import com.fenvetec.raiseaudiobookplayer.services.builder.sorter.track.TrackSorter;
import com.fenvetec.raiseaudiobookplayer.services.persistence.DAOService;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class SourcePathProcessor {

    private static final String TAG = SourcePathProcessor.class.getName();
    private TrackSorter sorter = new TrackSorter();
    /**
     * Given to every Book this class creates.
     */
    private EQSetStatus eqSetStatus;
    private Set<String> rootPaths;
    public static final String FILE_SEPARATOR_P = "/";
    public static final String DIGIT_P = "\\d+";
    public static final String NON_DIGIT_P = "\\D+";
    /**
     * Chooses numSort or lexiSort each time tracks are sorted; the preference defaults to true.
     */
    private boolean useNumSort;

    /**
     * Returns this so the call can be chained with a build method.
     */
    SourcePathProcessor updateState(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        eqSetStatus = (sharedPref.getBoolean("pref_user_default_toggle", false))
                ? EQSetStatus.USER_DEFAULT
                : EQSetStatus.DEFAULT;
        rootPaths = DAOService.getRootPathSet(context);
        useNumSort = sharedPref.getBoolean("pref_use_track_num_sort", true);
        return this;
    }

    /**
     * Expects each directory to be followed directly by everything under it, as createFolderBook
     * scans forward. A directory inside the folder of a book already built is skipped, so
     * nested folders stay inside the outer book. Only files directly in a root become single-file
     * books.
     */
    ArrayList<Book> buildBooksFromPaths(ArrayList<SourcePath> spArray) {
        ArrayList<Book> books = new ArrayList<>();
        if(spArray.isEmpty()) return books;
        int i=0;

        while(i < spArray.size()) {
            if(spArray.get(i).isDirectory && !isBooksAlreadyHavePathStartsWithSuch(spArray.get(i), books)) {
                /* Is folder. */
                Book book = createFolderBook(spArray, i);
                if(book!=null) books.add(book);
            } else {
                // Adds a single-file book only for a file whose parent is a configured root; for
                // root "/m", "/m/a.mp3" qualifies and "/m/x/a.mp3" does not.
                if ((!spArray.get(i).isDirectory) && isTrackPathUnderRoots(spArray.get(i))) {
                    /* Is single track under root */
                    books.add(createSingleTrackBook(spArray, i));
                }
            }
            i++;
        }
        Log.i(TAG, "Books Built.");
        return books;
    }

    /**
     * Same walk as buildBooksFromPaths, but the single-file test checks only the given newRoot and
     * runs for any path that is not an uncovered folder.
     */
    ArrayList<Book> buildBooksFromNewRoot(ArrayList<SourcePath> spArray, String newRoot) {
        ArrayList<Book> books = new ArrayList<>();
        if(spArray.isEmpty()) return books;
        int i=0;

        while(i < spArray.size()) {
            if(spArray.get(i).isDirectory && !isBooksAlreadyHavePathStartsWithSuch(spArray.get(i), books)) {
                /* Is folder. */
                Book book = createFolderBook(spArray, i);
                if(book!=null) books.add(book);
            } else {
                if (checkIsUnderRoot(newRoot, spArray.get(i).path)) {
                    /* Is single track under the new root */
                    books.add(createSingleTrackBook(spArray, i));
                }
            }
            i++;
        }
        Log.i(TAG, "Books Built.");
        return books;
    }

    /**
     * Changes the library in place and looks only at files that are not direct children of a root.
     * newPaths supplies the folders that may start a new book.
     */
    void handleInnerTracksAndUpdateLibrary(Library library, ArrayList<SourcePath> spArray, ArrayList<SourcePath> newPaths) {
        if(spArray.isEmpty()) return;

        Book book;
        for(SourcePath sourcePath: spArray) {
            if (!sourcePath.isDirectory && !isTrackPathUnderRoots(sourcePath)) {
                /* Is track but not single track book */
                book = library.findBookForNewTrackUri(sourcePath.path);
                if(book != null) {
                    /* Matching existing book query is done first. */
                    addNewTrackIntoExistingBook(sourcePath, book);
                } else {
                    createBookWithPreviousEmptyFolderAndAddNewTrack(sourcePath, newPaths, library.getBooks());
                }
            }
        }
    }

    /**
     * Gathers files at any depth under the directory, stopping at the first path outside it.
     * Returns null when there are no files, so empty folders make no book.
     */
    private Book createFolderBook(ArrayList<SourcePath> spArray, int toIndex) {
        SourcePath sourcePath = spArray.get(toIndex);
        LinkedList<Track> tracks = new LinkedList<>();
        int i = toIndex + 1;
        // Adding the separator keeps "/a/b" from taking files under "/a/bc".
        while(i < spArray.size() && spArray.get(i).path.startsWith(spArray.get(toIndex).path + FILE_SEPARATOR_P)) {
            if (!spArray.get(i).isDirectory) {
                /* Add track */
                Track track = new Track();
                track.setTrackUri(spArray.get(i).path);
                // The name is the path relative to the book folder with its leading slash, e.g.
                // "/a/b" and "/a/b/cd/1.mp3" give "/cd/1.mp3".
                track.setTrackName(getTrackNameFromDirBookPath(sourcePath.path, spArray.get(i).path));
                tracks.add(track);
            }
            i++;
        }

        if(!tracks.isEmpty()) {
            if(useNumSort) {
                sorter.numSort(tracks);
            } else {
                sorter.lexiSort(tracks);
            }
            // The book is named after the folder's last path segment.
            return new Book(sourcePath.path, getTrackNameFromPath(sourcePath.path), eqSetStatus, new CopyOnWriteArrayList<>(tracks));
        }

        return null;
    }

    private Book createSingleTrackBook(ArrayList<SourcePath> spArray, int toIndex) {
        SourcePath sourcePath = spArray.get(toIndex);
        // The file's name without extension becomes the book name, e.g. "/m/Story.m4b" gives
        // "Story".
        return new Book(sourcePath.path, removeFileExtension(getTrackNameFromPath(sourcePath.path)), eqSetStatus);
    }

    private void addNewTrackIntoExistingBook(SourcePath sourcePath, Book book) {
        Track track = new Track();
        track.setTrackUri(sourcePath.path);
        track.setTrackName(getTrackNameFromDirBookPath(book.getBookDirUri(), sourcePath.path));
        // Nothing changes when the track list already reports this track as present, so there is
        // no re-sort and no duration reset.
        if(book.getTracks().contains(track)) return;

        book.addTrack(track);
        if(useNumSort) {
            sorter.numSort(book.getTracks());
        } else {
            sorter.lexiSort(book.getTracks());
        }
        // Zeroing the book duration makes MediaInfoExtractorService's duration pass add up the
        // tracks again.
        book.setDuration(0);
    }

    /**
     * Walks newPaths in list order and handles only the first folder whose path is a prefix of the
     * file.
     */
    private void createBookWithPreviousEmptyFolderAndAddNewTrack(SourcePath sourcePath, ArrayList<SourcePath> newPaths, CopyOnWriteArrayList<Book> oldBooks) {
        for (SourcePath sp : newPaths) {
            if (sp.isDirectory && sourcePath.path.startsWith(sp.path + FILE_SEPARATOR_P)) {
                /* Track under one of new paths. */
                if(isBooksAlreadyHavePathStartsWithSuch(sourcePath, oldBooks)) {
                    /* A book already covers this track, add the track to it */
                    Book book = findBookByTrackPath(sourcePath, oldBooks);
                    if(book != null) {
                        Track track = new Track();
                        track.setTrackUri(sourcePath.path);
                        track.setTrackName(getTrackNameFromDirBookPath(book.getBookDirUri(), sourcePath.path));
                        book.addTrack(track);
                        if(useNumSort) {
                            sorter.numSort(book.getTracks());
                        } else {
                            sorter.lexiSort(book.getTracks());
                        }
                        book.setDuration(0);
                    }
                } else {
                    /* No book covers this track, create a new one for the folder. */
                    Track track = new Track();
                    track.setTrackUri(sourcePath.path);
                    track.setTrackName(getTrackNameFromDirBookPath(sp.path, sourcePath.path));
                    CopyOnWriteArrayList<Track> tracks = new CopyOnWriteArrayList<>();
                    tracks.add(track);
                    // The new book goes straight into the library's list, so a later file from the
                    // same folder finds it through the covered-path check.
                    oldBooks.add(new Book(sp.path, getTrackNameFromPath(sp.path), eqSetStatus, tracks));
                }
                // The first listed folder holding the file (the outermost) takes it; an inner one
                // would add it a second time.
                return;
            }
        }
    }

    /* Helpers. */
    private boolean isBooksAlreadyHavePathStartsWithSuch(SourcePath sourcePath, Iterable<Book> books) {
        // True only when the path lies strictly inside a book folder; a path equal to a book's
        // folder is not counted.
        boolean bookHasThisTrack = false;
        for(Book book: books) {
            if(sourcePath.path.startsWith(book.getBookDirUri() + FILE_SEPARATOR_P)) {
                bookHasThisTrack = true;
                break;
            }
        }
        return bookHasThisTrack;
    }

    /**
     * Returns the first matching book in list order, so with nested book folders the one listed
     * earlier wins.
     */
    private Book findBookByTrackPath(SourcePath sourcePath, Iterable<Book> books) {
        for(Book book: books) {
            if(sourcePath.path.startsWith(book.getBookDirUri() + FILE_SEPARATOR_P)) {
                return book;
            }
        }
        return null;
    }

    /* Context independent helpers. */
    private boolean isTrackPathUnderRoots(SourcePath path) {
        // Treats a path as a direct child of a root by rebuilding root plus "/" plus the last
        // segment and comparing it with the whole path.
        for(String root: rootPaths) {
            if((root + FILE_SEPARATOR_P + getTrackNameFromPath(path.path))
                    .equals(path.path)) {
                return true;
            }
        }
        return false;
    }

    private boolean checkIsUnderRoot(String newRoot, String path) {
        return (newRoot + FILE_SEPARATOR_P + getTrackNameFromPath(path))
                .equals(path);
    }

    /**
     * A path without "/" comes back whole, because lastIndexOf gives -1 and the substring starts
     * at 0.
     */
    private String getTrackNameFromPath(String path) {
        return path.substring(path.lastIndexOf('/')+1, path.length());
    }

    private String getTrackNameFromDirBookPath(String path, String trackPath) {
        // Every occurrence of the folder text is removed, not only a leading one.
        return trackPath.replace(path, "");
    }

    private String removeFileExtension(String fileName) {
        // Cuts at the last dot only, so "a.b.mp3" gives "a.b", and a name with no dot comes back
        // unchanged.
        if (fileName.lastIndexOf('.') == -1) return fileName;
        return fileName.substring(0, fileName.lastIndexOf('.'));
    }
}
