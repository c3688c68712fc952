package com.fenvetec.raiseaudiobookplayer.services.persistence;

import android.content.Context;
import android.content.SharedPreferences;

//class used by DAOService to store objects to shared prefs for recovery if file read loading should fail.
class BackupService {

    /**
     * All backups share one private preferences file, and the key selects the object.
     */
    private static final String BACKUP_SERVICE = "BACKUP_SERVICE";

    //Writes a JSON string representation of an object to shared prefs.
    static void writeToBackup(Context context, String key, String jsonObject) {
        SharedPreferences backup_service_prefs_file = context.getSharedPreferences(BACKUP_SERVICE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = backup_service_prefs_file.edit();
        // apply() updates memory at once and writes the file in the background. The first save of
        // a key is what makes hasBackup true.
        editor.putString(key, jsonObject).apply();
    }

    //Reads a JSON string representation of a given object from shared preferences.
    static String readFromBackup(Context context, String key) {
        SharedPreferences backup_service_prefs_file = context.getSharedPreferences(BACKUP_SERVICE, Context.MODE_PRIVATE);
        // Returns null for a key that was never written, and the recovery readers in DAOService
        // then yield a null object.
        return backup_service_prefs_file.getString(key, null);
    }

    static void clearBackup(Context context, String key) {
        SharedPreferences backup_service_prefs_file = context.getSharedPreferences(BACKUP_SERVICE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = backup_service_prefs_file.edit();
        editor.remove(key);
        // commit() blocks until the removal is written, so a file deletion that follows cannot
        // race with it.
        editor.commit();
    }

    /**
     * DAOService uses this to decide whether to try recovery when the main file is missing.
     */
    static boolean hasBackup(Context context, String key) {
        SharedPreferences backup_service_prefs_file = context.getSharedPreferences(BACKUP_SERVICE, Context.MODE_PRIVATE);
        return backup_service_prefs_file.contains(key);
    }
}
