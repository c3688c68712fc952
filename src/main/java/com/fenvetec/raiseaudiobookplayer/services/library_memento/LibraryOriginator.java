/*
 * Snapshots a Library as a JSON string through the app's Gson instance, so a restore builds a new
 * Library object rather than handing back the one that was saved. The originator keeps whichever
 * library was last set or restored.
 */
package com.fenvetec.raiseaudiobookplayer.services.library_memento;

import android.util.Log;

import com.fenvetec.raiseaudiobookplayer.RaiseApp;
import com.fenvetec.raiseaudiobookplayer.domain.Library;

public class LibraryOriginator {
    private Library library;

    public void setLibrary(Library library) {
        this.library = library;
    }

    public Memento saveToMemento() {
        return new Memento(library);
    }

    public Library restoreFromMemento(Memento memento) {
        library = memento.getSavedLibrary();
        return library;
    }

    public static class Memento {
        private String libraryJSON;

        public Memento(Library library) {
            // Serialized here at construction, so edits made to the library afterwards are not in
            // this snapshot.
            libraryJSON = RaiseApp.getGson().toJson(library);
            Log.d("Memento", "libraryJSON length: " + libraryJSON.length());
        }

        private Library getSavedLibrary() {
            return RaiseApp.getGson().fromJson(libraryJSON, Library.class);
        }
    }
}
