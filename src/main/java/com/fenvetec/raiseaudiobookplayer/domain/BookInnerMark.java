package com.fenvetec.raiseaudiobookplayer.domain;

/**
 * Provide a marker for all the elements in the Book candidates.
 */
public interface BookInnerMark {
}
