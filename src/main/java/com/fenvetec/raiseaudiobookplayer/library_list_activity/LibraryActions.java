/*
 * Groups library edits into four inner action sets that share the outer context and a BookSyncer.
 * OnTrack splits tracks out of a book into new books, or deletes a track. Each split calls
 * LibraryCaretaker.pushLibrary before it changes the library, and stops playback when the edited
 * book is the current one. OnBook passes field changes through syncer.sync and then saves the
 * library. OnCurrentBook forwards to OnBook using the book that was current when this object was
 * built.
 */
package com.fenvetec.raiseaudiobookplayer.library_list_activity;

import android.content.Context;
import android.os.Build;

import com.fenvetec.raiseaudiobookplayer.domain.Book;
import com.fenvetec.raiseaudiobookplayer.domain.BookStatus;
import com.fenvetec.raiseaudiobookplayer.domain.Library;
import com.fenvetec.raiseaudiobookplayer.domain.Track;
import com.fenvetec.raiseaudiobookplayer.play_service.sub_service.StopPlaybackService;
import com.fenvetec.raiseaudiobookplayer.services.BookSyncer;
import com.fenvetec.raiseaudiobookplayer.services.CurrentBookProvider;
import com.fenvetec.raiseaudiobookplayer.services.builder.LibraryBuilder;
import com.fenvetec.raiseaudiobookplayer.services.builder.MediaInfoExtractorService;
import com.fenvetec.raiseaudiobookplayer.services.library_memento.LibraryCaretaker;
import com.fenvetec.raiseaudiobookplayer.services.persistence.DAOService;
import com.fenvetec.raiseaudiobookplayer.services.picasso_utility.PicassoCacheManager;
import com.fenvetec.raiseaudiobookplayer.util.ToastUtil;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LibraryActions {

    private final Context context;
    /**
     * Each field is named after its inner class, and each instance reaches the outer context and
     * syncer.
     */
    public OnLibrary OnLibrary = new OnLibrary();
    public OnTrack OnTrack = new OnTrack();
    public OnBook OnBook = new OnBook();
    /**
     * The Book reference is captured once here, so OnCurrentBook keeps acting on it even if
     * CurrentBookProvider later reports a different book.
     */
    public OnCurrentBook OnCurrentBook;
    private final BookSyncer syncer;

    public LibraryActions(Context context) {
        this.context = context;
        this.OnCurrentBook = new OnCurrentBook(CurrentBookProvider.getCurrentBook(context));
        this.syncer = new BookSyncer(context);
    }

    public class OnLibrary {

        public Book findBookByBookUri(String bookUri) {
            return DAOService.getLibrary(context).findBookByBookUri(bookUri);
        }
    }

    public class OnTrack {

        /**
         * Refuses with a toast when the book has a single track, because splitting it off would
         * leave the book empty.
         */
        public void promoInnerSingleTrackAsBook(Book book, Track track) {
            if (book.hasOneTrack()) {
                ToastUtil.sendLong(context, "Only one track left; Please rename instead.");
                return;
            }
            Library library = DAOService.getLibrary(context);
            LibraryCaretaker.pushLibrary(library);

            // The new book uses the track's URI, and its name is the file name between the last
            // '/' and the last '.'. For example, "/a/b/ch01.mp3" gives "ch01".
            Book newBook = new Book(track.getTrackUri(), track.getTrackUri().substring(
                    track.getTrackUri().lastIndexOf("/") + 1, track.getTrackUri().lastIndexOf(".")), 
                    book.getEqSetStatus());
            newBook.setDuration(track.getDuration());
            // The track is removed from the old book before resetDefault is called and the new
            // book is added. cleanupEmptyBook runs last.
            book.getTracks().remove(track);
            book.resetDefault();
            library.addBook(newBook);
            library.cleanupEmptyBook();

             // The edited book's track list has changed, so when it is the current book, playback
             // stops and the current book is cleared and saved.
             if (CurrentBookProvider.isCurrentBook(context, book)) {
                StopPlaybackService.sendImplicitIntent(context);
                CurrentBookProvider.setCurrentBookToNull(context);
                CurrentBookProvider.saveCurrentBook(context);
            }
            return;
        }

        public void promoAllTracksInSameFolderAsBook(Book book, Track track) {
            if (book.hasOneTrack()) {
                ToastUtil.sendLong(context, "Only one track left; Please rename instead.");
                return;
            }
            Library library = DAOService.getLibrary(context);
            LibraryCaretaker.pushLibrary(library);

            // The folder is the URI up to the last '/', so "/a/b/c.mp3" gives "/a/b".
            String firstTrackFolder = track.getTrackUri().substring(0, track.getTrackUri().lastIndexOf("/"));
            List<Track> tracksToRemove = new LinkedList<Track>();
            // The match is on the exact folder string, so tracks in subfolders of that folder are
            // not collected.
            for (Track next : book.getTracks()) {
                String trackFolder = next.getTrackUri().substring(0, next.getTrackUri().lastIndexOf("/"));
                
                if (trackFolder.equals(firstTrackFolder)) {
                    tracksToRemove.add(next);
                }
            }
            // If every track is in the same folder, moving them would empty the original book, so
            // the method stops before changing the library.
            if (book.getTracks().size() == tracksToRemove.size()) {
                ToastUtil.sendLong(context, "All tracks under same folder; Can't move.");
                return;
            }

            // The folder becomes the new book's URI, and its last segment becomes the name: "/a/b"
            // gives "b".
            Book newBook = new Book(firstTrackFolder, 
                    firstTrackFolder.substring(firstTrackFolder.lastIndexOf("/") + 1, firstTrackFolder.length()),
                    book.getEqSetStatus());
            // The collected tracks are copied into a new CopyOnWriteArrayList, and the same Track
            // objects are then removed from the old book.
            newBook.setTracks(new CopyOnWriteArrayList<Track>(tracksToRemove));
            book.getTracks().removeAll(tracksToRemove);
            book.resetDefault();
            library.addBook(newBook);
            library.cleanupEmptyBook();

            if (CurrentBookProvider.isCurrentBook(context, book)) {
                StopPlaybackService.sendImplicitIntent(context);
                CurrentBookProvider.setCurrentBookToNull(context);
                CurrentBookProvider.saveCurrentBook(context);
            }
            return;
        }

        /**
         * Registers the book's directory as a sub-root path with LibraryBuilder, then removes the
         * book and saves the library.
         */
        public void promoAllLevelOneFoldersAsBooks(Book book) {
            if (book.hasOneTrack()) {
                ToastUtil.sendLong(context, "Only one track left; Please rename instead.");
                return;
            }
            Library library = DAOService.getLibrary(context);
            LibraryCaretaker.pushLibrary(library);

            String currentSubroot = book.getBookDirUri();
            LibraryBuilder.addSubRootPath(context, currentSubroot);
            library.removeBook(book);
            DAOService.saveCurrentLibrary(context);

            if (CurrentBookProvider.isCurrentBook(context, book)) {
                StopPlaybackService.sendImplicitIntent(context);
                CurrentBookProvider.setCurrentBookToNull(context);
                CurrentBookProvider.saveCurrentBook(context);
            }
        }

        public void deleteTrack(Book book, Track track) {
            // A zero duration on either side is skipped. Otherwise the track's length is
            // subtracted, so 3600 - 600 gives 3000.
            if (book.getDuration() != 0 && track.getDuration() != 0) {
                book.setDuration(book.getDuration() - track.getDuration());
            }
            // The index is read before the track is removed, which is why removal comes after.
            // With current track 3, deleting index 2 or 3 moves it to 2, deleting index 4 leaves
            // it unchanged, and a current track of 0 stays at 0.
            if (book.getCurrentTrackNum() >= book.getTracks().indexOf(track)) {
                if (book.getCurrentTrackNum() > 0) {
                    book.setCurrentTrackNum(book.getCurrentTrackNum() - 1);
                }
            }
            book.getTracks().remove(track);            

            if (CurrentBookProvider.isCurrentBook(context, book)) {
                StopPlaybackService.sendImplicitIntent(context);
                CurrentBookProvider.setCurrentBookToNull(context);
                CurrentBookProvider.saveCurrentBook(context);
            }

            // On API 19 this only warns the user; the file deletion below is still attempted.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                ToastUtil.sendLong(context, "Oops, KitKat doesn't allow deleting files in SD-card.");
            }
            // The file is deleted first, and only then is the library saved.
            DAOService.deleteTrackFile(track);
            DAOService.saveCurrentLibrary(context);
        }
    } // End OnTrack

    public class OnBook {

        public void updateBookName(Book book, String bookName) {

            // The change is wrapped in a BookActor whose act receives a target Book from
            // syncer.sync. The library is saved only after sync returns.
            syncer.sync(book, new BookSyncer.BookActor() {
                @Override
                public void act(Book targetBook) {
                    targetBook.setBookName(bookName);
                }
            });
            
            DAOService.saveCurrentLibrary(context);
        }

        public void updateMemo(Book book, String memo) {

            final String memoFixed = memo;
            syncer.sync(book, new BookSyncer.BookActor() {
                @Override
                public void act(Book targetBook) {
                    targetBook.setMemo(memoFixed);
                }
            });

            DAOService.saveCurrentLibrary(context);
        }
        
        public void setImageUri(Book book, String imageUri) {
            // The Picasso cache is cleared before the cover changes. The current book's large icon
            // is rebuilt after the change.
            PicassoCacheManager.clear();
            syncer.sync(book, new BookSyncer.BookActor() {
                @Override
                public void act(Book targetBook) {
                    targetBook.setImageUri(imageUri);
                }
            });

            if (CurrentBookProvider.isCurrentBook(context, book)) {
                CurrentBookProvider.buildLargeIconBitmap();
            }
            DAOService.saveCurrentLibrary(context);
        }

        public void resetBookCover(Book book) {
            PicassoCacheManager.clear();
            syncer.sync(book, new BookSyncer.BookActor() {
                @Override
                public void act(Book targetBook) {
                    targetBook.setImageUri(null);
                }
            });

            if (CurrentBookProvider.isCurrentBook(context, book)) {
                CurrentBookProvider.buildLargeIconBitmap();
            }
            DAOService.saveCurrentLibrary(context);
            // The extractor service is started only after the cleared cover has been saved.
            MediaInfoExtractorService.start(context);
        }
        
        public void setBookStatus(Book book, BookStatus bookStatus) {
            syncer.sync(book, new BookSyncer.BookActor() {
                @Override
                public void act(Book targetBook) {
                    targetBook.setBookStatus(bookStatus);
                }
            });
            DAOService.saveCurrentLibrary(context);
        }
        
        /**
         * Same change as setBookStatus, but nothing is saved, so callers doing batch updates must
         * save the library once at the end.
         */
        public void setBookStatusTransient(Book book, BookStatus bookStatus) {
            syncer.sync(book, new BookSyncer.BookActor() {
                @Override
                public void act(Book targetBook) {
                    targetBook.setBookStatus(bookStatus);
                }
            });
            // Please remember to save Library somewhere else for batch operation.
        }

        public void deleteBookFiles(Book book) {            
            // Playback stops and the current book is cleared before the book's files are deleted.
            if (CurrentBookProvider.isCurrentBook(context, book)) {
                StopPlaybackService.sendImplicitIntent(context);
                CurrentBookProvider.setCurrentBookToNull(context);            
            }
            DAOService.deleteBookFiles(book);
            // The toast reports whether removeBook succeeded, and the library is saved in either
            // case.
            if (DAOService.getLibrary(context).removeBook(book)) {
                ToastUtil.sendShort(context, book.getBookName() + " deleted from Library.");
            } else {
                ToastUtil.sendShort(context, book.getBookName() + " failed to delete from Library.");
            }
            DAOService.saveCurrentLibrary(context);
        }
    } // End OnBook

    /**
     * Each method passes the captured currentBook to the matching OnBook method.
     */
    public class OnCurrentBook {
        Book currentBook;
                
        OnCurrentBook (Book currentBook) {
            this.currentBook = currentBook;
        }

        public void updateBookName(String bookName) {
            OnBook.updateBookName(currentBook, bookName);
        }

        public void updateMemo(String memo) {
            OnBook.updateMemo(currentBook, memo);
        }

        public void resetBookCover() {
            OnBook.resetBookCover(currentBook);
        }
        
        public void setBookStatus(BookStatus bookStatus) {
            OnBook.setBookStatus(currentBook, bookStatus);
        }

        public void setBookStatusTransient(BookStatus bookStatus) {
            OnBook.setBookStatusTransient(currentBook, bookStatus);
        }

        public void setImageUri(String imageUri) {
            OnBook.setImageUri(currentBook, imageUri);
        }
    } // End OnCurrentBook
}
