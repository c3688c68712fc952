package com.fenvetec.raiseaudiobookplayer.services.validator;

import android.content.Context;

import com.fenvetec.raiseaudiobookplayer.services.CurrentBookProvider;
import com.fenvetec.raiseaudiobookplayer.services.persistence.DAOService;

public class DAOFileValidator {

    public static final int FIRST_LAUNCH = 0;
    public static final int HAS_CURRENT_BOOK = 1;
    public static final int NO_CURRENT_BOOK = 2;

    /**
     * Determines the state of the saved source paths and the current book.
     *
     * @param context context (non-null)
     * @return FIRST_LAUNCH | HAS_CURRENT_BOOK | NO_CURRENT_BOOK
     */
    public static int filesStateCheck(Context context) {
        // A null or empty path set counts as a first launch, and this is checked before the
        // current book.
        if (DAOService.getRootPathSet(context) == null
                || DAOService.getRootPathSet(context).isEmpty()) {
            return FIRST_LAUNCH;
        }

        if (CurrentBookProvider.hasCurrentBook(context)) {
            return HAS_CURRENT_BOOK;
        } else {
            return NO_CURRENT_BOOK;
        }
    }

    /**
     * Check if a source path has been saved, migrating the old
     * single-path storage to the path set if needed.
     *
     * @param context context (non-null)
     * @return true if no source path has been saved at all
     */
    public static boolean isSrcPathNullChecker(Context context) {
        // Returns true only when neither the old single path nor the path set is stored.
        boolean oldPathNull = DAOService.getOldRootPath(context) == null;
        boolean pathSetNull = DAOService.getRootPathSet(context).isEmpty();
        // If there's no saved src path at all.
        if (oldPathNull && pathSetNull) {
            return true;
        }

        // If old version of path storage system exists, but not the new one.
        if (!oldPathNull && pathSetNull) {
            // Side effect: migrates the old path into the set. If both already exist, nothing is
            // migrated.
            DAOService.updateToPathArrayStructure(context);
        }

        return false;
    }

}
