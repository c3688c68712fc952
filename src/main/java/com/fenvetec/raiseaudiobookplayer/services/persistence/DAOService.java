/*
 * Loads and saves the app's persisted state: the library, the current book, the source-path list,
 * EQ sets and a set of root paths. Library and current book are cached in static fields after the
 * first load. A load reads the app-private file and falls back to the shared-preferences backup
 * when the file is empty, unparsable or missing; failing that it yields an empty Library or null.
 * Library and book saves are queued on FileSavingServiceV2, whose worker reads these caches back,
 * so a cache must be set before its save is queued. Root paths live in a separate preferences
 * file, mirrored in a lazily loaded static set.
 */
package com.fenvetec.raiseaudiobookplayer.services.persistence;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AtomicFile;
import android.util.Log;

import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.fenvetec.raiseaudiobookplayer.RaiseApp;
import com.fenvetec.raiseaudiobookplayer.domain.Book;
import com.fenvetec.raiseaudiobookplayer.domain.EQSetsHolder;
import com.fenvetec.raiseaudiobookplayer.domain.Library;
import com.fenvetec.raiseaudiobookplayer.domain.SourcePath;
import com.fenvetec.raiseaudiobookplayer.domain.Track;
import com.fenvetec.raiseaudiobookplayer.util.ErrorTextNotificationUtil;
import com.fenvetec.raiseaudiobookplayer.util.ToastUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ExecutionException;

//Data Access Service handles all reading and writing of objects and files to memory for the app.
//
//Singleton pattern guaranteeing all Objects saved and loaded from disk are the same object global to the app (and not copies).
//
//DAO service prioritizes file to shared preference IO operations with fallback if the file read fails.
public class DAOService {
    private static final String TAG = DAOService.class.getName();

    //Global object declarations to hold persisted constructs.
    //When read file loads are successful, these values are initialized. On all writes they are set to the given value.
    private static Book currentBook = null;
    /**
     * Null until getLibrary first loads it; after that only getLibrary, setLibrary and
     * deleteCurrentLibraryFile assign it.
     */
    private static Library library = null;
    /**
     * Cache of the legacy single root; null means not read yet or deleted, so the next
     * getOldRootPath reads prefs again.
     */
    private static String rootPath = null;
    /**
     * addRootPath, addRootPathSet and deleteOneRootPath change this set in place and then write
     * the whole set back.
     */
    private static Set<String> rootPathSet = null;

    //Backup System Constant Keys
    @Deprecated
    private static final String USER_BOOKS_ROOT = "user_books_root";
    private static final String USER_ROOT_ARRAY = "user_books_root_array";
    /**
     * USER_CURRENT_BOOK, USER_LIBRARY and USER_SRC_PATH_FILES_List each name both a file under
     * getFilesDir() and a BackupService key; USER_EQ_SETS names only a file.
     */
    public static final String USER_CURRENT_BOOK = "user_current_book";
    public static final String USER_LIBRARY = "user_library";
    public static final String USER_EQ_SETS = "user_eq_sets";
    /**
     * Holds only root-path data; resetSharedPrefSetNulls clears everything in it.
     */
    private static final String MY_PREFS_NAME = "DAO_SERVICE_PREFS";
    public static final String USER_SRC_PATH_FILES_List = "user_src_files_list";

    /**
     * Moves the old single root into the path set, then removes the old key. A path already in the
     * set, or no old root at all, adds nothing.
     */
    public static void updateToPathArrayStructure(Context context) {
        String oldRootPath = getOldRootPath(context);
        if(oldRootPath != null && !isInPathSet(context, oldRootPath)) {
            addRootPath(context, oldRootPath);
        }
        // Runs even when nothing was moved, so the legacy key is gone after any call.
        deleteOldRootPath(context);
    }

    /**
     * Removes every key in the root-path preferences, the legacy root included, and drops both
     * caches so the next getters reread the now empty prefs.
     */
    public static void resetSharedPrefSetNulls(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().clear().commit();
        rootPath = null;
        rootPathSet = null;
    }

    public static String getOldRootPath(Context context) {
        // Only a null cache triggers a read; a missing key leaves it null, so prefs are read again
        // on each call until a value exists.
        if (rootPath == null) {
            SharedPreferences prefs = context.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
            rootPath = prefs.getString(USER_BOOKS_ROOT, null);
        }
        return rootPath;
    }

    public static void deleteOldRootPath(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().remove(USER_BOOKS_ROOT).apply();
        // Cleared at once so getOldRootPath cannot return the removed value.
        rootPath = null;
    }

    public static Set<String> getRootPathSet(Context context) {
        if (rootPathSet == null) {
            SharedPreferences prefs = context.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
            Set<String> sharedPrefSet = prefs.getStringSet(USER_ROOT_ARRAY, null);
            if (sharedPrefSet != null) {
                // Copied because the set returned by getStringSet must not be modified, and the
                // cached set is mutated by the add and delete methods.
                rootPathSet = new HashSet<>(sharedPrefSet);
            } else rootPathSet = new HashSet<>();
        }
        return rootPathSet;
    }

    private static boolean isInPathSet(Context context, String newRoot) {
        SharedPreferences prefs = context.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        if (rootPathSet == null) rootPathSet = getRootPathSet(context);
        // An empty set means the path is new.
        if (rootPathSet == null || rootPathSet.isEmpty()) return false;
        for (String oldRoot : rootPathSet) {
            if (oldRoot.equals(newRoot)) return true;
        }
        return false;
    }

    /**
     * Writes back with commit, which completes before returning; adding a path already present
     * leaves the set unchanged.
     */
    private static void addRootPath(Context context, String rootPath) {
        SharedPreferences prefs = context.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        if (rootPathSet == null) rootPathSet = getRootPathSet(context);
        rootPathSet.add(rootPath);
        prefs.edit().putStringSet(USER_ROOT_ARRAY, rootPathSet).commit();
    }

    /**
     * Union of pathSet into the cache, then persisted. Example: cache {a} and pathSet {a, b} give
     * {a, b}.
     */
    public static void addRootPathSet(Context context, Set<String> pathSet) {
        SharedPreferences prefs = context.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        if (rootPathSet == null) rootPathSet = getRootPathSet(context);
        rootPathSet.addAll(pathSet);
        prefs.edit().putStringSet(USER_ROOT_ARRAY, rootPathSet).commit();
    }

    /**
     * The caller's pathSet object itself becomes the cache, so later add or delete calls change
     * that same set.
     */
    public static void setRootPathSet(Context context, Set<String> pathSet) {
        SharedPreferences prefs = context.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        if (rootPathSet == null) rootPathSet = prefs.getStringSet(USER_ROOT_ARRAY, null);
        prefs.edit().putStringSet(USER_ROOT_ARRAY, pathSet).commit();
        rootPathSet = pathSet;
    }

    /**
     * Removing a path that is not in the set still rewrites the unchanged set.
     */
    public static void deleteOneRootPath(Context context, String pathToDelete) {
        SharedPreferences prefs = context.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        if (rootPathSet == null) rootPathSet = getRootPathSet(context);
        SharedPreferences.Editor pathEditor = prefs.edit();
        rootPathSet.remove(pathToDelete);
        pathEditor.putStringSet(USER_ROOT_ARRAY, rootPathSet).commit();
    }

    //Returns the current saved library. If the saved file does not exist, a new empty Library is returned.
    public static Library getLibrary(Context context) {
        // A cache hit returns the one shared instance, so edits made to it are what a later save
        // writes.
        if (library != null) return library;

        File file = new File(context.getFilesDir(), USER_LIBRARY);


        if (file.exists()) {
            try {
                String jsonFromFileLibrary = readFromDisk(file);
                // readFromDisk returns an empty string for an empty, oversized or unreadable file,
                // so all three fall back to the backup.
                if ("".equals(jsonFromFileLibrary)) {
                    library = recoveryLibrary(context);
                } else {
                    library = RaiseApp.getGson().fromJson(jsonFromFileLibrary, Library.class);
                    Log.d(TAG, "Got srcFilesList object from " + USER_SRC_PATH_FILES_List + ".");
                    ToastUtil.debugSendShort(context, "read Library");
                }
            } catch (JsonSyntaxException e) {
                library = recoveryLibrary(context);
            }

        } else if(BackupService.hasBackup(context, USER_LIBRARY)){
            library = recoveryLibrary(context);
        }

        // Also reached when the backup fails to parse, since recoveryLibrary returns null then.
        if (library == null) {
            Log.e(TAG, USER_LIBRARY + " file doesn't exist. New empty Library created.");
            library = new Library();
        }
        else {
            // Only a loaded library is patched with the current book; the new empty one is
            // returned as is.
            updateCurrentBookInLibrary(context);
        }
        return library;
    }

    /**
     * Parses the stored backup string; a JsonSyntaxException is logged and gives null, and a
     * missing backup gives null too because Gson returns null for null input.
     */
    private static Library recoveryLibrary(Context context) {
        Library library = null;
        try {
            library = RaiseApp.getGson().fromJson(BackupService.readFromBackup(context, USER_LIBRARY), Library.class);
            Log.d(TAG, "Got library object from " + USER_LIBRARY + " backup.");
            ToastUtil.debugSendShort(context, "read Library from backup");
        } catch (JsonSyntaxException e) {
            Log.e(TAG, "Failed to get library object from " + USER_LIBRARY + " backup.", e);
        }
        return library;
    }

    //Writes the current library to shared prefs and the library file.
    public static void saveCurrentLibrary(Context context) {
        // Only queues the write, so this returns before anything is saved. The worker serializes
        // getLibrary() when it runs, so edits made before then are included. The current book's
        // file replaces its library entry at the next load, so it is saved with the library.
        FileSavingServiceV2.enqueueWork(context, USER_LIBRARY, null);
        FileSavingServiceV2.enqueueWork(context, USER_CURRENT_BOOK, null);
        Log.d(TAG, "user_library persisted with file.");
    }

    /**
     * Replaces the cache before queueing so the worker serializes this library; unlike
     * saveCurrentLibrary it does not queue a current-book write.
     */
    public static void setLibrary(Context context, Library library) {
        DAOService.library = library;
        FileSavingServiceV2.enqueueWork(context, USER_LIBRARY, null);
        Log.d(TAG, "user_library persisted with file.");
    }

    /**
     * Queues a write of whatever getCurrentBook returns when the worker runs, so edits made to the
     * cached book before then are saved.
     */
    public static void saveCurrentBook(Context context) {
        //save to disk
        FileSavingServiceV2.enqueueWork(context, USER_CURRENT_BOOK, null);
        Log.d(TAG, "user_current_book persisted with file.");
    }

    public static void setNewCurrentBook(Context context, Book newBook) {
        // Sets the cache before queueing, because the worker serializes getCurrentBook() at run
        // time. For null the file and backup go first, or getCurrentBook would load the old book.
        if (newBook == null) deleteCurrentBookFile(context);
        currentBook = newBook;
        //save to disk
        FileSavingServiceV2.enqueueWork(context, USER_CURRENT_BOOK, null);
        Log.d(TAG, "user_current_book persisted with file.");
    }

    /**
     * Replaces the library's entry whose getValidUri equals the current book's, so afterwards both
     * caches hold the same Book instance and edits through either show in both. Books with an
     * empty URI never match, and no match leaves the library unchanged.
     */
    private static void updateCurrentBookInLibrary(Context context) {
        if (library == null) return;
        Book currentBook = getCurrentBook(context);
        if (currentBook == null) return;

        int bookIndex = -1;

        for (Book book : library.getBooks()) {
            if (!TextUtils.isEmpty(book.getValidUri()) && book.getValidUri().equals(currentBook.getValidUri())) {
                bookIndex = library.getBooks().indexOf(book);
            }
        }
        if (bookIndex == -1) return;
        library.getBooks().set(bookIndex, currentBook);
    }

    /**
     * Same fallback order as getLibrary, but nothing is cached: each call reads storage and
     * returns a new list, empty when neither file nor backup gives one.
     */
    public static ArrayList<SourcePath> getSrcList(Context context) {
        ArrayList<SourcePath> srcFilesList = null;
        File file = new File(context.getFilesDir(), USER_SRC_PATH_FILES_List);
        if (file.exists()) {
            try {
                String userSrcFilesList = readFromDisk(file);
                if ("".equals(userSrcFilesList)) {
                    srcFilesList = recoverySrcList(context);
                } else {
                    // The TypeToken keeps the SourcePath element type, so Gson builds SourcePath
                    // objects instead of generic maps.
                    srcFilesList = RaiseApp.getGson().fromJson(userSrcFilesList, new TypeToken<List<SourcePath>>() {
                    }.getType());
                    Log.d(TAG, "Got srcFilesList object from " + USER_SRC_PATH_FILES_List + ".");
                }
            } catch (JsonSyntaxException e) {
                srcFilesList = recoverySrcList(context);
            }
        } else if(BackupService.hasBackup(context, USER_SRC_PATH_FILES_List))
            srcFilesList = recoverySrcList(context);

        if (srcFilesList == null) {
            Log.i(TAG, USER_SRC_PATH_FILES_List + " file doesn't exist. New empty srcFilesList created.");
            srcFilesList = new ArrayList<>();
        }
        return srcFilesList;
    }

    /**
     * Same rules as recoveryLibrary: a parse error or a missing backup gives null.
     */
    private static ArrayList<SourcePath> recoverySrcList(Context context) {
        ArrayList<SourcePath> srcFilesList = null;
        try {
            srcFilesList = RaiseApp.getGson().fromJson(BackupService.readFromBackup(context, USER_SRC_PATH_FILES_List),
                    new TypeToken<List<SourcePath>>() {}.getType());
            Log.d(TAG, "Got SrcList object from backup.");
            ToastUtil.debugSendShort(context, "read SrcList from backup");
        } catch (JsonSyntaxException e) {
            Log.e(TAG, "Failed to get SrcList object from backup.", e);
        }
        return srcFilesList;
    }

    public static void saveSrcList(Context context, ArrayList<SourcePath> rootPathList) {
        // Waits for the worker to write the list, so the next getSrcList reads it from storage.
        try {
            FileSavingServiceV2.enqueueWork(context, FileSavingServiceV2.SRC_PATH_LIST, rootPathList).get();
        } catch (InterruptedException | ExecutionException e) {
            // On interruption or an exception in the task this returns after logging, without
            // knowing whether the write finished.
            Log.e(TAG, USER_SRC_PATH_FILES_List + " save not awaited.", e);
        }
    }

    //Returns the current book that is playing. If no file or backup exists returns null.
    public static Book getCurrentBook(Context context) {
        // A null result is not replaced by a default, so it is not cached and each call tries
        // storage again.
        if (currentBook != null) return currentBook;
        File file = new File(context.getFilesDir(), USER_CURRENT_BOOK);
        if (file.exists()) {
            try {
                String jsonFileCurrentBook = readFromDisk(file);
                if ("".equals(jsonFileCurrentBook)) {
                    currentBook = recoveryCurrentBook(context);
                } else {
                    currentBook = RaiseApp.getGson().fromJson(jsonFileCurrentBook, Book.class);
                    ToastUtil.debugSendShort(context, "read CurrentBook");
                }
            } catch (JsonSyntaxException e) {
                currentBook = recoveryCurrentBook(context);
            }
        } else if(BackupService.hasBackup(context, USER_CURRENT_BOOK)){
            currentBook = recoveryCurrentBook(context);
        }

        if (currentBook == null)
            Log.d(TAG, USER_CURRENT_BOOK + " file doesn't exist. CurrentBook ==  null.");
        return currentBook;
    }

    private static Book recoveryCurrentBook(Context context) {
        Book currentBook = null;
        try {
            currentBook = RaiseApp.getGson().fromJson(BackupService.readFromBackup(context, USER_CURRENT_BOOK), Book.class);
            Log.d(TAG, "Got CurrentBook object from backup.");
            ToastUtil.debugSendShort(context, "read CB from backup");
        } catch (JsonSyntaxException e) {
            Log.e(TAG, "Failed to get CurrentBook object from backup.", e);
        }
        return currentBook;
    }

    /**
     * Not cached and without a backup: a corrupt file notifies the user and returns null, just as
     * a missing file does; an empty file also gives null, since Gson returns null for empty input.
     */
    public static EQSetsHolder getEQSetsHolder(Context context) {
        File file = new File(context.getFilesDir(), USER_EQ_SETS);
        if (file.exists()) {
            try {
                String userEQsets = readFromDisk(file);
                EQSetsHolder eqSetsHolder = RaiseApp.getGson().fromJson(userEQsets, EQSetsHolder.class);
                Log.d(TAG, "Got EQSets from " + USER_EQ_SETS + " file.");
                return eqSetsHolder;
            } catch (JsonSyntaxException e) {
                ErrorTextNotificationUtil.send(context, "EQSets File Error", "Saved file corrupted. EQsets reset.");
                return null;
            }
        } else {
            Log.i(TAG, USER_EQ_SETS + " file doesn't exist. New EQSets created by new MediaPlayer.");
            return null;
        }
    }

    /**
     * Writes synchronously on the calling thread, unlike the library and book saves, and keeps no
     * backup copy.
     */
    public static void saveEQSetsHolder(Context context, EQSetsHolder eqSetsHolder) {
        Log.i(TAG, "EQSets persisted with file " + USER_EQ_SETS);
        writeObjectToDisk(context, USER_EQ_SETS, RaiseApp.getGson().toJson(eqSetsHolder));
    }

    /**
     * Cache, backup and file are all cleared, because getCurrentBook would reload from any of them
     * that remained; clearBackup commits before returning.
     */
    public static void deleteCurrentBookFile(Context context) {
        currentBook = null;
        File currentBookFile = new File(context.getFilesDir(), USER_CURRENT_BOOK);
        BackupService.clearBackup(context, USER_CURRENT_BOOK);
        if (currentBookFile.delete()) Log.i(TAG, "currentBookFile deleted.");
        else Log.i(TAG, "currentBookFile delete fails.");
    }

    /**
     * The cache becomes an empty Library, not null, so getLibrary returns it without reading
     * storage.
     */
    public static void deleteCurrentLibraryFile(Context context) {
        library = new Library();
        File userLibraryFile = new File(context.getFilesDir(), USER_LIBRARY);
        BackupService.clearBackup(context, USER_LIBRARY);
        if (userLibraryFile.delete()) Log.i(TAG, "userLibraryFile deleted.");
        else Log.i(TAG, "userLibraryFile delete fails.");
    }

    /**
     * A book with no tracks gets a plain delete, which only succeeds on an empty directory;
     * otherwise the whole tree under getBookDirUri is removed.
     */
    public static void deleteBookFiles(Book book) {
        if (book.getTracks().isEmpty()) {
            File tempDirectoryFile = new File(book.getBookDirUri());
            tempDirectoryFile.delete();
        } else {
            deleteDirectory(new File(book.getBookDirUri()));
        }
    }

    /**
     * Depth-first: children are removed before their parent, since File.delete refuses a non-empty
     * directory. The result only tells whether the top directory itself was deleted; a missing one
     * gives false.
     */
    private static boolean deleteDirectory(File directoryToBeDeleted) {
        if(directoryToBeDeleted.exists()) {
            File[] files = directoryToBeDeleted.listFiles();
            if(files != null) {
                for (int i = 0; i < files.length; i++) {
                    if(files[i].isDirectory()) {
                        deleteDirectory(files[i]);
                    }
                    else {
                        files[i].delete();
                    }
                }
            }
        }
        return directoryToBeDeleted.delete();
    }


    public static void deleteTrackFile(Track track) {
        File trackFile = new File(track.getTrackUri());
        if (trackFile.delete()) Log.i(TAG, track.getTrackName() + " trackFile deleted.");
        else Log.i(TAG, track.getTrackName() + " trackFile delete fail.");
    }

    //Write an image to file in order of preference:
    //  1. Secondary High speed SD card.
    //  2. Onboard High speed SD card.
    //  3. Internal memory.
    public static String writeBitmapToAppSpace(Context context, String uniqueFileName, Bitmap output) {
        Queue<String> mediaPathsAvailable = new LinkedList<>();
        try {
            File[] externalFilesDirs = context.getExternalFilesDirs(null);
            // Null entries, which getExternalFilesDirs returns for unavailable storage, are
            // skipped.
            if(externalFilesDirs.length >= 2 && externalFilesDirs[1] != null) mediaPathsAvailable.add(externalFilesDirs[1].getPath() + "/" + uniqueFileName + ".jpg");
            if(externalFilesDirs.length >= 1 && externalFilesDirs[0] != null) mediaPathsAvailable.add(externalFilesDirs[0].getPath() + "/" + uniqueFileName + ".jpg");
            mediaPathsAvailable.add(context.getFilesDir().getAbsolutePath() + "/" + uniqueFileName + ".jpg");
        } catch (Exception e) {
            // A failure while listing directories returns null without trying internal storage.
            return null;
        }
        Log.d(TAG, "Saving image paths available: " + mediaPathsAvailable);
        for (String path : mediaPathsAvailable) {
            try {
                FileOutputStream out = new FileOutputStream(new File(path));
                // Saved as JPEG at quality 90, matching the .jpg name whatever the bitmap came
                // from.
                output.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.flush();
                out.close();
                Log.i(TAG, "Save image succeeded: " + path);
                return path;
            } catch (IOException io) {
                Log.i(TAG, "Save image failed: " + path);
            }
        }
        return null;
    }

    /**
     * outputDirectory is opened as the file to write and returned unchanged; IO errors propagate
     * to the caller.
     */
    public static File writeBitmapToFile(File outputDirectory, Bitmap output) throws IOException {
        Log.i(TAG, "try write bitmap to path: " + outputDirectory.getPath());
        FileOutputStream out = new FileOutputStream(outputDirectory);
        output.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.flush();
        out.close();
        return outputDirectory;
    }

    /**
     * AtomicFile writes to a separate copy and swaps it in on finishWrite, so a failed write keeps
     * the previous contents and failWrite discards the partial copy. Errors are logged and shown
     * as a notification, not thrown.
     */
    static void writeObjectToDisk(Context context, String fileName, String jsonObject) {
        File userFile = new File(context.getFilesDir(), fileName);
        AtomicFile atomicFile = new AtomicFile(userFile);
        FileOutputStream outputStream = null;
        try {
            outputStream = atomicFile.startWrite();
            try {
                // getBytes and readFromDisk's FileReader both use the platform default charset, so
                // reads decode what writes encoded.
                outputStream.write(jsonObject.getBytes());
                atomicFile.finishWrite(outputStream);
            } catch (IOException e) {
                atomicFile.failWrite(outputStream);
                // Rethrown so the outer handler logs and reports it.
                throw e;
            }
        } catch (IOException e) {
            Log.e(TAG, userFile.getName() + " failed saving to file.");
            ErrorTextNotificationUtil.send(context, "Fatal Error", userFile.getName() + " failed saving to file.");
        }
    }

    /**
     * Reads a text file into a String. Will return an empty string if the file doesn't exist or if
     * an error was encountered.
     */
    private static String readFromDisk(File file) {
        final long length = file.length();
        // Zero-length files and files too large for an int-sized buffer both give an empty string,
        // which callers treat as a failed read.
        if (length < 1 || length > Integer.MAX_VALUE) {
            Log.w(TAG, "File is empty or huge: " + file);
            return "";
        }
        try (FileReader reader = new FileReader(file)) {
            final int len = (int) length;
            char[] buffer = new char[len];
            // A single read call; the string is built from however many chars it returned.
            final int read = reader.read(buffer);
            if (read != length) {
                Log.e(TAG,
                        "Incomplete read of " + file + ". Read chars " + read + " of " + length);
            }
            return new String(buffer, 0, read);
        } catch (Exception ex) {
            Log.e(TAG, "Failure reading " + file, ex);
            return "";
        }
    }
}
