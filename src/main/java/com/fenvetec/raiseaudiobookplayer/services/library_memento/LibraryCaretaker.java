/*
 * Keeps a static last-in-first-out history of library snapshots. pushLibrary stores a JSON copy
 * through the one shared originator, and popLibrary rebuilds the newest one, or returns null when
 * none remain.
 */
package com.fenvetec.raiseaudiobookplayer.services.library_memento;

import com.fenvetec.raiseaudiobookplayer.domain.Library;
import com.fenvetec.raiseaudiobookplayer.services.builder.MediaInfoExtractorService;

import java.util.Stack;

public class LibraryCaretaker {

    private static Stack<LibraryOriginator.Memento> savedLibraries = new Stack<>();
    private static LibraryOriginator originator = new LibraryOriginator();

    public static boolean isEmpty() {
        return savedLibraries.empty();
    }

    public static void clear() {
        savedLibraries.clear();
    }

    public static void pushLibrary(Library library) {
        // Clears the extractor's continue flag before each snapshot is taken.
        MediaInfoExtractorService.shouldContinue.set(false);
        originator.setLibrary(library);
        savedLibraries.push(originator.saveToMemento());
    }

    public static Library popLibrary() {
        if (savedLibraries.empty()) return null;
        return originator.restoreFromMemento(savedLibraries.pop());
    }

}
