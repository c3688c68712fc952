/*
 * Defines one shared string key, "autoPlay", for other classes.
 */
package com.fenvetec.raiseaudiobookplayer;

public class Constants {


    public static final String AUTO_START_PLAYBACK = "autoPlay";
}
