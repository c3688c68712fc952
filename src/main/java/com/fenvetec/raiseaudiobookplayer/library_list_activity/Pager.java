/*
 * Names the five library tabs and links each one to a fixed string value, used as the fragment
 * argument, and to its localized tab title.
 */
package com.fenvetec.raiseaudiobookplayer.library_list_activity;

import android.content.res.Resources;

import com.fenvetec.raiseaudiobookplayer.R;

enum Pager {
    ALL("ALL"),
    NEW("NEW"),
    GOING("GOING"),
    DONE("DONE"),
    BIN("BIN");

    private final String value;

    Pager(String value) {
        this.value = value;
    }

    /**
     * Looks through the constants in order and returns null for a string that no constant has,
     * including null itself.
     */
    public static Pager fromValue(String text) {
        for (Pager p : Pager.values()) {
            if (p.value.equals(text)) {
                return p;
            }
        }
        return null;
    }

    public String getValue() {
        return value;
    }

    /**
     * Each value maps to its own string resource; the default returns the raw value, and no
     * current constant reaches it.
     */
    public String getText(Resources resources) {
        switch (value) {
            case "ALL":
                return resources.getString(R.string.tab_all);
            case "NEW":
                return resources.getString(R.string.tab_new);
            case "GOING":
                return resources.getString(R.string.tab_going);
            case "DONE":
                return resources.getString(R.string.tab_done);
            case "BIN":
                return resources.getString(R.string.tab_bin);
            default:
                return value;
        }
    }
}
