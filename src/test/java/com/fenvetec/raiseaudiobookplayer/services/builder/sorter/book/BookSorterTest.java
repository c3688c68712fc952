/*
 * Checks each BookSorter mode on the same list. Four books are built with set modification times,
 * two authors and two last-played dates. sorted() reorders the list in place, so each sort starts
 * from the previous order. A second test renames a book to the empty string and checks that it
 * sorts first whatever the input order.
 */
package com.fenvetec.raiseaudiobookplayer.services.builder.sorter.book;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.fenvetec.raiseaudiobookplayer.TestHost;
import com.fenvetec.raiseaudiobookplayer.domain.Book;
import com.fenvetec.raiseaudiobookplayer.library_list_activity.LibraryActions;
import com.fenvetec.raiseaudiobookplayer.services.builder.LibraryBuilder;
import com.fenvetec.raiseaudiobookplayer.services.persistence.DAOService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BookSorterTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Sorts the given list in place and returns the book names in the new order.
     */
    private List<String> sorted(List<Book> books, BookSorter.Mode mode) {
        new BookSorter().sort(books, mode);
        List<String> names = new ArrayList<>();
        for (Book book : books) names.add(book.getBookName());
        return names;
    }

    @Test
    public void eachOrderPutsTheBooksWhereItSays() throws Exception {
        TestHost.restartProcess();
        // Folder books Eco and Mann, single-file books Camus and Woolf; files modified in the order Mann, Woolf, Camus, Eco.
        long second = 1000;
        TestHost.audio("Lib/Mann/1.flac").setLastModified(1000 * second);
        TestHost.audio("Lib/Woolf.flac").setLastModified(2000 * second);
        TestHost.audio("Lib/Camus.flac").setLastModified(3000 * second);
        TestHost.audio("Lib/Eco/1.flac").setLastModified(4000 * second);
        // Eco/2.flac keeps the current clock time as its modification time, later than every set
        // time; root is Lib.
        String root = TestHost.audio("Lib/Eco/2.flac").getParentFile().getParent();
        // Builds books from Lib: Eco and Mann as folder books, Camus and Woolf as single-file
        // books.
        LibraryBuilder.addNewPath(app, root);
        List<Book> books = DAOService.getLibrary(app).getBooks();
        for (Book book : books) {
            // Only Mann and Woolf get an author and a last-played date; Camus and Eco have
            // neither.
            if (book.getBookName().equals("Mann")) { book.setAuthor("Thomas"); book.setLastPlayed(new Date(1000)); }
            if (book.getBookName().equals("Woolf")) { book.setAuthor("Virginia"); book.setLastPlayed(new Date(2000)); }
        }
        // NAME orders by name alphabetically.
        assertEquals(Arrays.asList("Camus", "Eco", "Mann", "Woolf"), sorted(books, BookSorter.Mode.NAME));
        // AUTHOR puts Thomas, then Virginia, ahead of the books without an author.
        assertEquals(Arrays.asList("Mann", "Woolf", "Camus", "Eco"), sorted(books, BookSorter.Mode.AUTHOR));
        // FILE_MANAGER lists folder books (Eco, Mann) before single-file books (Camus, Woolf),
        // each group alphabetical.
        assertEquals(Arrays.asList("Eco", "Mann", "Camus", "Woolf"), sorted(books, BookSorter.Mode.FILE_MANAGER));
        // TIMESTAMP puts the newest first: Eco holds the newest file, then Camus at 3000 s, Woolf
        // at 2000 s and Mann at 1000 s.
        assertEquals(Arrays.asList("Eco", "Camus", "Woolf", "Mann"), sorted(books, BookSorter.Mode.TIMESTAMP));
        // LAST_PLAYED puts Woolf (2000 ms) before Mann (1000 ms), then Camus and Eco, which were
        // never played.
        assertEquals(Arrays.asList("Woolf", "Mann", "Camus", "Eco"), sorted(books, BookSorter.Mode.LAST_PLAYED));
    }

    @Test
    public void aBookRenamedToNothingHasOnePlaceInTheNameOrder() throws Exception {
        TestHost.restartProcess();
        // The parent of Camus.flac, the Lib root that also holds the Eco folder.
        String root = TestHost.audio("Lib/Camus.flac").getParent();
        TestHost.audio("Lib/Eco/1.flac");
        LibraryBuilder.addNewPath(app, root);
        // Eco is renamed to the empty string through the same action the library list uses.
        new LibraryActions(app).OnBook.updateBookName(DAOService.getLibrary(app).findBookByBookUri(root + "/Eco"), "");
        List<Book> books = new ArrayList<>(DAOService.getLibrary(app).getBooks());
        // The empty name sorts before "Camus".
        assertEquals(Arrays.asList("", "Camus"), sorted(books, BookSorter.Mode.NAME));
        Collections.reverse(books);
        // Sorting the reversed list gives the same result, so the order does not depend on input
        // order.
        assertEquals(Arrays.asList("", "Camus"), sorted(books, BookSorter.Mode.NAME));
    }
}
