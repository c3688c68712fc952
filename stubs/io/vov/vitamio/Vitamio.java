/*
 * Stand-in for the Vitamio library's io.vov.vitamio.Vitamio.
 *
 * Vitamio is not served by any package registry this build can reach. The real class unpacks and
 * loads Vitamio's own native decoders; this stand-in's MediaPlayer hands decoding on to the host's
 * android.media.MediaPlayer, whose decoders are part of the platform, so there is nothing to set up
 * and the player is usable as soon as a context exists.
 */
package io.vov.vitamio;

import android.content.Context;

public final class Vitamio {

    private Vitamio() {
    }

    /**
     * Whether the player can be used. The host's media framework needs no initialisation, so this
     * only asks for a context to create players with.
     */
    public static boolean isInitialized(Context context) {
        return context != null;
    }
}
