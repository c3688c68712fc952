/*
 * Stand-in for Firebase Crashlytics' com.google.firebase.crashlytics.FirebaseCrashlytics.
 *
 * The real client sends crash reports to a remote Firebase project, which needs the project's
 * configuration and a network service that a build or test run here does not have. This stand-in
 * keeps the calls the app makes and writes them to the Android log instead.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {

    private static final String TAG = "Crashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    /** Logs a message that would go with the next crash report. */
    public void log(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    /** Logs a caught exception with its stack trace. */
    public void recordException(Throwable throwable) {
        Log.e(TAG, "Non-fatal exception", throwable);
    }
}
