/*
 * Enumerates three skip targets: TRACK, BOOKMARK and CHAPTER.
 */
package com.fenvetec.raiseaudiobookplayer.domain;

public enum SkipToStatus {
    TRACK, BOOKMARK, CHAPTER;
}
