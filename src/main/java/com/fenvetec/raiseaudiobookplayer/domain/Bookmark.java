/*
 * Marks a point in a book with a date and free-text notes, and orders bookmarks by track then
 * position, the ascending order that Book.getCurrentBookmarkNum's backward scan expects.
 */
package com.fenvetec.raiseaudiobookplayer.domain;

import java.util.Date;

public class Bookmark implements Comparable<Bookmark>, BookInnerMark {
    private Point point;
    private Date date;
    private String notes = "";

    public Bookmark(Point point, Date date, String notes) {
        this.point = point;
        this.date = date;
        this.notes = notes;
    }

    public Point getPoint() {
        if (point == null) point = new Point(0, 0);
        return point;
    }

    public void setPoint(Point point) {
        this.point = point;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getNotes() {
        if (notes == null) return "";
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    /**
     * Two bookmarks at the same point compare as 0.
     */
    @Override
    public int compareTo(Bookmark o) {
        // Starts at 1 and lowers it: the same track compares by position, different tracks by
        // track number, where <= acts as < since equal tracks never reach that branch. The first
        // getPoint call fills a null point, so the later direct reads of point see a value. Date
        // and notes are ignored, so this can return 0 for bookmarks that equals treats as
        // different.
        int result = 1;
        if (getPoint().getTrackNum() == o.getPoint().getTrackNum()) {
            if (point.getPosition() < o.getPoint().getPosition()) result = -1;
            else if (point.getPosition() == o.getPoint().getPosition()) result = 0;
        } else {
            if (point.getTrackNum() <= o.getPoint().getTrackNum()) result = -1;
        }

        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Bookmark bookmark = (Bookmark) o;

        // Unlike compareTo, equals and hashCode also include date and notes.
        if (point != null ? !point.equals(bookmark.point) : bookmark.point != null) return false;
        if (date != null ? !date.equals(bookmark.date) : bookmark.date != null) return false;
        return notes != null ? notes.equals(bookmark.notes) : bookmark.notes == null;

    }

    @Override
    public int hashCode() {
        int result = point != null ? point.hashCode() : 0;
        result = 31 * result + (date != null ? date.hashCode() : 0);
        result = 31 * result + (notes != null ? notes.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Bookmark{" +
                "point=" + point +
                ", date=" + date +
                ", notes='" + notes + '\'' +
                '}';
    }
}
