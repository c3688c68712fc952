/*
 * Named chapter that records its start both as a millisecond startTime, read by single-track
 * books, and as a Point, read by multi-track books.
 */
package com.fenvetec.raiseaudiobookplayer.domain;

public class Chapter implements BookInnerMark {
    private String title;
    private int startTime;//ms
    private Point point;

    public String getTitle() {
        if (title == null) return "";
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getStartTime() {
        return startTime;
    }

    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }

    public Point getPoint() {
        if (point == null) point = new Point(0, 0);
        return point;
    }

    public void setPoint(Point point) {
        this.point = point;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Chapter chapter = (Chapter) o;

        // Equality on title, startTime and point is what indexOf relies on in Book's chapter
        // lookups; chapters equal in all three count as the same one.
        if (startTime != chapter.startTime) return false;
        if (title != null ? !title.equals(chapter.title) : chapter.title != null) return false;
        return point != null ? point.equals(chapter.point) : chapter.point == null;

    }

    @Override
    public int hashCode() {
        int result = title != null ? title.hashCode() : 0;
        result = 31 * result + startTime;
        result = 31 * result + (point != null ? point.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Chapter{" +
                "title='" + title + '\'' +
                ", startTime=" + startTime +
                '}';
    }
}
