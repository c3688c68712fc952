/*
 * Shows toasts from any thread. Each send method wraps its Toast call in an ActionWrapper and
 * hands it to doInMainThread, which runs it immediately on the main thread or otherwise posts it
 * to a Handler on the main looper. The int overloads take a string resource id instead of text.
 */
package com.fenvetec.raiseaudiobookplayer.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastUtil {

    public static void sendLong(Context context, String message) {
        doInMainThread(new ActionWrapper() {
            @Override
            public void act() {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    public static void sendShort(Context context, String message) {
        doInMainThread(new ActionWrapper() {
            @Override
            public void act() {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void sendLong(Context context, int id) {
        doInMainThread(new ActionWrapper() {
            @Override
            public void act() {
                Toast.makeText(context, id, Toast.LENGTH_LONG).show();
            }
        });
    }

    public static void sendShort(Context context, int id) {
        doInMainThread(new ActionWrapper() {
            @Override
            public void act() {
                Toast.makeText(context, id, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private static void doInMainThread(ActionWrapper action) {

        // Equal loopers mean the caller is already on the main thread; from any other thread the
        // action is queued and runs after this method returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.act();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    action.act();
                }
            });
        }
    }

    public static void debugSendLong(Context context, String message) {
    }

    public static void debugSendShort(Context context, String message) {
    }

    public static void sendDebugTimerEnded(Context context, long oldTime, String info) {
    }

    /**
     * Callback holding the deferred toast call so doInMainThread can run it directly or from a
     * posted Runnable.
     */
    interface ActionWrapper {
        void act();
    }

}
