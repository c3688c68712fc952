/*
 * Drives the library's expandable list: each group row is a Book from the shown list, and its
 * child rows are that book's bookmarks, tracks and chapters, rebuilt on demand by
 * getBookInnerTransientList. Popup menus on group and child rows call libraryActions. Each action
 * then either edits the lists and calls notifyDataSetChanged, asks the activity to refresh, or
 * rebuilds the library and relaunches ListActivity. Playing validates the book, makes it current
 * through CurrentBookProvider, updates the widget and opens PlayerActivity. The shown list and the
 * tab's full list are one object until a search narrows the shown one, and InnerTextWatch reruns
 * that search on every keystroke.
 */
package com.fenvetec.raiseaudiobookplayer.library_list_activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.CharacterStyle;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.fenvetec.raiseaudiobookplayer.Constants;
import com.fenvetec.raiseaudiobookplayer.PickCoverActivity;
import com.fenvetec.raiseaudiobookplayer.R;
import com.fenvetec.raiseaudiobookplayer.domain.Book;
import com.fenvetec.raiseaudiobookplayer.domain.BookInnerMark;
import com.fenvetec.raiseaudiobookplayer.domain.BookStatus;
import com.fenvetec.raiseaudiobookplayer.domain.Bookmark;
import com.fenvetec.raiseaudiobookplayer.domain.Chapter;
import com.fenvetec.raiseaudiobookplayer.domain.SkipToStatus;
import com.fenvetec.raiseaudiobookplayer.domain.Track;
import com.fenvetec.raiseaudiobookplayer.play_service.sub_service.PlayingStateUpdater;
import com.fenvetec.raiseaudiobookplayer.play_service.sub_service.WidgetService;
import com.fenvetec.raiseaudiobookplayer.player_activity.PlayerActivity;
import com.fenvetec.raiseaudiobookplayer.services.CurrentBookProvider;
import com.fenvetec.raiseaudiobookplayer.services.builder.LibraryBuilder;
import com.fenvetec.raiseaudiobookplayer.services.builder.MediaInfoExtractorService;
import com.fenvetec.raiseaudiobookplayer.services.picasso_utility.BookCoverResizingPicassoTransformation;
import com.fenvetec.raiseaudiobookplayer.services.picasso_utility.PicassoCacheManager;
import com.fenvetec.raiseaudiobookplayer.services.validator.BookValidator;
import com.fenvetec.raiseaudiobookplayer.util.DisplayTextUtil;
import com.fenvetec.raiseaudiobookplayer.util.ThemeUtil;
import com.fenvetec.raiseaudiobookplayer.util.ToastUtil;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Groups are indexed by their position in books, and children by their position in the list that
 * getBookInnerTransientList builds for that group's book, so both indexes depend on the current
 * contents of books.
 */
public class ListViewAdapter extends BaseExpandableListAdapter {
    /**
     * Holds one fill colour for each value getColorIndex can return. Indexes 0 to 12 cover the
     * letter pairs A–B through Y–Z and index 13 covers everything else, so the array needs exactly
     * these 14 entries in this order.
     */
    public static final String[] COLORS = {"#ea0b29", "#DEB887", "#5F9EA0", "#6495ED",
            "#006400", "#FF8C00", "#483D8B", "#FFA500", "#F08080", "#A0522D", "#9ACD32",
            "#FFA07A", "#20B2AA", "#F9C45D"};


    private static final String TAG = ListViewAdapter.class.getCanonicalName();
    /**
     * Identifies the tab this adapter serves. It picks the book menu resource, decides whether a
     * search watcher is created, and decides whether Move to done drops the book from the shown
     * list.
     */
    private Pager pager;
    /**
     * Copied from the activity in the constructor; every change that touches stored data (rename,
     * memo, status, cover reset, file and track deletes, promotions) goes through it.
     */
    private LibraryActions libraryActions;
    /**
     * The tab's full list as passed in; each search starts from it again, and deleting files or
     * moving to the bin also removes the book from it.
     */
    private ArrayList<Book> originalBooks;
    /**
     * The list that is actually shown; every group position indexes into it. It is the same object
     * as originalBooks until a search replaces it with a new filtered list.
     */
    private ArrayList<Book> books;
    private ListActivity act;
    private LayoutInflater inflater;
    /**
     * Read once in the constructor and used for every row colour afterwards.
     */
    private boolean isNightMode;
    private SharedPreferences prefs;
    private WidgetService widgetService;
    /**
     * Created only for the ALL tab; on other tabs it stays null and getTextWatcher returns null.
     */
    private InnerTextWatch myTextWatch;
    /**
     * The parent from the most recent getGroupView call, reused as the layout parent when
     * inflating the rename and memo dialog views, which are inflated without being attached to it.
     */
    private ViewGroup groupViewGroup;
    /**
     * A single shared transformation instance applied to every cover load in getGroupView.
     */
    private BookCoverResizingPicassoTransformation myPicassoTransformation = BookCoverResizingPicassoTransformation.getInstance();

    ListViewAdapter(ListActivity act,
                    SharedPreferences pref,
                    Pager pager,
                    ArrayList<Book> books) {
        this.act = act;
        // libraryActions is read from the activity here, so the activity must have it set before
        // it creates the adapter.
        libraryActions = act.libraryActions;
        inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.isNightMode = ThemeUtil.isNightMode(act);

        widgetService = new WidgetService(act);
        this.prefs = pref;

        // Both fields point to the same list here, so with no search active a remove on either one
        // changes both.
        this.books = books;
        this.originalBooks = books;
        this.pager = pager;

        if (pager == Pager.ALL)
            this.myTextWatch = new InnerTextWatch();
    }

    ListViewAdapter(ListActivity act,
                    SharedPreferences pref,
                    Pager pager,
                    ArrayList<Book> books,
                    CharSequence cs) {
        // Only the shown list is filtered; originalBooks keeps the whole tab, so clearing the
        // search lists every book again.
        this(act, pref, pager, books);
        this.books = searchMatchingInBooks(books, cs);

    }

    @Override
    public int getGroupCount() {
        // Counts the shown list, which under a search is the filtered one, not originalBooks.
        return books.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Builds the whole child list only to count it; getChild and getChildView build it again,
        // so their positions match only while the book's tracks, chapters and bookmarks stay the
        // same between calls.
        return getBookInnerTransientList(books.get(groupPosition)).size();
    }


    @Override
    public Object getGroup(int groupPosition) {
        return books.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return getBookInnerTransientList(books.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Group ids are plain positions, so an id moves with the row whenever books is filtered or
        // an entry is removed.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are positions within their own group, so every group's first child has id 0.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
        // Remembers the parent so the book menu's dialogs can use it later for inflation.
        groupViewGroup = parent;
        final GroupViewHolder holder;
        // Recycled rows reuse the holder stored in the view's tag, so each field below is set or
        // hidden on every bind; a field left untouched would still show the previous book's value.
        if (view == null) {
            view = inflater.inflate(R.layout.activity_list_item_book, parent, false);
            holder = new GroupViewHolder();
            holder.bookName = view.findViewById(R.id.bookName);
            holder.bookMemo = view.findViewById(R.id.bookMemo);
            holder.bookAuthor = view.findViewById(R.id.bookAuthor);
            holder.bookDuration = view.findViewById(R.id.bookDuration);
            holder.progressText = view.findViewById(R.id.progressText);
            holder.coverLayout = view.findViewById(R.id.imageViewLayout);
            holder.coverButton = view.findViewById(R.id.cover_image);
            holder.playIcon = view.findViewById(R.id.coverPlayIcon);
            holder.menuButton = view.findViewById(R.id.groupMenuBtn);
            holder.colorRectangleButton = view.findViewById(R.id.colorRectangleButton);
            holder.dropdownIndicator = view.findViewById(R.id.dropdownIndicator);
            holder.trackDot = view.findViewById(R.id.trackDot);
            holder.trackNum = view.findViewById(R.id.trackNum);
            holder.chapterDot = view.findViewById(R.id.chapterDot);
            holder.chapterNum = view.findViewById(R.id.chapterNum);
            holder.bookmarkDot = view.findViewById(R.id.bookmarkDot);
            holder.bookmarkNum = view.findViewById(R.id.bookmarkNum);
            holder.lastPlayed = view.findViewById(R.id.lastPlayed);

            view.setTag(holder);
        } else {
            holder = (GroupViewHolder) view.getTag();
        }

        final Book book = books.get(groupPosition);

        // Sets the name with its first character upper-cased and enlarged, via makeFirstLetterCap.
        makeFirstLetterCap(holder.bookName, book.getBookName());

        // An empty memo hides its line instead of leaving a blank gap; the author line below
        // follows the same rule.
        if ("".equals(book.getMemo())) {
            holder.bookMemo.setVisibility(View.GONE);
        } else {
            holder.bookMemo.setText(book.getMemo());
            holder.bookMemo.setVisibility(View.VISIBLE);
        }

        if ("".equals(book.getAuthor())) {
            holder.bookAuthor.setVisibility(View.GONE);
        } else {
            holder.bookAuthor.setText(book.getAuthor());
            holder.bookAuthor.setVisibility(View.VISIBLE);
        }

        // The cover play arrow is shown unless this preference is set to false; if the preference
        // is absent, the arrow is shown.
        if (prefs.getBoolean("pref_display_cover_play_arrow", true)) {
            holder.playIcon.setVisibility(View.VISIBLE);
        } else {
            holder.playIcon.setVisibility(View.GONE);
        }

        // Progress and duration are cleared and hidden first, so a recycled row can't keep a
        // previous book's values when this book has none.
        holder.progressText.setText(null);
        holder.progressText.setVisibility(View.GONE);

        holder.bookDuration.setText(null);
        holder.bookDuration.setVisibility(View.GONE);

        // A duration of 0 is treated as not known and leaves the duration line hidden.
        if (book.getDuration() != 0) {
            holder.bookDuration.setText(DisplayTextUtil.getCharTimeString(view.getResources(), book.getDuration()));
            holder.bookDuration.setVisibility(View.VISIBLE);
        }

        // A book that is being read shows its percentage and a finished book shows a fixed 100%;
        // any other status leaves the progress line hidden.
        if (book.getBookStatus() == BookStatus.READING) {
            holder.progressText.setText(DisplayTextUtil.intToPercentageString(book.getProgressPercentage()));
            holder.progressText.setVisibility(View.VISIBLE);
        } else if (book.getBookStatus() == BookStatus.FINISHED) {
            holder.progressText.setText("100%");
            holder.progressText.setVisibility(View.VISIBLE);
        }

        // A single-track book has nothing to expand unless it has chapters or bookmarks. INVISIBLE
        // rather than GONE keeps the arrow's space in the layout.
        if (book.hasOneTrack()) {
            boolean hidden = book.getChapters().isEmpty() && book.getBookmarks().isEmpty();
            holder.dropdownIndicator.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
        } else {
            holder.dropdownIndicator.setVisibility(View.VISIBLE);
        }

        if (isExpanded) {
            holder.dropdownIndicator.setImageResource(R.drawable.ic_expand_less_grey_24dp);
        } else {
            holder.dropdownIndicator.setImageResource(R.drawable.ic_expand_more_grey_24dp);
        }

        // The current book gets its own background colour in both themes; all other rows get the
        // normal row colour, which also resets recycled rows.
        if (CurrentBookProvider.isCurrentBook(act, book)) {
            view.setBackgroundColor(isNightMode ?
                    ContextCompat.getColor(act, R.color.nightCurrentBookBG)
                    :
                    ContextCompat.getColor(act, R.color.background_current_book)
            );
        } else {
            view.setBackgroundColor(isNightMode ?
                    ContextCompat.getColor(act, R.color.nightColorPrimaryDark) :
                    ContextCompat.getColor(act, R.color.white)
            );
        }


        // With a cover path, the image is loaded from that file; without one, a coloured tile
        // showing the name's initial takes the cover's place.
        if (book.getImageUri() != null) {
            holder.playIcon.setAlpha(1f);
            holder.colorRectangleButton.setVisibility(View.GONE);
            holder.coverButton.setVisibility(View.VISIBLE);

            Picasso
                    .with(act)
                    .load(new File(book.getImageUri()))
                    .transform(myPicassoTransformation)
                    .error(R.drawable.image_not_found)
                    .into(holder.coverButton, new Callback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError() {
                            // When the load fails, this bind shows the error drawable, and
                            // clearing the path makes later binds of this book draw the letter
                            // tile instead.
                            book.setImageUri(null);
                        }
                    });

            // Keeps the cover from taking focus, so the group row itself can still get the clicks
            // that expand and collapse it.
            holder.coverButton.setFocusable(false);
        } else {
            // Without a cover image, the play arrow is dimmed to 20% opacity over the letter tile.
            holder.playIcon.setAlpha(0.2f);
            holder.coverButton.setVisibility(View.GONE);
            holder.colorRectangleButton.setVisibility(View.VISIBLE);

            // An empty book name gives an empty letter.
            String initialLetter = TextUtils.isEmpty(book.getBookName()) ? "" : book.getBookName().substring(0, 1).toUpperCase();

            holder.colorRectangleButton.setText(initialLetter);
            // For example, "moby dick" gives the initial "M", getColorIndex returns 6, and the
            // tile takes COLORS[6], "#483D8B". An empty name or an initial such as "9" returns 13.
            int colorIndex = ListViewAdapter.getColorIndex(initialLetter);
            // The background is mutated before it is recoloured, because drawables inflated from
            // the same resource share their state, and setting the colour on the shared state
            // would repaint every tile.
            int colorInt = Color.parseColor(COLORS[colorIndex]);
            ((GradientDrawable) holder.colorRectangleButton.getBackground().mutate()).setColor(colorInt);

        }

        // A new listener is made on each bind and holds this position's book, so tapping the cover
        // of a recycled row plays the book the row shows now.
        holder.coverLayout.setOnClickListener(new ImageButtonOnClickListener(book));

        holder.menuButton.setImageDrawable(ContextCompat.getDrawable(act, isNightMode ? R.drawable.ic_vert_white_24dp : R.drawable.ic_vert_black_24dp));

        // The listener holds both the book and the holder, so rename and memo edits can update
        // this row's text views directly.
        holder.menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openBookMenu(v, book, holder);
            }
        });


        // Like the cover, the menu button is kept unfocusable so the row still receives its own
        // clicks.
        holder.menuButton.setFocusable(false);


        // The counts depend on the book's shape. A single-track book shows its book-level chapters
        // and no track count. A multi-track book counts the chapters of all its tracks through
        // getTracksChapters and also shows how many tracks it has.
        if (book.hasOneTrack()) {
            if (book.getBookmarks().isEmpty()) {
                holder.bookmarkDot.setVisibility(View.GONE);
                holder.bookmarkNum.setVisibility(View.GONE);
            } else {
                holder.bookmarkDot.setVisibility(View.VISIBLE);
                holder.bookmarkNum.setVisibility(View.VISIBLE);

                holder.bookmarkNum.setText(String.valueOf(book.getBookmarks().size()));
            }

            if (book.getChapters().isEmpty()) {
                holder.chapterDot.setVisibility(View.GONE);
                holder.chapterNum.setVisibility(View.GONE);
            } else {
                holder.chapterDot.setVisibility(View.VISIBLE);
                holder.chapterNum.setVisibility(View.VISIBLE);

                holder.chapterNum.setText(String.valueOf(book.getChapters().size()));
            }

            holder.trackDot.setVisibility(View.GONE);
            holder.trackNum.setVisibility(View.GONE);
        } else {
            if (book.getBookmarks().isEmpty()) {
                holder.bookmarkDot.setVisibility(View.GONE);
                holder.bookmarkNum.setVisibility(View.GONE);
            } else {
                holder.bookmarkDot.setVisibility(View.VISIBLE);
                holder.bookmarkNum.setVisibility(View.VISIBLE);

                holder.bookmarkNum.setText(String.valueOf(book.getBookmarks().size()));
            }

            if (book.getTracksChapters().isEmpty()) {
                holder.chapterDot.setVisibility(View.GONE);
                holder.chapterNum.setVisibility(View.GONE);
            } else {
                holder.chapterDot.setVisibility(View.VISIBLE);
                holder.chapterNum.setVisibility(View.VISIBLE);

                holder.chapterNum.setText(String.valueOf(book.getTracksChapters().size()));
            }

            holder.trackDot.setVisibility(View.VISIBLE);
            holder.trackNum.setVisibility(View.VISIBLE);

            holder.trackNum.setText(String.valueOf(book.getTracks().size()));
        }

        // A book that has never been played has no last-played time and hides that line.
        if (book.getLastPlayed() != null) {
            holder.lastPlayed.setVisibility(View.VISIBLE);

            holder.lastPlayed.setText(DisplayTextUtil.getPeriodTimeString(act.getResources(), book.getLastPlayed()));
        } else {
            holder.lastPlayed.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Position updates stop before validation unless this book is the current one, whose updates
     * go on. If the book is not valid, the library is rebuilt and the list activity restarted
     * instead of opening the player.
     */
    private void onPlayBook(Book book) {
        if (!CurrentBookProvider.isCurrentBook(act, book)) PlayingStateUpdater.stop();

        boolean valid = BookValidator.isBookValid(book);

        if (valid) {
            // The book is made current before the player is started, so PlayerActivity opens on
            // it; the widget is given the new book name in between.
            CurrentBookProvider.saveAndSetNewCurrentBook(act, book.getBookDirUri());

            widgetService.bookChanged(book.getBookName());

            startPlayerActAutoPlay(act);
        } else {
            updateLibraryReStartListActivity(act);
        }
    }

    // note: the returned ArrayList will always be new
    // thus dropping it will not affect the Object the book holds
    private ArrayList<BookInnerTypePair> getBookInnerTransientList(Book book) {
        ArrayList<BookInnerTypePair> innerList = new ArrayList<>();

        // Bookmarks are sorted by their natural ordering and placed first in the child list.
        Collections.sort(book.getBookmarks());

        for (Bookmark bookmark : book.getBookmarks()) {
            innerList.add(new BookInnerTypePair(SkipToStatus.BOOKMARK, bookmark));
        }

        // With no book-level chapters, each track is followed by its own chapters. Otherwise all
        // tracks come first and then the book's chapters. For example, one bookmark and tracks t1
        // (chapters c1, c2) and t2 give BOOKMARK, TRACK t1, CHAPTER c1, CHAPTER c2, TRACK t2,
        // which is five children.
        if (book.getChapters().isEmpty()) {
            for (Track track : book.getTracks()) {
                innerList.add(new BookInnerTypePair(SkipToStatus.TRACK, track));
                for (Chapter chapter : track.getChapters()) {
                    innerList.add(new BookInnerTypePair(SkipToStatus.CHAPTER, chapter));
                }
            }
        } else {
            for (Track track : book.getTracks()) {
                innerList.add(new BookInnerTypePair(SkipToStatus.TRACK, track));
            }
            for (Chapter chapter : book.getChapters()) {
                innerList.add(new BookInnerTypePair(SkipToStatus.CHAPTER, chapter));
            }
        }

        return innerList;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View view, final ViewGroup parent) {
        final Book book = books.get(groupPosition);
        // Child rows are inflated fresh on every call instead of reusing the passed view, because
        // tracks, chapters and bookmarks use different layouts.
        ArrayList<BookInnerTypePair> innerList = getBookInnerTransientList(book);

        BookInnerMark theMark = innerList.get(childPosition).mark;

        // The type stored in the pair decides which of the casts below applies to its mark.
        switch (innerList.get(childPosition).type) {
            case TRACK:
                final Track track = (Track) theMark;
                view = inflater.inflate(R.layout.activity_list_item_track, parent, false);

                TextView folderName = view.findViewById(R.id.folderName);
                TextView trackName = view.findViewById(R.id.trackName);
                view.setBackgroundColor(isNightMode ?
                        ContextCompat.getColor(act, R.color.nightColorPrimaryDark)
                        :
                        ContextCompat.getColor(act, R.color.background_non_expandable));

                // The folder line starts hidden and is shown only when the track name has a folder
                // part.
                folderName.setVisibility(View.GONE);
                String fullTrackName = track.getTrackName();
                // The name is split at its last slash. "/CD1/01.mp3" has its last slash at index
                // 4, giving the folder line "/CD1" and the track line "/01.mp3". A name whose only
                // slash is at index 0, such as "/01.mp3", is shown whole with no folder line.
                if (fullTrackName.lastIndexOf("/") == 0) {
                    trackName.setText(fullTrackName);
                } else {
                    String folderStr = fullTrackName.substring(0, fullTrackName.lastIndexOf("/"));
                    folderName.setText(folderStr);
                    folderName.setVisibility(View.VISIBLE);
                    trackName.setText(fullTrackName.substring(fullTrackName.lastIndexOf("/")));
                }
                view.setOnClickListener(new View.OnClickListener() {
                    public void onClick(final View view) {
                        // The row is tinted while its popup is open, and the dismiss listener
                        // below puts back the normal colour.
                        view.setBackgroundColor(isNightMode ?
                                ContextCompat.getColor(act, R.color.night_bg_non_expandable)
                                :
                                ContextCompat.getColor(act, R.color.background_expandable));
                        PopupMenu menu = new PopupMenu(act, view, Gravity.END);
                        menu.inflate(R.menu.track_menu);
                        menu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                            @Override
                            public void onDismiss(PopupMenu menu) {
                                view.setBackgroundColor(isNightMode ?
                                        ContextCompat.getColor(act, R.color.nightColorPrimaryDark)
                                        :
                                        ContextCompat.getColor(act, R.color.background_non_expandable));
                            }
                        });
                        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem menuItem) {
                                switch (menuItem.getItemId()) {
                                    case R.id.trackPlayItem:
                                        // The track's index in the book becomes the position to
                                        // start from. Position updates are stopped unless this
                                        // book is already current with this same track number.
                                        int position = book.getTracks().indexOf(track);
                                        if (!CurrentBookProvider.isCurrentBook(act, book) || book.getCurrentTrackNum() != position)
                                            PlayingStateUpdater.stop();

                                        // Validation and the new current-book record both use the
                                        // chosen track position, so the player starts on that
                                        // track.
                                        boolean valid = BookValidator.isBookValid(book, position);

                                        if (valid) {
                                            CurrentBookProvider.saveAndSetNewCurrentBook(act, book.getBookDirUri(), position);

                                            widgetService.bookChanged(book.getBookName());

                                            startPlayerActAutoPlay(act);
                                        } else {
                                            updateLibraryReStartListActivity(act);
                                        }


                                        break;
                                    // Each promotion changes which folders count as books, so the
                                    // library is rebuilt and ListActivity relaunched rather than
                                    // just refreshing this list.
                                    case R.id.trackPromoteFolderItem:
                                        libraryActions.OnTrack.promoAllTracksInSameFolderAsBook(book, track);

                                        updateLibraryReStartListActivity(act);
                                        break;
                                    case R.id.trackPromoteAllFolders:
                                        libraryActions.OnTrack.promoAllLevelOneFoldersAsBooks(book);

                                        updateLibraryReStartListActivity(act);
                                        break;
                                    case R.id.trackPromoteSingleItem:
                                        libraryActions.OnTrack.promoInnerSingleTrackAsBook(book, track);

                                        updateLibraryReStartListActivity(act);
                                        break;
                                    case R.id.trackDeleteItem:
                                        // A deleted track only needs the activity to refresh; the
                                        // library is not rebuilt.
                                        libraryActions.OnTrack.deleteTrack(book, track);

                                        act.refresh();
                                        break;

                                }
                                // Returning true marks each menu click as handled, including ids
                                // that no case matches.
                                return true;
                            }
                        });
                        menu.show();
                    }
                });
                break;
            case CHAPTER:
                final Chapter chapter = (Chapter) theMark;

                // Chapters of a single-track book use the plain chapter layout; chapters of a
                // multi-track book use the extra-margin layout.
                view = book.hasOneTrack() ?
                        inflater.inflate(R.layout.activity_list_item_chapter, parent, false) :
                        inflater.inflate(R.layout.activity_list_item_chapter_extra_margin, parent, false);

                TextView chapterName = view.findViewById(R.id.chapterName);
                view.setBackgroundColor(isNightMode ?
                        ContextCompat.getColor(act, R.color.nightColorPrimaryDark)
                        :
                        ContextCompat.getColor(act, R.color.background_non_expandable));
                chapterName.setText(chapter.getTitle());
                view.setOnClickListener(new View.OnClickListener() {
                    public void onClick(final View view) {
                        view.setBackgroundColor(isNightMode ?
                                ContextCompat.getColor(act, R.color.night_bg_non_expandable)
                                :
                                ContextCompat.getColor(act, R.color.background_expandable));
                        PopupMenu menu = new PopupMenu(act, view, Gravity.END);
                        menu.inflate(R.menu.chapter_menu);
                        menu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                            @Override
                            public void onDismiss(PopupMenu menu) {
                                view.setBackgroundColor(isNightMode ?
                                        ContextCompat.getColor(act, R.color.nightColorPrimaryDark)
                                        :
                                        ContextCompat.getColor(act, R.color.background_non_expandable));
                            }
                        });
                        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem menuItem) {
                                // The book is read again by group position when the item is
                                // clicked, rather than using the book captured at bind time.
                                Book originBook = books.get(groupPosition);
                                switch (menuItem.getItemId()) {
                                    case R.id.playItem:
                                        // Unlike the track action, position updates always stop
                                        // here, even when this book is already current.
                                        PlayingStateUpdater.stop();

                                        if (BookValidator.isBookValid(originBook)) {
                                            CurrentBookProvider.saveAndSetNewCurrentBook(act, originBook.getBookDirUri());

                                            widgetService.bookChanged(originBook.getBookName());

                                            // The chapter's index in the book's transient chapter
                                            // numbering is sent as play_chapter_num. A negative
                                            // index only shows a toast, and by then the book has
                                            // already been made current.
                                            int chapterNum = originBook.getTransientChapterNum(chapter);

                                            if (chapterNum >= 0) {
                                                // message to play from player activity
                                                Intent intent = new Intent(act.getApplicationContext(), PlayerActivity.class).putExtra("play_chapter_num", chapterNum);
                                                startPlayerActAutoPlay(act, intent);
                                            } else {
                                                ToastUtil.sendShort(act, view.getResources().getString(R.string.item_invalid));
                                            }
                                        } else {
                                            updateLibraryReStartListActivity(act);
                                        }
                                        break;
                                }
                                return true;
                            }
                        });
                        menu.show();
                    }
                });
                break;
            case BOOKMARK:
                final Bookmark bookmark = (Bookmark) theMark;
                view = inflater.inflate(R.layout.activity_list_item_bookmark, parent, false);
                TextView bookmarkName = view.findViewById(R.id.bookmarkName);
                view.setBackgroundColor(isNightMode ?
                        ContextCompat.getColor(act, R.color.nightColorPrimaryDark)
                        :
                        ContextCompat.getColor(act, R.color.background_non_expandable));
                // A bookmark without notes is labelled with its time, computed by getTotalMilliSec
                // from the bookmark's point; otherwise its notes are shown.
                if ("".equals(bookmark.getNotes())) {
                    bookmarkName.setText(DisplayTextUtil.getDigitalTimeString(book.getTotalMilliSec(bookmark.getPoint())));
                } else {
                    bookmarkName.setText(bookmark.getNotes());
                }

                view.setOnClickListener(new View.OnClickListener() {
                    public void onClick(final View view) {
                        view.setBackgroundColor(isNightMode ?
                                ContextCompat.getColor(act, R.color.night_bg_non_expandable)
                                :
                                ContextCompat.getColor(act, R.color.background_expandable));
                        PopupMenu menu = new PopupMenu(act, view, Gravity.END);
                        menu.inflate(R.menu.bookmark_menu);
                        menu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                            @Override
                            public void onDismiss(PopupMenu menu) {
                                view.setBackgroundColor(isNightMode ?
                                        ContextCompat.getColor(act, R.color.nightColorPrimaryDark)
                                        :
                                        ContextCompat.getColor(act, R.color.background_non_expandable));
                            }
                        });
                        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem menuItem) {
                                Book originBook = books.get(groupPosition);
                                switch (menuItem.getItemId()) {
                                    case R.id.playItem:
                                        PlayingStateUpdater.stop();

                                        if (BookValidator.isBookValid(originBook)) {
                                            CurrentBookProvider.saveAndSetNewCurrentBook(act, originBook.getBookDirUri());

                                            widgetService.bookChanged(originBook.getBookName());

                                            // The index is looked up only after the book has been
                                            // made current, and is sent as play_bookmark_num;
                                            // indexOf gives -1 if no equal bookmark is in that
                                            // list.
                                            int bookmarkNum = CurrentBookProvider.getBookmarks(act).indexOf(bookmark);
                                            Intent intent = new Intent(act.getApplicationContext(), PlayerActivity.class).putExtra("play_bookmark_num", bookmarkNum);
                                            startPlayerActAutoPlay(act, intent);
                                        } else {
                                            updateLibraryReStartListActivity(act);
                                        }
                                        break;
                                }
                                return true;
                            }
                        });
                        menu.show();
                    }
                });
                break;
        }

        return view;
    }

    private void openBookMenu(final View view, final Book book, final GroupViewHolder holder) {
        PopupMenu menu = new PopupMenu(act, view, Gravity.END);
        // The book menu resource depends on the tab: ALL, NEW and GOING share one menu, while DONE
        // and BIN each have their own.
        switch (pager) {
            case ALL:
            case NEW:
            case GOING:
                menu.inflate(R.menu.book_menu);
                break;
            case DONE:
                menu.inflate(R.menu.done_book_menu);
                break;
            case BIN:
                menu.inflate(R.menu.bin_book_menu);
                break;
        }

        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.bookChangeNameItem:
                        // The dialog view is inflated with the last group parent only for its
                        // layout parameters; it is not attached, since the dialog adds it through
                        // setView.
                        View promptsView = inflater.inflate(R.layout.edit_text_dialog_layout, groupViewGroup, false);

                        // set the edit text dialog layout
                        final EditText input = promptsView.findViewById(R.id.input);
                        input.setText(book.getBookName());

                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(act);
                        alertDialogBuilder
                                .setTitle(act.getString(R.string.rename))
                                .setView(promptsView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        // The new name is trimmed and shown at once as plain text,
                                        // without the enlarged first letter, until the row is
                                        // bound again; this branch does not call
                                        // notifyDataSetChanged.
                                        String inputString = input.getText().toString().trim();
                                        holder.bookName.setText(inputString);

                                        libraryActions.OnBook.updateBookName(book, inputString);

                                        dialog.dismiss();
                                    }
                                })
                                .setNegativeButton(android.R.string.cancel,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        }
                                )
                                .create()
                                .show();
                        break;

                    case R.id.bookUpdateMemoItem:
                        promptsView = inflater.inflate(R.layout.edit_text_dialog_layout, groupViewGroup, false);

                        // set the edit text dialog layout
                        final EditText memoInput = promptsView.findViewById(R.id.input);
                        memoInput.setText(book.getMemo());

                        alertDialogBuilder = new AlertDialog.Builder(act);
                        alertDialogBuilder
                                .setTitle(act.getString(R.string.edit_memo))
                                .setView(promptsView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        // The memo is trimmed, and notifyDataSetChanged rebinds
                                        // the row so getGroupView can decide visibility; a memo
                                        // that trims to empty is then hidden.
                                        String inputString = memoInput.getText().toString().trim();
                                        holder.bookMemo.setText(inputString);

                                        libraryActions.OnBook.updateMemo(book, inputString);
                                        notifyDataSetChanged();

                                        dialog.dismiss();
                                    }
                                })
                                .setNeutralButton(act.getString(R.string.remove),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                                // Clears the memo text in place. The line is hidden
                                                // the next time the row is bound, since getGroupView
                                                // hides an empty memo.
                                                holder.bookMemo.setText("");

                                                libraryActions.OnBook.updateMemo(book, "");

                                                dialog.dismiss();
                                            }
                                        }
                                )
                                .setNegativeButton(android.R.string.cancel,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        }
                                )
                                .create()
                                .show();
                        break;
                    case R.id.bookDeleteFiles:
                        // On API level 19 no deletion is attempted; only a long toast with the
                        // error text is shown.
                        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                            ToastUtil.sendLong(act, act.getString(R.string.kitkat_file_error));
                        } else {
                            libraryActions.OnBook.deleteBookFiles(book);

                            // The book is removed from the shown list right away, without
                            // reloading the library, and from the whole tab under a search.
                            books.remove(book);
                            originalBooks.remove(book);
                            notifyDataSetChanged();
                        }
                        break;

                    case R.id.playBookItem:
                        // Goes through the same validate-and-play path as tapping the cover.
                        onPlayBook(book);
                        break;
                    case R.id.searchCoverItem:
                        // Clears the Picasso cache, then opens PickCoverActivity with the book's
                        // name and directory as extras.
                        PicassoCacheManager.clear();
                        act.startActivity(new Intent(act.getApplicationContext(), PickCoverActivity.class)
                                .putExtra("bookName", book.getBookName())
                                .putExtra("bookUri", book.getBookDirUri()));
                        break;
                    case R.id.resetCoverItem:
                        // After the cover is reset, the activity refresh redraws the list instead
                        // of editing books here.
                        libraryActions.OnBook.resetBookCover(book);

                        act.refresh();

                        break;
                    case R.id.moveToBin:
                        // The book leaves this tab at once, from the shown list and from the tab's
                        // full list, so it stays gone when a search is cleared.
                        libraryActions.OnBook.setBookStatus(book, BookStatus.DELETED);

                        ToastUtil.sendShort(act, book.getBookName() +
                                act.getString(R.string.moved_to) +
                                act.getString(R.string.tab_bin));

                        books.remove(book);
                        originalBooks.remove(book);
                        notifyDataSetChanged();
                        break;

                    case R.id.moveToDone:
                        libraryActions.OnBook.setBookStatus(book, BookStatus.FINISHED);

                        ToastUtil.sendShort(act, book.getBookName() +
                                act.getString(R.string.moved_to) +
                                act.getString(R.string.tab_done));

                        // On the ALL tab the book stays listed; on every other tab it is removed
                        // from the shown list only.
                        if (pager != Pager.ALL) {
                            books.remove(book);
                        }

                        notifyDataSetChanged();
                        break;

                    case R.id.moveToNew:
                        libraryActions.OnBook.setBookStatus(book, BookStatus.UNOPEN);

                        ToastUtil.sendShort(act, book.getBookName() +
                                act.getString(R.string.moved_to) +
                                act.getString(R.string.tab_new));

                        // Removes the book from the shown list only; originalBooks is not changed
                        // here.
                        books.remove(book);
                        notifyDataSetChanged();
                        break;
                }
                return true;
            }
        });
        menu.show();
    }

    /**
     * Returns null on every tab except ALL, because the watcher is created only there.
     */
    TextWatcher getTextWatcher() {
        return myTextWatch;
    }

    private void startPlayerActAutoPlay(Context context) {
        // The player is started with both clear flags and with AUTO_START_PLAYBACK set to true.
        Intent intent = new Intent(context.getApplicationContext(), PlayerActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                .putExtra(Constants.AUTO_START_PLAYBACK, true);
        context.startActivity(intent);
    }

    /**
     * Sets the clear flags on an intent the caller built, keeping the extras the caller put on it,
     * such as the chapter or bookmark number.
     */
    private void startPlayerActAutoPlay(Context context, Intent intent) {
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    private void updateLibraryReStartListActivity(Context context) {
        // Rebuilds the library, starts the media info service, and only then relaunches
        // ListActivity with the clear flags, so the list is recreated from the rebuilt library.
        LibraryBuilder.updateLibrary(context);

        MediaInfoExtractorService.start(context);

        Intent intent = new Intent(context, ListActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * Returns a new list of books whose name or author contains the query, ignoring case, in the
     * input order. A null list gives an empty result, and an empty query matches every book.
     */
    private static ArrayList<Book> searchMatchingInBooks(List<Book> books, CharSequence cs) {
        Set<Book> sortedSet = new LinkedHashSet<>();

        if (books != null) {
            for (Book book : books) {
                // For example, the query "tol" matches author "Tolstoy" for the book "War and
                // Peace" even though the name does not contain it.
                if (book.getBookName().toLowerCase().contains(cs.toString().toLowerCase())) {
                    sortedSet.add(book);
                }
                if (book.getAuthor().toLowerCase().contains(cs.toString().toLowerCase())) {
                    sortedSet.add(book);
                }
            }
        }

        // The LinkedHashSet keeps the input order and adds a book only once when both its name and
        // its author match.
        return new ArrayList<>(sortedSet);
    }


    /**
     * Upper-cases the first character and sets it 1.5 times larger, spanning only index 0 to 1. An
     * empty string leaves the TextView unchanged.
     */
    private void makeFirstLetterCap(TextView txtView, String text) {
        if (text.length() >= 1) {
            Spannable spanText = new SpannableString(capFirstLetter(text));

            CharacterStyle sizeStyle =
                    new RelativeSizeSpan(1.5f);

            spanText.setSpan(sizeStyle, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            txtView.setText(spanText, TextView.BufferType.SPANNABLE);
        }
    }

    /**
     * For example, "harry" becomes "Harry"; an empty string is returned as it is.
     */
    private String capFirstLetter(String text) {
        if (text.length() == 0) {
            return text;
        }
        return text.substring(0, 1).toUpperCase() + text.substring(1);
    }

    /**
     * Filters the shown list as the search text changes. Each change starts again from
     * originalBooks, so deleting characters widens the result; for example, going from "ab" back
     * to "a" searches the full tab, not the "ab" result. Empty text restores the full list without
     * searching.
     */
    class InnerTextWatch implements TextWatcher {
        @Override
        public void onTextChanged(CharSequence cs, int start,
                                  int before, int count) {

            //reset
            books = originalBooks;

            // we need to search the books
            if (cs.length() != 0) {
                books = searchMatchingInBooks(books, cs);
            }
            // Rebinds all groups against the new list, which may be the full list or a new
            // filtered one.
            notifyDataSetChanged();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    /**
     * Holds the book from the bind that created it and plays that book when the cover area is
     * tapped.
     */
    private class ImageButtonOnClickListener implements View.OnClickListener {
        Book book;

        ImageButtonOnClickListener(Book book) {
            this.book = book;
        }

        @Override
        public void onClick(View view) {
            onPlayBook(book);
        }
    }

    /**
     * Caches each group row's child views so a recycled row skips findViewById; it is stored as
     * the row view's tag.
     */
    private static class GroupViewHolder {
        TextView bookName;
        TextView bookMemo;
        TextView bookAuthor;
        TextView bookDuration;
        TextView progressText;
        RelativeLayout coverLayout;
        ImageView coverButton;
        ImageView playIcon;
        ImageButton menuButton;
        Button colorRectangleButton;
        ImageView dropdownIndicator;

        ImageView trackDot;
        TextView trackNum;
        ImageView chapterDot;
        TextView chapterNum;
        ImageView bookmarkDot;
        TextView bookmarkNum;
        TextView lastPlayed;
    }

    /**
     * Pattern.matches needs the whole string to match, so only a single upper-case letter from A
     * to Z gets indexes 0 to 12, two letters per index. Lower-case letters, digits, longer strings
     * and "" all return 13. For example, "S" returns 9.
     */
    public static int getColorIndex(String initialLetter) {
        final int index;

        if (Pattern.matches("[AB]", initialLetter)) {
            index = 0;
        } else if (Pattern.matches("[CD]", initialLetter)) {
            index = 1;
        } else if (Pattern.matches("[EF]", initialLetter)) {
            index = 2;
        } else if (Pattern.matches("[GH]", initialLetter)) {
            index = 3;
        } else if (Pattern.matches("[IJ]", initialLetter)) {
            index = 4;
        } else if (Pattern.matches("[KL]", initialLetter)) {
            index = 5;
        } else if (Pattern.matches("[MN]", initialLetter)) {
            index = 6;
        } else if (Pattern.matches("[OP]", initialLetter)) {
            index = 7;
        } else if (Pattern.matches("[QR]", initialLetter)) {
            index = 8;
        } else if (Pattern.matches("[ST]", initialLetter)) {
            index = 9;
        } else if (Pattern.matches("[UV]", initialLetter)) {
            index = 10;
        } else if (Pattern.matches("[WX]", initialLetter)) {
            index = 11;
        } else if (Pattern.matches("[YZ]", initialLetter)) {
            index = 12;
        } else {
            index = 13;
        }
        return index;
    }

    /**
     * Pairs a child mark with its kind, so getChildView knows whether to treat it as a Track,
     * Chapter or Bookmark.
     */
    private class BookInnerTypePair {
        SkipToStatus type;
        BookInnerMark mark;

        BookInnerTypePair(SkipToStatus type, BookInnerMark mark) {
            this.type = type;
            this.mark = mark;
        }
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child reports itself selectable; each child row handles its clicks with the
        // listener set in getChildView.
        return true;
    }
}
