package com.fenvetec.raiseaudiobookplayer;

import android.app.Application;

import com.google.gson.Gson;

/**
 * The application class named in the manifest. It holds the one Gson that reads and writes every
 * saved object (library, current book, source list, EQ sets). Gson is thread-safe, so the saving
 * thread and the main thread share it.
 */
public class RaiseApp extends Application {

    /**
     * Built with the class rather than in onCreate, so code that runs without the application
     * object, such as a memento made on a worker thread, still gets it.
     */
    private static final Gson gson = new Gson();

    public static Gson getGson() {
        return gson;
    }
}
