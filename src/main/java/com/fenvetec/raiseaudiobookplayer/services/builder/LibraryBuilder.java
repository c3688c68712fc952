/*
 * Builds and maintains the audiobook library from media files found under the stored root folders.
 * crawlerSourceFiles walks a folder depth-first into a flat list of SourcePath entries: visible
 * directories, plus files whose paths end in a known audio or video extension. updateLibrary
 * compares that list with the one saved last time. It removes books for vanished paths and builds
 * books for new ones through the shared SourcePathProcessor. addNewPath and addSubRootPath extend
 * the stored list, and rebuildLibrary replaces it. Lists and library live in DAOService, and user
 * messages are posted to the main looper.
 */
package com.fenvetec.raiseaudiobookplayer.services.builder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.fenvetec.raiseaudiobookplayer.domain.Book;
import com.fenvetec.raiseaudiobookplayer.domain.Library;
import com.fenvetec.raiseaudiobookplayer.domain.SourcePath;
import com.fenvetec.raiseaudiobookplayer.domain.Track;
import com.fenvetec.raiseaudiobookplayer.services.CurrentBookProvider;
import com.fenvetec.raiseaudiobookplayer.services.builder.sorter.book.BookSorter;
import com.fenvetec.raiseaudiobookplayer.services.persistence.DAOService;
import com.fenvetec.raiseaudiobookplayer.util.ErrorTextNotificationUtil;
import com.fenvetec.raiseaudiobookplayer.util.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

public class LibraryBuilder {
    private final static String TAG = LibraryBuilder.class.getCanonicalName();
    /**
     * Matches only the extension at the end of the path, in any case, so "BOOK.MP3" is picked up
     * too.
     */
    public static final Pattern trackPattern =
        Pattern.compile(".*\\.(mp3|aac|flac|wav|wma|ra|ram|rm|opus|ogg|" //audio file formats
                + "m4a|m4b|mp4|avi|wmv|mkv|flv|3gp|3gpp|webm)$", Pattern.CASE_INSENSITIVE);//video file formats;
    /**
     * Shared by all methods. Each use is preceded by updateState(context), which returns the
     * processor so calls can be chained.
     */
    private static final SourcePathProcessor pathProcessor = new SourcePathProcessor();
    private static final BookSorter bookSorter = new BookSorter();

    /**
     * Sorts the stored library's book list in place by mode, then saves it.
     */
    public static void sortBooks(Context context, BookSorter.Mode mode) {
        libraryBasicValidationCheck(context);
        Library library = DAOService.getLibrary(context);
        bookSorter.sort(library.getBooks(), mode);
        DAOService.saveCurrentLibrary(context);
    }

    /**
     * Returns true only when the resulting library has books, and saves the library only in that
     * case.
     */
    public static boolean updateLibrary(Context context) {
        libraryBasicValidationCheck(context);
        pathProcessor.updateState(context);
        ArrayList<SourcePath> srcList = new ArrayList<>();
        // crawling
        for (String rootPath : DAOService.getRootPathSet(context)) {
            File src = new File(rootPath);
            srcList.addAll(crawlerSourceFiles(src));
        }

        Library library = DAOService.getLibrary(context);
        // The previous list is read before the new one is saved over it, because it is the
        // baseline for the diff.
        ArrayList<SourcePath> dirtySrcList = DAOService.getSrcList(context);
        DAOService.saveSrcList(context, srcList);
        // initial build
        if (dirtySrcList == null || dirtySrcList.isEmpty()) {
            // With no earlier list, every book is built from scratch and replaces the library's
            // books.
            library.setBooks(pathProcessor.buildBooksFromPaths(srcList));
        } else {
            // diff src list, find newFileSrc and removedFileSrc
            HashSet<SourcePath> removeDupSet = new HashSet<>();
            // Collects paths present in both lists, using SourcePath equality. For example, old
            // [A, B] and new [B, C] give common {B}, so newFileSrc is [C] and removedFileSrc is
            // [A].
            for (int i = 0; i < dirtySrcList.size(); i++) {
                for (int j = 0; j < srcList.size(); j++) {
                    if (dirtySrcList.get(i).equals(srcList.get(j))) {
                        removeDupSet.add(dirtySrcList.get(i));
                    }
                }
            }
            ArrayList<SourcePath> newFileSrc = new ArrayList<>(srcList);
            ArrayList<SourcePath> removedFileSrc = new ArrayList<>(dirtySrcList);
            newFileSrc.removeAll(removeDupSet);
            removedFileSrc.removeAll(removeDupSet);

            // build new library with newFileSrc and removedFileSrc
            library.removeBooksBySourcePaths(removedFileSrc);
            // Books for vanished paths are dropped before new ones are added. The processor then
            // reconciles tracks using the new paths and the full old list.
            library.addBooks(pathProcessor.buildBooksFromPaths(newFileSrc));
            pathProcessor.handleInnerTracksAndUpdateLibrary(library, newFileSrc, dirtySrcList);
            // Only the incremental branch shows a change report; an initial build shows none.
            showChangeReport(context, newFileSrc, removedFileSrc);

        }

        // validate currentBook
        if (CurrentBookProvider.hasCurrentBook(context) && library.findBookByBookUri(
            CurrentBookProvider.getDirUri(context)) == null) {
            // A current book whose folder is no longer in the library is cleared.
            Log.i(TAG, "CurrentBook is no longer in library anymore, reset to default.");
            CurrentBookProvider.setCurrentBookToNull(context);
        }

        removeDuplicatedTracks(context, library);

        // An empty library returns false without being saved, although the new source list was
        // already saved above.
        if (library.getBooks().isEmpty()) {
            return false;
        } else {
            DAOService.saveCurrentLibrary(context);
            return true;
        }
    }

    /**
     * Checks the current book first, then every book. The current book is found in the library, so
     * it is among them too and is already unique by the second pass.
     */
    private static void removeDuplicatedTracks(Context context, Library library) {
        // Validate current book.
        Book book = library.findBookByBookUri(CurrentBookProvider.getDirUri(context));
        if (book != null) {
            fixTracksDuplication(book);
        }
        // Validate all books in library
        for (Book b : library.getBooks()) {
            fixTracksDuplication(b);
        }
    }

    private static void fixTracksDuplication(Book book) {
        // A LinkedHashSet keeps each track's first occurrence in order, using Track equality. For
        // example, [t1, t2, t1] becomes [t1, t2].
        Set<Track> removeDupList = new LinkedHashSet<>(book.getTracks());
        // The list is replaced and progress reset only when duplicates existed, so a book without
        // them keeps its progress.
        if (removeDupList.size() != book.getTracks().size()) {
            book.setTracks(new CopyOnWriteArrayList<>(removeDupList));
            book.resetProgress();
        }
    }

    /**
     * Edits the book list returned by DAOService.getLibrary in place, then saves the current
     * library. Unlike the other entry points, it skips the basic validation.
     */
    public static void removeNonexistence(Context context) {
        CopyOnWriteArrayList<Book> books = DAOService.getLibrary(context).getBooks();
        ArrayList<Book> emptyBooks = new ArrayList<>();
        for (Book book : books) {
            // A single-track book is checked through its book URI, tested as a file path. A
            // multi-track book is checked track by track.
            if (book.hasOneTrack()) {
                if (isFileGone(book.getBookDirUri())) {
                    emptyBooks.add(book);
                }
            } else {
                // remove empty track from its origin book
                ArrayList<Track> emptyTracks = new ArrayList<>();
                for (Track track : book.getTracks()) {
                    if (isFileGone(track.getTrackUri())) {
                        // mark the empty tracks
                        emptyTracks.add(track);
                    }
                }
                if (!emptyTracks.isEmpty()){
                    // Losing any track zeroes the stored duration.
                    book.setDuration(0);
                }
                // delete empty tracks from book
                book.getTracks().removeAll(emptyTracks);
                // A book left with no tracks is removed, just like a single-track book whose file
                // is gone.
                if (book.getTracks().size() == 0) {
                    emptyBooks.add(book);
                }
            }
        }
        // Books are removed after the loop, so the iteration above never sees the list change.
        books.removeAll(emptyBooks);
        DAOService.saveCurrentLibrary(context);
    }

    // Extract all valid media files from the new path, add them to the srcList
    // and add the resulting books to the library, then save the library.
    // Return false if no valid files are found.
    public static boolean addNewPath(Context context, String newPath) {
        libraryBasicValidationCheck(context);
        File newRoot = new File(newPath);

        Library library = DAOService.getLibrary(context);

        ArrayList<SourcePath> newRootSrcPaths = crawlerSourceFiles(newRoot);
        // Return false if this root contains no book.
        if (newRootSrcPaths.isEmpty()) {
            return false;
        }

        // Return false if this root contains no audio file.
        boolean find = false;
        for (SourcePath sourcePath : newRootSrcPaths) {
            // Directories alone do not count; the first file found ends the search.
            if (!sourcePath.isDirectory) {
                find = true;
                break;
            }
        }
        if (!find) {
            return false;
        }

        // update the srcList
        ArrayList<SourcePath> srcList = DAOService.getSrcList(context);
        // New entries are appended as they are, without the duplicate pass that addSubRootPath
        // applies.
        srcList.addAll(newRootSrcPaths);
        DAOService.saveSrcList(context, srcList);
        // Only the new root's paths are built into books, with newPath passed as their root.
        ArrayList<Book> addedBooks = pathProcessor
            .updateState(context)
            .buildBooksFromNewRoot(newRootSrcPaths, newPath);
        library.addBooks(addedBooks);
        // Every crawled entry, directories included, counts as added in the report; nothing is
        // reported as removed.
        showChangeReport(context, newRootSrcPaths, new ArrayList<SourcePath>());
        DAOService.saveCurrentLibrary(context); // Important!
        return true;
    }

    /*
     * Crawl the sub path, merge its files into the srcList without duplicates,
     * then add the resulting books to the library.
     * Return false if no valid files are found.
     * */

    public static boolean addSubRootPath(Context context, String subPath) {
        libraryBasicValidationCheck(context);
        File subRoot = new File(subPath);

        Library library = DAOService.getLibrary(context);

        ArrayList<SourcePath> subRootSrcPaths = crawlerSourceFiles(subRoot);
        // Return false if this root contains no book.
        if (subRootSrcPaths.isEmpty()) {
            return false;
        }

        // Return false if this root contains no audio file.
        boolean find = false;
        // Same check as in addNewPath, except the loop runs to the end instead of breaking.
        for (SourcePath sourcePath : subRootSrcPaths) {
            if (!sourcePath.isDirectory) {
                find = true;
            }
        }
        if (!find) {
            return false;
        }

        ArrayList<SourcePath> srcList = DAOService.getSrcList(context);
        srcList.addAll(subRootSrcPaths);
        // A LinkedHashSet drops repeats while keeping first-seen order. For example, stored [A, B]
        // plus sub-root [B, C] gives [A, B, C].
        LinkedHashSet<SourcePath> srcSet = new LinkedHashSet<>(srcList);
        srcList.clear();
        srcList.addAll(srcSet);

        DAOService.saveSrcList(context, srcList);
        ArrayList<Book> addedBooks = pathProcessor.updateState(context)
            .buildBooksFromNewRoot(subRootSrcPaths, subPath);
        // No change report is shown here, unlike addNewPath.
        library.addBooks(addedBooks);
        DAOService.saveCurrentLibrary(context);
        return true;
    }

    // Rebuild the library with current rootPathlist.
    public static boolean rebuildLibrary(final Context context) {
        // The current book and both stored files are discarded before crawling. They stay gone
        // even when the crawl finds nothing and false is returned.
        CurrentBookProvider.setCurrentBookToNull(context);
        DAOService.deleteCurrentBookFile(context);
        DAOService.deleteCurrentLibraryFile(context);

        Library library = new Library();
        final ArrayList<SourcePath> newCrawledList = new ArrayList<>();
        for (String rootPath : DAOService.getRootPathSet(context)) {
            File src = new File(rootPath);
            newCrawledList.addAll(crawlerSourceFiles(src));
        }

        if (newCrawledList.isEmpty()) {
            return false;
        }

        // Posted to the main looper so the toast works from whichever thread calls this.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ToastUtil.sendShort(context, newCrawledList.size() + " files found");
            }
        });

        DAOService.saveSrcList(context, newCrawledList);
        ArrayList<Book> addedBook = pathProcessor
            .updateState(context)
            .buildBooksFromPaths(newCrawledList);
        library.setBooks(addedBook);

        DAOService.setLibrary(context, library);
        return true;
    }

    // check if each book has its tracks, bookName and bookDirUri
    private static void libraryBasicValidationCheck(final Context context) {
        // Runs before each build or sort. Books with null tracks get an empty list so later loops
        // can iterate them.
        Library library = DAOService.getLibrary(context);
        if (library != null) {
            for (Book book : library.getBooks()) {
                if (book.getTracks() == null) {
                    book.setTracks(new CopyOnWriteArrayList<>());
                }
                // A book missing its name or folder URI is reported by toast and notification, one
                // report per such book. It is neither removed nor fixed, and the check carries on.
                if (book.getBookName() == null || book.getBookDirUri() == null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.sendLong(context,
                                "Data collision detected; Reset library needed.");
                        }
                    });
                    ErrorTextNotificationUtil.send(context, "Fatal Error",
                        "Data collision detected; Reset library needed.");
                }
            }
        }
    }

    private static void showChangeReport(final Context context, final ArrayList<SourcePath> added,
                                         final ArrayList<SourcePath> removed) {

        // Only non-empty counts are listed. For example, 3 added and 1 removed gives "Files
        // Update: 3 added. 1 removed. ", and with neither nothing is shown.
        String msg = "";
        if (!added.isEmpty()) {
            msg += added.size() + " added. ";
        }

        if (!removed.isEmpty()) {
            msg += removed.size() + " removed. ";
        }

        if (msg.length() != 0) {
            final String finalMsg = "Files Update: " + msg;
            // On the main thread the toast is sent directly; on any other thread it is posted to
            // the main looper.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                ToastUtil.sendShort(context, finalMsg);
            } else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.sendShort(context, finalMsg);
                    }
                });
            }
        }
    }

    /**
     * Extract valid media files and directories from the src.
     *
     * @param src the src to be crawled
     * @return the arraylist of valid SourcePath extracted from the root
     */
    public static ArrayList<SourcePath> crawlerSourceFiles(File src) {
        ArrayList<SourcePath> sourcePaths = new ArrayList<>();

        // listFiles returns null for a path that is not a readable directory, which yields an
        // empty list.
        File[] files = src.listFiles();
        if (files != null && files.length > 0) {
            for (File file : files) {
                // Hidden directories are not descended into, while files are matched on the full
                // path by extension only. Each directory entry comes before its contents:
                // root/Book/1.mp3 gives [root/Book as directory, root/Book/1.mp3].
                if (file.isDirectory() && !file.isHidden()) {
                    sourcePaths.add(new SourcePath(file.getPath(), true));
                    sourcePaths.addAll(crawlerSourceFiles(file));
                } else if (trackPattern.matcher(file.getPath()).matches()) {
                    sourcePaths.add(new SourcePath(file.getPath(), false));
                }
            }
        }
        return sourcePaths;
    }

    // Determine whether the file (os path/directory) pointed to by path exists.
    private static boolean isFileGone(String path) {
        // True when nothing, neither file nor directory, exists at the path.
        File f = new File(path);
        return !f.exists();
    }

}
