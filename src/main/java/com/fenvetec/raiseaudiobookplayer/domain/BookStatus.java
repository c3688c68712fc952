/*
 * Lifecycle states of a book; Book reports UNOPEN when none is set.
 */
package com.fenvetec.raiseaudiobookplayer.domain;

public enum BookStatus {
    UNOPEN,
    READING,
    FINISHED,
    DELETED
}
