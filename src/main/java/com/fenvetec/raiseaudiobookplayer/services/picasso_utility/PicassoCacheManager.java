/*
 * Builds a Picasso instance whose memory cache is an LruCache held in a static field, installs it
 * as Picasso's global singleton, and lets callers empty that cache later. create must run before
 * clear; otherwise picassoCache is still null, and clear's resulting exception is caught and
 * logged.
 */
package com.fenvetec.raiseaudiobookplayer.services.picasso_utility;

import android.content.Context;
import android.util.Log;

import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;

public class PicassoCacheManager {

    private static final String TAG = PicassoCacheManager.class.getName();
    private static LruCache picassoCache;
    private static boolean tryInitialized = false;

    /**
     * Installs a Picasso singleton backed by a clearable memory cache; only attempted once.
     */
    public static void create(Context context) {
        if (!tryInitialized) {
            Picasso.Builder builder = new Picasso.Builder(context);
            picassoCache = new LruCache(context);
            builder.memoryCache(picassoCache);
            try {
                Picasso.setSingletonInstance(builder.build());
            } catch (IllegalStateException e) {
                Log.e(TAG, e.toString());
            }
            // Set even when installing the singleton threw, so later calls never build another
            // builder or cache.
            tryInitialized = true;
        }
    }

    public static void clear() {
        try {
            picassoCache.clear();
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

}
