/*
 * Pairs a position with a track number; two points are equal only when both fields match, so
 * points can serve as hash keys.
 */
package com.fenvetec.raiseaudiobookplayer.domain;

public class Point {
	private int position;
	private int trackNum;
	
	public Point(int position, int trackNum) {
		this.position = position;
		this.trackNum = trackNum;
	}

	public int getPosition() {
		return position;
	}
	public void setPosition(int position) {
		this.position = position;
	}
	public int getTrackNum() {
		return trackNum;
	}
	public void setTrackNum(int trackNum) {
		this.trackNum = trackNum;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		Point point = (Point) o;

		if (position != point.position) return false;
		return trackNum == point.trackNum;
	}

	@Override
	public int hashCode() {
		// Combines fields as 31 * position + trackNum, so position 2 and track 5 give 67; the
		// setters change this value, so a point should not be changed while held in a hash set or
		// map.
		int result = position;
		result = 31 * result + trackNum;
		return result;
	}

	@Override
	public String toString() {
		return "Point{" +
				"position=" + position +
				", trackNum=" + trackNum +
				'}';
	}
}
