/*
 * Checks how SourcePathProcessor groups files into books. Folders named Book1 and Book10 must stay
 * separate books, both after a sync and when the processor is fed a crawl list directly. A file in
 * a new subfolder of a one-track book must join that book once, and the current book's position
 * must survive the sync.
 */
package com.fenvetec.raiseaudiobookplayer.services.builder;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.fenvetec.raiseaudiobookplayer.TestHost;
import com.fenvetec.raiseaudiobookplayer.domain.Book;
import com.fenvetec.raiseaudiobookplayer.domain.SourcePath;
import com.fenvetec.raiseaudiobookplayer.services.CurrentBookProvider;
import com.fenvetec.raiseaudiobookplayer.services.persistence.DAOService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SourcePathProcessorTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestHost.restartProcess();
    }

    @Test
    public void foldersWhoseNamesArePrefixesOfOthersStaySeparateBooks() throws Exception {
        File book1 = TestHost.audio("Lib/Book1/a.flac").getParentFile();
        TestHost.audio("Lib/Book1/b.flac");
        // Book10 exists but is empty at the first build, so it is not yet a book.
        File book10 = new File(book1.getParent(), "Book10");
        book10.mkdirs();
        TestHost.library(book1.getParent());
        // A file comes into the empty Book10; the sync makes it a book of its own.
        TestHost.audio("Lib/Book10/c.flac");
        // The sync runs after c.flac arrives; Book1 keeps its two tracks and Book10 gets one, even
        // though "Book1" is a prefix of "Book10".
        LibraryBuilder.updateLibrary(app);
        assertEquals(2, DAOService.getLibrary(app).getBooks().size());
        assertEquals(2, DAOService.getLibrary(app).findBookByBookUri(book1.getPath()).getTracks().size());
        assertEquals(1, DAOService.getLibrary(app).findBookByBookUri(book10.getPath()).getTracks().size());
        // The first build, with Book1 crawled before Book10.
        ArrayList<SourcePath> crawl = new ArrayList<>();
        for (File book : new File[]{book1, book10}) {
            crawl.add(new SourcePath(book.getPath(), true));
            crawl.addAll(LibraryBuilder.crawlerSourceFiles(book));
        }
        // updateState(app) returns the processor that builds the books; books.get(0) is Book1 with
        // its two tracks.
        ArrayList<Book> books = new SourcePathProcessor().updateState(app).buildBooksFromPaths(crawl);
        assertEquals(2, books.size());
        assertEquals(2, books.get(0).getTracks().size());
    }

    @Test
    public void aFileInANewSubfolderOfAOneTrackBookJoinsItOnceAndTheBookKeepsItsPlace() throws Exception {
        // Saga starts with one track and an empty Extra subfolder.
        File saga = TestHost.audio("Lib/Saga/01.flac").getParentFile();
        new File(saga, "Extra").mkdirs();
        TestHost.library(saga.getParent());
        // Saga becomes the current book at position 700 before the new file appears.
        CurrentBookProvider.saveAndSetNewCurrentBook(app, saga.getPath());
        CurrentBookProvider.setCurrentPosition(app, 700);
        TestHost.audio("Lib/Saga/Extra/02.flac");
        LibraryBuilder.updateLibrary(app);
        // After the sync, the current book has 01 and Extra/02 once each, and its position is
        // still 700.
        assertEquals(2, CurrentBookProvider.getTracks(app).size());
        assertEquals(700, CurrentBookProvider.getCurrentPosition(app));
    }
}
