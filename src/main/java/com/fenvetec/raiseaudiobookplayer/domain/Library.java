/*
 * Keeps the player's books in a copy-on-write list and offers queries and bulk updates over them.
 * Callers get filtered copies by status, lookups by folder or track URI, and picks such as the
 * first unopened book or the second by last-played order. Equalizer status is changed in bulk by
 * book status, by current EQ status or by having a custom set. Removal by source paths collects
 * matches first and deletes them afterwards, pruning tracks and dropping books left empty.
 */
package com.fenvetec.raiseaudiobookplayer.domain;

import com.fenvetec.raiseaudiobookplayer.services.builder.LibraryBuilder;
import com.fenvetec.raiseaudiobookplayer.services.builder.sorter.book.BookSorter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class Library {
    /**
     * Replaced rather than cleared by setBooks, so a list obtained earlier from getBooks stops
     * reflecting the library after that call.
     */
    private CopyOnWriteArrayList<Book> books;

    public Library() {
        books = new CopyOnWriteArrayList<>();
    }

    public CopyOnWriteArrayList<Book> getBooks() {
        if (books == null) {
            books = new CopyOnWriteArrayList<>();
        }
        return books;
    }

    public void addBook(Book book) {
        books.add(book);
    }

    public void addBooks(ArrayList<Book> books) {
        this.books.addAll(books);
    }

    /**
     * Copies the given elements into a fresh list, so later edits to the argument list do not
     * reach the library.
     */
    public void setBooks(ArrayList<Book> _books) {
        books = new CopyOnWriteArrayList<>();
        books.addAll(_books);
    }

    /**
     * Builds a new list in library order, so callers may change the result without touching the
     * library.
     */
    public ArrayList<Book> getBooksByState(BookStatus bookStatus) {
        ArrayList<Book> b = new ArrayList<>();
        for(int i=0; i<books.size(); i++)
            if (bookStatus == books.get(i).getBookStatus()) b.add(books.get(i));
        return b;
    }

    public ArrayList<Book> getAllBooksExceptDeleted() {
        ArrayList<Book> b = new ArrayList<>();
        for(int i=0; i<books.size(); i++)
            if (books.get(i).getBookStatus() != BookStatus.DELETED) b.add(books.get(i));
        return b;
    }


    /**
     * Collects source paths under rootPath with LibraryBuilder and hands them to
     * removeBooksBySourcePaths.
     */
    public void deleteBooksByRootPath(String rootPath) {
        File rootDir = new File(rootPath);
        ArrayList<SourcePath> sourcePath = LibraryBuilder.crawlerSourceFiles(rootDir);
        removeBooksBySourcePaths(sourcePath);
    }

    /**
     * Works in two passes, recording matches first and removing them afterwards, so the list is
     * not changed mid-scan. A book with no tracks matches on its folder URI; otherwise each of its
     * tracks matches on its own URI. Example: a book with tracks t1 and t2, given paths holding
     * t1, keeps only t2, but if both match, the book itself is dropped.
     */
    public void removeBooksBySourcePaths(ArrayList<SourcePath> sourcePaths) {
        Map<Book, Set<Track>> booksWithSelectedTrack = new HashMap<>();
        Set<Book> deletedBooks = new HashSet<>();
        for(int i=0; i<books.size(); i++){
            if(books.get(i).getTracks().isEmpty()) {
                for (int j = 0; j < sourcePaths.size(); j++)
                    if (books.get(i).getBookDirUri().equals(sourcePaths.get(j).getPath())) {
                        deletedBooks.add(books.get(i));
                    }
            }
            else {
                Set<Track> removeTracks = new HashSet<>();
                for(int j=0; j<books.get(i).getTracks().size(); j++) {
                    for (int k = 0; k < sourcePaths.size(); k++)
                        if (books.get(i).getTracks().get(j).getTrackUri().equals(sourcePaths.get(k).getPath())) {
                            removeTracks.add(books.get(i).getTracks().get(j));
                        }
                }
                if(!removeTracks.isEmpty()) booksWithSelectedTrack.put(books.get(i), removeTracks);
            }
        }
        books.removeAll(deletedBooks);
        for(Map.Entry<Book, Set<Track>> entry : booksWithSelectedTrack.entrySet()) {
            if(entry.getKey() == null) continue;
            entry.getKey().getTracks().removeAll(entry.getValue());
            // A book whose every track was removed is taken out of the library as well.
            if(entry.getKey().getTracks().isEmpty()){
                books.remove(entry.getKey());
            }
        }
    }


    /**
     * Only books still UNOPEN get the new EQ status; opened books keep theirs.
     */
    public void setNewBooksToEQSetStatus(EQSetStatus EQStatus){
        for (Book book : books) {
            if (book.getBookStatus() == BookStatus.UNOPEN){
                book.setEqSetStatus(EQStatus);
            }
        }
    }


    public void setBooksEQFromTo(EQSetStatus fromEQSetStatus, EQSetStatus toEQSetStatus){
        for (Book book : books) {
            if (book.getEqSetStatus() == fromEQSetStatus){
                book.setEqSetStatus(toEQSetStatus);
            }
        }
    }

    /**
     * Any book with a custom EQ set is switched to CUSTOM, whatever its current EQ status.
     */
    public void setBooksEQToCustom(){
        for (Book book : books) {
            if (book.getCustomEQSet() != null) {
                book.setEqSetStatus(EQSetStatus.CUSTOM);
            }
        }
    }

    /**
     * Returns the first book whose folder URI equals bookUri exactly, or null when none does or
     * bookUri is null.
     */
    public Book findBookByBookUri(String bookUri){
        if(bookUri == null)return null;
        for (Book book : books) {
            if (bookUri.equals(book.getBookDirUri())) {
                return book;
            }
        }
        return null;
    }

    /**
     * Matches books whose folder holds the track and skips single-track books. With "/a" and
     * "/a/b" both holding "/a/b/c.mp3", the longer "/a/b" wins; "/a/b1" holds none of it.
     */
    public Book findBookForNewTrackUri(String trackUri){
        ArrayList<Book> candidate = new ArrayList<>();
        for (Book book : books) {
            if (!book.hasOneTrack() && trackUri.startsWith(book.getBookDirUri() + "/")) {
                candidate.add(book);
            }
        }
        if(candidate.size() == 0) return null;
        else if(candidate.size() == 1) return candidate.get(0);
        else {
            // Sorts ascending by folder URI length and takes the last, the deepest folder;
            // Collections.sort is stable, so among equal lengths the later book in library order
            // wins.
            Collections.sort(candidate, new Comparator<Book>() {
                @Override
                public int compare(Book o1, Book o2) {
                    return Integer.compare(o1.getBookDirUri().length(), o2.getBookDirUri().length());
                }
            } );
            return candidate.get(candidate.size() - 1);
        }
    }

    public boolean removeBook(Book book) {
        return books.remove(book);
    }

    public void cleanupEmptyBook(){
        ArrayList<Book> emptyBooks = new ArrayList<>();
        for (Book book : books) {
            // Books without tracks are dropped unless their folder URI matches
            // LibraryBuilder.trackPattern; those are kept.
            if (book.getTracks().isEmpty() && !LibraryBuilder.trackPattern.matcher(book.getBookDirUri()).matches()) {
                emptyBooks.add(book);
            }
        }
        books.removeAll(emptyBooks);
    }

    /**
     * Returns the first UNOPEN book in list order, or null.
     */
    public Book findNewBook() {
        for(Book b :books){
            if(BookStatus.UNOPEN.equals(b.getBookStatus())) return b;
        }
        return null;
    }


    public Book find2ndLatestBook() {
        if(books.size() <= 1) return null;
        // Sorts a copy, so the library's own order is left unchanged; index 1 is the second book
        // in LAST_PLAYED order.
        List<Book> list = new ArrayList<Book>(books);
        BookSorter bookSorter = new BookSorter();
        bookSorter.sort(list, BookSorter.Mode.LAST_PLAYED);
        return list.get(1);
    }
}
