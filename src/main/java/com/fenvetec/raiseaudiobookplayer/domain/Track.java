package com.fenvetec.raiseaudiobookplayer.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * One audio file of a folder book. trackUri is the file's absolute path, trackName is the path
 * relative to the book folder with its leading "/", e.g. "/CD1/01.mp3". Equality and hash use
 * only trackUri, so a book finds a track again by its file.
 */
public class Track implements BookInnerMark {
    private String trackUri;
    private String trackName;
    private int duration;//ms
    private int currentPosition;//ms
    private List<Chapter> chapters = new ArrayList<>();

    public String getTrackUri() {
        return trackUri;
    }

    public void setTrackUri(String trackUri) {
        this.trackUri = trackUri;
    }

    public String getTrackName() {
        return trackName;
    }

    public void setTrackName(String trackName) {
        this.trackName = trackName;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    public void setCurrentPosition(int currentPosition) {
        this.currentPosition = currentPosition;
    }

    public List<Chapter> getChapters() {
        // JSON saved without chapters, or with a null list, leaves the field null. An empty list
        // is stored in its place, so what callers add to it is kept.
        if (chapters == null) chapters = new ArrayList<>();
        return chapters;
    }

    public void setChapters(List<Chapter> chapters) {
        this.chapters = chapters;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Track track = (Track) o;

        return trackUri != null ? trackUri.equals(track.trackUri) : track.trackUri == null;
    }

    @Override
    public int hashCode() {
        return trackUri != null ? trackUri.hashCode() : 0;
    }
}
