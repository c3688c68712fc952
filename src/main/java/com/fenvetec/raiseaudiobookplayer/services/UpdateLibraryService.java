package com.fenvetec.raiseaudiobookplayer.services;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.fenvetec.raiseaudiobookplayer.services.builder.LibraryBuilder;
import com.fenvetec.raiseaudiobookplayer.services.builder.MediaInfoExtractorService;

public class UpdateLibraryService {

    public static void runInBackground(final Context context) {
        // Each call starts its own thread, so the library update and then media extraction run in
        // order off the caller's thread; the thread ends once they are done.
        HandlerThread handlerThread = new HandlerThread("UpdateLibraryThread");
        handlerThread.start();

        new Handler(handlerThread.getLooper()).post(() -> {
            LibraryBuilder.updateLibrary(context);
            MediaInfoExtractorService.start(context);
            handlerThread.quitSafely();
        });
    }

    /**
     * Same two steps, but on the caller's thread, blocking until both return.
     */
    public static void run(final Context context) {
        LibraryBuilder.updateLibrary(context);
        MediaInfoExtractorService.start(context);
    }
}
