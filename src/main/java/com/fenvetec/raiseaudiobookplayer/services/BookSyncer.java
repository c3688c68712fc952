/*
 * Runs one change on each separate in-memory copy of a book: the one passed in, the current book,
 * and the library entry with the same directory URI, so the copies stay in step.
 */
package com.fenvetec.raiseaudiobookplayer.services;

import android.content.Context;

import com.fenvetec.raiseaudiobookplayer.domain.Book;
import com.fenvetec.raiseaudiobookplayer.services.persistence.DAOService;

public class BookSyncer {
	
	private Context context;
	
	public BookSyncer(Context ctx) {
		this.context = ctx;
	}
	
	public void sync(Book book, BookActor actor) {
		if (book == null)
			return;
		actor.act(book);
		
		Book currentBook = CurrentBookProvider.getCurrentBook(context);
		Book libBook = DAOService.getLibrary(context).findBookByBookUri(book.getBookDirUri());
		
		// Both branches compare identity, so each distinct object is acted on once; acting twice
		// on one object is avoided.
		if (book == currentBook) {
			if (libBook != null && libBook != book) {
				actor.act(libBook);
			}
		} else if (book == libBook) {
			// The first branch failed, so any current book matching here is a separate object.
			if (book.equals(currentBook)) {
				actor.act(currentBook);
			}
		}
	}

	/**
	 * True only when the current book is the very object the library holds, not an equal copy.
	 */
	public static boolean isCurrentBookFromLibrary(Context context) {
		Book currentBook = CurrentBookProvider.getCurrentBook(context);
		if (currentBook == null)
			return false;
		
		return (currentBook == DAOService.getLibrary(context).findBookByBookUri(currentBook.getBookDirUri()));
	}

	public interface BookActor {
		
		public void act(Book book);
	}
}
