package com.fenvetec.raiseaudiobookplayer.services.validator;

import com.fenvetec.raiseaudiobookplayer.domain.Book;

import java.io.File;

public class BookValidator {

    /**
     * Check if a Book Object contains appropriate values.
     *
     * @param book (non-null)
     * @return true if Book is valid, false otherwise
     */
    public static boolean isBookValid(Book book) {
        // A missing name, directory or track list makes the book invalid before any file is
        // touched.
        if (book.getBookName() == null || book.getBookDirUri() == null || book.getTracks() == null) {
            return false;
        }
        if (book.getTracks().isEmpty()) {
            // A book with no tracks only needs its directory to exist.
            return new File(book.getBookDirUri()).exists();
        } else {
            // getCurrentTrackNum() must be a valid index into the track list, or get() throws
            // instead of returning false.
            return new File(
                    book.getTracks().get(book.getCurrentTrackNum()).getTrackUri()
            ).exists();
        }
    }

    /**
     * Check if a Book Object contains appropriate values.
     *
     * @param book (non-null)
     * @param trackNum index of the track whose file is checked
     * @return true if Book is valid, false otherwise
     */
    public static boolean isBookValid(Book book, int trackNum) {
        if (book.getBookName() == null || book.getBookDirUri() == null || book.getTracks() == null) {
            return false;
        }
        if (book.getTracks().isEmpty()) {
            return new File(book.getBookDirUri()).exists();
        } else {
            // trackNum must be within the track list, or get() throws.
            return new File(
                    book.getTracks().get(trackNum).getTrackUri()
            ).exists();
        }
    }

}
