/*
 * Runs every save on one background thread, so queued writes execute one at a time in submission
 * order. Each task picks its payload by key: the library and current book are serialized from
 * DAOService's caches when the task runs, not when it is queued, while the source list is the list
 * passed in. Each payload goes first to the shared-preferences backup and then to its file. An
 * unknown key does nothing.
 */
package com.fenvetec.raiseaudiobookplayer.services.persistence;

import android.content.Context;
import android.os.SystemClock;

import com.google.gson.Gson;
import com.fenvetec.raiseaudiobookplayer.RaiseApp;
import com.fenvetec.raiseaudiobookplayer.domain.SourcePath;
import com.fenvetec.raiseaudiobookplayer.util.ToastUtil;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

class FileSavingServiceV2 {

    public static final String SRC_PATH_LIST = "SRC_PATH_LIST";
    /**
     * With one thread, a later save of the same key can never overtake an earlier one.
     */
    private static final ExecutorService single = Executors.newSingleThreadExecutor();

    public static Future<?> enqueueWork(final Context context, final String savingObjectKey, final ArrayList<SourcePath> rootPathList) {
        return single.submit(() -> {
            final long startTime = SystemClock.elapsedRealtime();
            Gson gson = RaiseApp.getGson();
            String jsonString;
            if (DAOService.USER_LIBRARY.equals(savingObjectKey)) {
                jsonString = gson.toJson(DAOService.getLibrary(context));
                BackupService.writeToBackup(context, savingObjectKey, jsonString);
                DAOService.writeObjectToDisk(context, savingObjectKey, jsonString);
                ToastUtil.sendDebugTimerEnded(context, startTime, "Lib save in: ");
            } else if (DAOService.USER_CURRENT_BOOK.equals(savingObjectKey)) {
                jsonString = gson.toJson(DAOService.getCurrentBook(context));
                BackupService.writeToBackup(context, savingObjectKey, jsonString);
                DAOService.writeObjectToDisk(context, savingObjectKey, jsonString);
            } else if (SRC_PATH_LIST.equals(savingObjectKey)) {
                jsonString = gson.toJson(rootPathList);
                // Stored under DAOService's file and backup key rather than SRC_PATH_LIST, so
                // getSrcList finds it.
                BackupService.writeToBackup(context, DAOService.USER_SRC_PATH_FILES_List, jsonString);
                DAOService.writeObjectToDisk(context, DAOService.USER_SRC_PATH_FILES_List, jsonString);
            }
        });
    }
}
