/*
 * Orders tracks by plain URI string comparison, so "10.mp3" sorts before "2.mp3".
 */
package com.fenvetec.raiseaudiobookplayer.services.builder.sorter.track;

import com.fenvetec.raiseaudiobookplayer.domain.Track;

import java.util.Comparator;

public class LexiTrackComparator implements Comparator<Track> {

    @Override
    public int compare(Track t1, Track t2) {
        return t1.getTrackUri().compareTo(t2.getTrackUri());
    }
}
