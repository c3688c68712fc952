/*
 * Which equalizer settings a book uses; Book infers CUSTOM or DEFAULT when unset.
 */
package com.fenvetec.raiseaudiobookplayer.domain;

public enum EQSetStatus {
    DEFAULT, USER_DEFAULT, PRESET, CUSTOM
}
