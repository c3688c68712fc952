/*
 * Reorders a list of books in place by a chosen Mode. Each private routine either sorts an array
 * copy, or splits the books into two groups, sorts each group and appends them one after the
 * other. Every routine ends by clearing and refilling the caller's list, so that list must be
 * modifiable. compareName and comparePath are the shared tie-breakers, and all string comparisons
 * are case-sensitive.
 */
package com.fenvetec.raiseaudiobookplayer.services.builder.sorter.book;

import android.text.TextUtils;

import com.fenvetec.raiseaudiobookplayer.domain.Book;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class BookSorter {

    /**
     * Selects the ordering that sort applies; each constant maps to exactly one private routine.
     */
    public enum Mode{
        NAME(),
        AUTHOR(),
        TIMESTAMP(),
        FILE_MANAGER(),
        LAST_PLAYED();
    }

    public void sort(List<Book> books, Mode mode){
        switch(mode){
            case NAME: sortByName(books); break;
            case AUTHOR: sortByAuthor(books); break;
            case TIMESTAMP: sortLastModified(books); break;
            case FILE_MANAGER: sortByFileTypesAndPath(books); break;
            case LAST_PLAYED: sortByLastPlayed(books); break;
        }
    }

    // Sort by last played with un-played items after played, and those two sorted individually
    private void sortByLastPlayed(List<Book> books){

        // Books with a last-played value go first, newest play first; never-played books follow,
        // ordered by name.
        List<Book> played = new ArrayList<>();
        List<Book> unplayed = new ArrayList<>();

        for(Book book : books){
            if(book.getLastPlayed()!=null){
                played.add(book);
            }else{
                unplayed.add(book);
            }
        }

        Collections.sort(played, new Comparator<Book>() {
            @Override
            public int compare(Book b1, Book b2) {
                int roughCompare = b1.getLastPlayed().compareTo(b2.getLastPlayed());
                // Negating flips ascending to descending, so a book played later sorts ahead of
                // one played earlier.
                return roughCompare==0 ? 0 : -roughCompare; // Reverse date sort
            }
        });
        Collections.sort(unplayed, new Comparator<Book>() {
            @Override
            public int compare(Book b1, Book b2) {
                return compareName(b1, b2);
            }
        });

        books.clear();
        books.addAll(played);
        books.addAll(unplayed);
    }

    // Sorts by folder based books and then single track books by path
    private void sortByFileTypesAndPath(List<Book> books){

        // Single-track books all go after folder-based ones, and each group is ordered by its URI
        // string.
        List<Book> folderBased = new ArrayList<>();
        List<Book> singleTrack = new ArrayList<>();

        for(Book book : books){
            if(book.isSingleTrackAsBook()){
                singleTrack.add(book);
            }else{
                folderBased.add(book);
            }
        }

        Comparator comparator = new Comparator<Book>() {
            @Override
            public int compare(Book b1, Book b2) {
                return comparePath(b1, b2);
            }
        };

        Collections.sort(folderBased, comparator);
        Collections.sort(singleTrack, comparator);

        books.clear();
        books.addAll(folderBased);
        books.addAll(singleTrack);
    }

    // Lexical sort by book name, using uri as fallback
    private void sortByName(List<Book> books){
        // Arrays.sort on objects is stable, so books with equal names keep their relative input
        // order.
        Book[] bookArray = books.toArray(new Book[0]);
        Arrays.sort(bookArray, new Comparator<Book>() {
            @Override
            public int compare(Book b1, Book b2) {
                return compareName(b1, b2);
            }
        });

        books.clear();
        books.addAll(Arrays.asList(bookArray)); // Sorted
    }

    // Lexical sort by book author; books without author follow, sorted by name
    private void sortByAuthor(List<Book> books){

        List<Book> hasAuthor = new ArrayList<>();
        List<Book> noAuthor = new ArrayList<>();

        for(Book book : books){
            // TextUtils.isEmpty treats both null and an empty string as no author, so getAuthor is
            // never null inside the hasAuthor comparator.
            if(!TextUtils.isEmpty(book.getAuthor())){
                hasAuthor.add(book);
            }else{
                noAuthor.add(book);
            }
        }

        Collections.sort(hasAuthor, new Comparator<Book>() {
            @Override
            public int compare(Book b1, Book b2) {
                // Plain compareTo is case-sensitive, so an author starting with an uppercase
                // letter sorts before any starting lowercase, e.g. "Zola" before "austen".
                return b1.getAuthor().compareTo(b2.getAuthor());
            }
        });
        Collections.sort(noAuthor, new Comparator<Book>() {
            @Override
            public int compare(Book b1, Book b2) {
                return compareName(b1, b2);
            }
        });

        books.clear();
        books.addAll(hasAuthor);
        books.addAll(noAuthor);
    }

    /**
     * Orders books by the modification time of the file at each valid URI, newest first.
     * File.lastModified returns 0 for a missing file, so such books sink to the end.
     */
    private void sortLastModified(List<Book> books){
        Book[] bookArray = books.toArray(new Book[0]);
        Arrays.sort(bookArray, new Comparator<Book>() {
            @Override
            public int compare(Book b1, Book b2) {
                try{
                    File f1 = new File(b1.getValidUri());
                    File f2 = new File(b2.getValidUri());

                    Date f1Date = new Date(f1.lastModified());
                    Date f2Date = new Date(f2.lastModified());

                    int roughCompare = f1Date.compareTo(f2Date);

                    return roughCompare==0 ? 0 : -roughCompare; // Reverse date sort
                }catch(Exception e){
                    // Any exception while building the files, such as from a null URI, makes this
                    // pair compare by name instead.
                    return compareName(b1, b2);
                }
            }
        });

        books.clear();
        books.addAll(Arrays.asList(bookArray)); // Sorted
    }

    /**
     * Supplies the name order for the name, last-played and author routines, and the fallback for
     * modification-time comparisons.
     */
    private int compareName(Book b1, Book b2){

        // A book without a name comes before named ones; two such books are compared by path.
        if(TextUtils.isEmpty(b1.getBookName())) {
            return TextUtils.isEmpty(b2.getBookName()) ? comparePath(b1, b2) : -1;
        }
        if(TextUtils.isEmpty(b2.getBookName())) return 1;

        return b1.getBookName().compareTo(b2.getBookName());
    }

    /**
     * Compares the valid URI strings character by character; used by the file-manager order and to
     * break ties between unnamed books.
     */
    private int comparePath(Book b1, Book b2){
        return b1.getValidUri().compareTo(b2.getValidUri());
    }
}
