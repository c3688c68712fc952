/*
 * Shows one of three lists for the current book in the player: tracks, chapters or bookmarks. They
 * share one list panel whose tab buttons, title bar and checkbox are found in the host
 * PlayerActivity's layout. onActivityCreated must run before anything else: it wires those views,
 * takes the listener from the activity and opens the tab saved as the skip-to status in
 * CurrentBookProvider. Each populate method swaps in a fresh adapter, records the open tab,
 * updates the bar and checkbox, and animates the matching tab button. Each inner adapter both
 * draws rows from CurrentBookProvider data and handles row taps, moving the highlight and passing
 * the 0-based position to the listener; the bookmark adapter also removes bookmarks and edits
 * their notes.
 */
package com.fenvetec.raiseaudiobookplayer.player_activity;

import android.app.ListFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.fenvetec.raiseaudiobookplayer.R;
import com.fenvetec.raiseaudiobookplayer.domain.Bookmark;
import com.fenvetec.raiseaudiobookplayer.domain.Chapter;
import com.fenvetec.raiseaudiobookplayer.domain.SkipToStatus;
import com.fenvetec.raiseaudiobookplayer.domain.Track;
import com.fenvetec.raiseaudiobookplayer.services.CurrentBookProvider;
import com.fenvetec.raiseaudiobookplayer.util.DisplayTextUtil;
import com.fenvetec.raiseaudiobookplayer.util.ThemeUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements tracks, chapters and bookmark lists Fragment
 *
 */
public class PlayerMultiListFragment extends ListFragment {

	private final String TAG = PlayerMultiListFragment.class.getName();
	/**
	 * The hosting activity, set in onCreate; adapters inflate rows with it and every
	 * CurrentBookProvider call receives it.
	 */
	private Context context;
	private ImageButton selectTrackBtn, selectChapterBtn, selectBookmarkBtn;
	/**
	 * Marks the open tab as the saved skip-to status; its click handler never lets a user click
	 * leave it unchecked.
	 */
	private CheckBox operatorBtn;

	private TextView fragmentBarText;
	private ImageView fragmentBarDot;

	/**
	 * Read once in onActivityCreated; every background color choice for rows and highlights
	 * branches on it.
	 */
	private boolean isNightMode;
	/**
	 * PlayerActivity's listPanelHandler; receives row selections, skip-to changes, bookmark
	 * removals and close clicks.
	 */
	private OnHeadlineSelectedListener myListener;
	/**
	 * Tab currently on screen, set only by the populate methods; refreshUI and the checkbox
	 * handler read it.
	 */
	private SkipToStatus openTab;
	/**
	 * Adapter of whichever tab is open; the bookmark row handlers and refreshBookmarks call
	 * notifyDataSetChanged on it.
	 */
	private ArrayAdapter<?> currentAdapter;
	/**
	 * List backing the bookmark adapter, cleared and refilled in place so changes show without
	 * replacing the adapter; null until the bookmarks tab is first opened.
	 */
	private List<Bookmark> adapterBMList;

	private Animation btnSelectAnimation;

	/**
	 * Row currently drawn in the highlight color, shared by the track and chapter adapters, so a
	 * tap on another row can reset its background.
	 */
	View highlightedTrackItemView;
	/**
	 * Highlighted row of the bookmark adapter, reset when another bookmark is tapped or one is
	 * removed.
	 */
	View highlightedBookmarkItemView;

	/**
	 * Interface for ListsPanel listener
	 * Notify object calls ListsPanelHandler via these methods
	 */
	public interface OnHeadlineSelectedListener {
		void onTrackSelect(int trackNumber);
		void onBookmarkSelect(int position);
		void onChapterSelect(int position);
		void onOperatorChange(SkipToStatus skipToStatus);
		void onFragmentCloseBtnClick();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the ListFragment adds the returned view to the container
		// itself.
		return inflater.inflate(R.layout.player_multi_list_fragment, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Casts the host to PlayerActivity; inside any other activity this throws
		// ClassCastException.
		myListener = ((PlayerActivity) getActivity()).listPanelHandler;

		// Looked up through the activity rather than this fragment's view, so the ids must resolve
		// to these views within the activity's whole hierarchy.
		selectTrackBtn = getActivity().findViewById(R.id.fragmentTrackBtn);
		selectChapterBtn = getActivity().findViewById(R.id.fragmentChapterBtn);
		selectBookmarkBtn = getActivity().findViewById(R.id.fragmentBookmarkBtn);

		fragmentBarText = getActivity().findViewById(R.id.fragmentBarText);
		fragmentBarDot = getActivity().findViewById(R.id.fragmentBarDot);

		operatorBtn = getActivity().findViewById(R.id.operatorCheckBox);

		btnSelectAnimation = AnimationUtils.loadAnimation(context, R.anim.bounce);
		// Holds the button at the animation's end state until clearAnimation, so the selected tab
		// stays marked.
		btnSelectAnimation.setFillAfter(true);

		isNightMode = ThemeUtil.isNightMode(context);

		LinearLayout fragmentBar = getActivity().findViewById(R.id.fragmentBar);

		fragmentBar.setBackgroundColor(
			isNightMode ?
				ContextCompat.getColor(context, R.color.night_bg_non_expandable) :
				ContextCompat.getColor(context, R.color.white)
		);
		// Expects the bar's parent to be a LinearLayout; that panel gets the darker background.
		LinearLayout mainPanel = (LinearLayout) fragmentBar.getParent();
		mainPanel.setBackgroundColor(
			isNightMode ?
				ContextCompat.getColor(context, R.color.nightColorPrimaryDark) :
				ContextCompat.getColor(context, R.color.background_white)
		);

		// Opens the tab matching the saved skip-to status, e.g. a saved CHAPTER shows the chapter
		// list with the checkbox checked.
		switch (CurrentBookProvider.getSkipToStatus(context)) {
			case TRACK:
				openTab = SkipToStatus.TRACK;
				populateTracks();
				break;
			case CHAPTER:
				openTab = SkipToStatus.CHAPTER;
				populateChapters();
				break;
			case BOOKMARK:
				openTab = SkipToStatus.BOOKMARK;
				populateBookmarks();
				break;
			default:
				break;
		}

		// Checking saves the open tab as the skip-to status and notifies the listener; a click
		// that would uncheck re-checks at once, so the status changes only by checking the box on
		// another tab.
		operatorBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (operatorBtn.isChecked()) {
					CurrentBookProvider.setSkipToStatus(context, openTab);
					myListener.onOperatorChange(openTab);
				} else {
					operatorBtn.setChecked(true);
				}
			}
		});

		// Each tab button rebuilds the list only when switching to a different tab; tapping the
		// open tab does nothing.
		selectTrackBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (openTab != SkipToStatus.TRACK) {
					populateTracks();
				}
			}
		});

		selectBookmarkBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (openTab != SkipToStatus.BOOKMARK) {
					populateBookmarks();
				}
			}
		});

		selectChapterBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (openTab != SkipToStatus.CHAPTER) {
					populateChapters();
				}
			}
		});

		getActivity().findViewById(R.id.fragmentCloseBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				myListener.onFragmentCloseBtnClick();
			}
		});

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Creates list of tracks
	 */
	private void populateTracks() {

		setListAdapter(null);

		openTab = SkipToStatus.TRACK;
		fragmentBarText.setText(getString(R.string.file));
		fragmentBarDot.setImageResource(R.drawable.player_list_track_small_dot);
		// Checked only when this tab is the saved status; opening tracks while the status is
		// BOOKMARK shows it unchecked.
		operatorBtn.setChecked(CurrentBookProvider.getSkipToStatus(context) == SkipToStatus.TRACK);

		final TrackListAdapter adapter = new TrackListAdapter(context, R.layout.player_multi_list_fragment, CurrentBookProvider.getTracks(context));
		currentAdapter = adapter;
		setListAdapter(adapter);
		// The adapter doubles as the click listener, so taps always go to the adapter whose rows
		// are shown.
		getListView().setOnItemClickListener(adapter);

		selectBtnStartAnimation(selectTrackBtn);
	}

	/**
	 * Creates list of chapters
	 */
	private void populateChapters() {
		setListAdapter(null);

		openTab = SkipToStatus.CHAPTER;

		fragmentBarText.setText(getString(R.string.chapter));
		fragmentBarDot.setImageResource(R.drawable.player_list_chapter_small_dot);
		operatorBtn.setChecked(CurrentBookProvider.getSkipToStatus(context) == SkipToStatus.CHAPTER);

		ChapterListAdapter adapter;
		//More than one track: chapters per track, otherwise the book's chapters
		if (!CurrentBookProvider.getTracks(context).isEmpty() && CurrentBookProvider.getTracks(context).size() != 1) {
			// With 3 tracks this branch lists each track's chapters; with one track or none the
			// else branch lists the book's chapters. getTracks is called twice for the test.
			adapter = new ChapterListAdapter(context, R.layout.player_multi_list_fragment, CurrentBookProvider.getTracksChapters(context));
		} else {
			adapter = new ChapterListAdapter(context, R.layout.player_multi_list_fragment, CurrentBookProvider.getChapters(context));
		}
		currentAdapter = adapter;
		setListAdapter(adapter);
		getListView().setOnItemClickListener(adapter);

		selectBtnStartAnimation(selectChapterBtn);
	}

	/**
	 * Creates list of bookmarks
	 */
	private void populateBookmarks() {
		setListAdapter(null);


		openTab = SkipToStatus.BOOKMARK;
		fragmentBarText.setText(getString(R.string.bookmark));
		fragmentBarDot.setImageResource(R.drawable.player_list_bookmark_small_dot);
		operatorBtn.setChecked(CurrentBookProvider.getSkipToStatus(context) == SkipToStatus.BOOKMARK);

		List<Bookmark> bookmarks = CurrentBookProvider.getBookmarks(context);
		// Sorts by Bookmark's natural order before copying, so row numbers and click positions
		// follow that order.
		Collections.sort(bookmarks);
		// This copy is the list that refreshBookmarks and the remove button later clear and
		// refill.
		adapterBMList = new ArrayList<>(bookmarks);

		BookmarkListAdapter adapter = new BookmarkListAdapter(context, R.layout.player_multi_list_fragment, adapterBMList);
		currentAdapter = adapter;
		setListAdapter(adapter);
		getListView().setOnItemClickListener(adapter);

		selectBtnStartAnimation(selectBookmarkBtn);
	}

	/**
	 * Rebuilds the open tab from fresh provider data, which also resets the checkbox, highlight
	 * and button animation; relies on openTab set in onActivityCreated.
	 */
	public void refreshUI() {
		switch (openTab) {
			case TRACK:
				populateTracks();
				break;
			case CHAPTER:
				populateChapters();
				break;
			case BOOKMARK:
				populateBookmarks();
				break;
			default:
				break;
		}
	}

	/**
	 * Refresh bookmarks list
	 */
	public void refreshBookmarks() {

		// Acts only after the bookmarks tab was opened once; unlike refreshUI it keeps the adapter
		// and refills adapterBMList with the provider's bookmarks, sorted.
		if (adapterBMList != null && currentAdapter != null) {
			adapterBMList.clear();
			adapterBMList.addAll(CurrentBookProvider.getBookmarks(context));
			Collections.sort(adapterBMList);
			currentAdapter.notifyDataSetChanged();
		}

	}

	/**
	 * Makes list of bookmarks adapter
	 */
	public void goToBookmarks() {
		// Opens the bookmarks tab even when it is already shown, building a new adapter.
		populateBookmarks();
	}

	/**
	 * Starts button select animation
	 *
	 * @param btn button
	 */
	private void selectBtnStartAnimation(ImageButton btn) {
		// Clears all three so only the button passed in keeps its fill-after animation.
		selectTrackBtn.clearAnimation();
		selectChapterBtn.clearAnimation();
		selectBookmarkBtn.clearAnimation();

		btn.startAnimation(btnSelectAnimation);
	}


	/**
	 * Draws each track as a 1-based number with folder and file name and highlights the current
	 * track; taps go to onTrackSelect.
	 */
	private class TrackListAdapter extends ArrayAdapter<Track> implements AdapterView.OnItemClickListener {

		/**
		 * Track list adapter constructor
		 *
		 * @param context      - context
		 * @param textViewResourceId - resource id
		 * @param objects      - List of tracks
		 */
		private TrackListAdapter(Context context, int textViewResourceId, List<Track> objects) {
			super(context, textViewResourceId, objects);
		}

		@NonNull
		@Override
		public View getView(int position, View convertView, @NonNull ViewGroup parent) {
			// Reuses convertView when given; the code below sets text, visibility and background
			// in every branch, so a recycled row keeps nothing from its old position.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.player_fragment_list_item_track, null);
			}

			TextView itemTrackNum = convertView.findViewById(R.id.itemTrackNum);
			TextView itemTrackDir = convertView.findViewById(R.id.itemTrackDir);
			TextView itemTrackName = convertView.findViewById(R.id.itemTrackName);

			Track track = getItem(position);

			itemTrackNum.setText(String.valueOf(position + 1));

			String name = track.getTrackName();

			// Splits at the last slash. "/01.mp3" has its only slash at index 0, so it shows
			// "01.mp3" with the folder line hidden; "/Disc1/01.mp3" shows folder "/Disc1" and name
			// "/01.mp3", slash kept.
			if (name.lastIndexOf("/") == 0) {
				itemTrackName.setText(name.substring(1, name.length()));
				itemTrackDir.setText("");
				itemTrackName.setSingleLine(false);
				itemTrackDir.setVisibility(View.GONE);
			} else {
				itemTrackDir.setText(name.substring(0, name.lastIndexOf("/")));
				itemTrackName.setText(name.substring(name.lastIndexOf("/"), name.length()));
				itemTrackName.setSingleLine(true);
				itemTrackDir.setVisibility(View.VISIBLE);

			}

			//Current track highlighting
			if (CurrentBookProvider.getCurrentTrackNum(context) == position) {
				// Current track number is compared with the 0-based row; the row is remembered so
				// a later tap can restore its normal color.
				highlightedTrackItemView = convertView;
				convertView.setBackgroundColor(isNightMode ?
					ContextCompat.getColor(context, R.color.nightCurrentBookBG) :
					ContextCompat.getColor(context, R.color.background_current_book)
				);
			} else {
				convertView.setBackgroundColor(isNightMode ?
					ContextCompat.getColor(context, R.color.nightColorPrimaryDark) :
					ContextCompat.getColor(context, android.R.color.background_light)
				);
			}
			return convertView;
		}

		@Override
		public void onItemClick(AdapterView<?> parentView, View itemView, int position, long id) {
			// Resets the previous highlight, highlights the tapped row, then passes the 0-based
			// position as the track number.
			if (highlightedTrackItemView != null) {
				highlightedTrackItemView.setBackgroundColor(isNightMode ?
					ContextCompat.getColor(context, R.color.nightColorPrimaryDark) :
					ContextCompat.getColor(context, android.R.color.background_light)
				);
			}
			itemView.setBackgroundColor(isNightMode ?
				ContextCompat.getColor(context, R.color.nightCurrentBookBG) :
				ContextCompat.getColor(context, R.color.background_current_book)
			);
			highlightedTrackItemView = itemView;
			myListener.onTrackSelect(position);
		}

	}

	/**
	 * Lists chapters with number, title and start time, highlighting the current chapter; it uses
	 * highlightedTrackItemView too, since only one tab's rows are shown at a time.
	 */
	private class ChapterListAdapter extends ArrayAdapter<Chapter> implements AdapterView.OnItemClickListener {

		private ChapterListAdapter(Context context, int textViewResourceId, List<Chapter> objects) {
			super(context, textViewResourceId, objects);
		}

		@NonNull
		@Override
		public View getView(int position, View convertView, @NonNull ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.player_fragment_list_item_chapter, null);
			}

			TextView itemChapterNum = convertView.findViewById(R.id.itemNum);
			TextView itemChapterTitle = convertView.findViewById(R.id.itemChapterTitle);
			TextView itemChapterTime = convertView.findViewById(R.id.itemChapterTime);

			itemChapterNum.setText(String.valueOf(position + 1));
			Chapter chapter = getItem(position);
			itemChapterTitle.setText(chapter.getTitle());

			//Chapter "mark"
			if (chapter.getStartTime() != 0) { //if Chapter have "mark"
				// A nonzero start time is shown directly; 0 counts as no mark, and the else branch
				// instead derives the time from the chapter's point through
				// CurrentBookProvider.currentBook.
				itemChapterTime.setText(DisplayTextUtil.getCharTimeString(getResources(), chapter.getStartTime()));
			} else {
				int milliSec = CurrentBookProvider.currentBook.getTotalMilliSec(chapter.getPoint());
				itemChapterTime.setText(DisplayTextUtil.getCharTimeString(getResources(), milliSec));
			}

			//Current chapter highlighting
			if (CurrentBookProvider.getCurrentChapterNum(context) == position) {
				// Current chapter comes from getCurrentChapterNum, matched against the 0-based
				// row.
				highlightedTrackItemView = convertView;
				convertView.setBackgroundColor(isNightMode ?
					ContextCompat.getColor(context, R.color.nightCurrentBookBG) :
					ContextCompat.getColor(context, R.color.background_current_book)
				);
			} else {
				convertView.setBackgroundColor(isNightMode ?
					ContextCompat.getColor(context, R.color.nightColorPrimaryDark) :
					ContextCompat.getColor(context, android.R.color.background_light)
				);
			}
			return convertView;
		}

		@Override
		public void onItemClick(AdapterView<?> parentView, View itemView, int position, long id) {
			// Same highlight swap as the track adapter, then the 0-based position goes to
			// onChapterSelect.
			if (highlightedTrackItemView != null) {
				highlightedTrackItemView.setBackgroundColor(isNightMode ?
					ContextCompat.getColor(context, R.color.nightColorPrimaryDark) :
					ContextCompat.getColor(context, android.R.color.background_light)
				);
			}
			itemView.setBackgroundColor(isNightMode ?
				ContextCompat.getColor(context, R.color.nightCurrentBookBG) :
				ContextCompat.getColor(context, R.color.background_current_book)
			);
			highlightedTrackItemView = itemView;
			myListener.onChapterSelect(position);
		}
	}

	/**
	 * Bookmark rows show number, time, percentage, age and notes, with remove and edit-notes
	 * buttons bound to each row's bookmark.
	 */
	private class BookmarkListAdapter extends ArrayAdapter<Bookmark> implements AdapterView.OnItemClickListener {

		private BookmarkListAdapter(Context context, int textViewResourceId, List<Bookmark> objects) {
			super(context, textViewResourceId, objects);
		}

		@NonNull
		@Override
		public View getView(final int position, View convertView, @NonNull final ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.player_fragment_list_item_bookmark, null);
			}
			TextView itemBookmarkNum = convertView.findViewById(R.id.itemBookmarkNum);
			TextView itemBookmarkPosition = convertView.findViewById(R.id.itemBookmarkPosition);
			TextView itemBookmarkPercentage = convertView.findViewById(R.id.itemBookmarkPercentage);
			TextView itemBookmarkDate = convertView.findViewById(R.id.itemBookmarkDate);
			TextView itemBookmarkNotes = convertView.findViewById(R.id.itemBookmarkNotes);
			ImageView itemBookmarkRemove = convertView.findViewById(R.id.itemBookmarkRemove);
			Button itemBookmarkEditNotes = convertView.findViewById(R.id.itemBookmarkEditNotes);

			// position and parent are final so the row's button listeners can capture them; each
			// getView call binds new listeners, replacing those left on a recycled view.
			final Bookmark bookmark = getItem(position);

			// Time and percentage both come from the bookmark's point; the final copies feed the
			// edit dialog's header.
			int milliSec = CurrentBookProvider.currentBook.getTotalMilliSec(bookmark.getPoint());
			final int totalMilliSec = milliSec;
			int percentage = CurrentBookProvider.currentBook.getProgressPercentage(bookmark.getPoint());
			final int totalPercentage = percentage;

			itemBookmarkNum.setText(String.valueOf(position + 1));
			itemBookmarkPosition.setText(DisplayTextUtil.getDigitalTimeString(milliSec));
			itemBookmarkPercentage.setText(DisplayTextUtil.intToPercentageString(percentage));
			itemBookmarkDate.setText(DisplayTextUtil.getPeriodTimeString(getResources(), bookmark.getDate().getTime()));
			// With no notes the notes line is hidden, so such rows are shorter.
			if (bookmark.getNotes().equals("")) {
				itemBookmarkNotes.setVisibility(View.GONE);
				itemBookmarkNotes.setText(bookmark.getNotes());
			} else {
				itemBookmarkNotes.setVisibility(View.VISIBLE);
				itemBookmarkNotes.setText(bookmark.getNotes());
			}

			//Highlight current bookmark
			if (CurrentBookProvider.getCurrentBookmarkNum(context) == position) {
				// Current bookmark comes from getCurrentBookmarkNum, matched against the row's
				// position in sorted order.
				highlightedBookmarkItemView = convertView;
				convertView.setBackgroundColor(isNightMode ?
					ContextCompat.getColor(context, R.color.nightCurrentBookBG) :
					ContextCompat.getColor(context, R.color.background_current_book)
				);
			} else {
				convertView.setBackgroundColor(isNightMode ?
					ContextCompat.getColor(context, R.color.nightColorPrimaryDark) :
					ContextCompat.getColor(context, android.R.color.background_light)
				);
			}

			// Removal clears the old highlight, removes from the provider, refills adapterBMList
			// sorted as refreshBookmarks does, redraws, and calls onOperatorChange with BOOKMARK.
			itemBookmarkRemove.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					if (highlightedBookmarkItemView != null) {
						highlightedBookmarkItemView.setBackgroundColor(isNightMode ?
							ContextCompat.getColor(context, R.color.nightColorPrimaryDark) :
							ContextCompat.getColor(context, android.R.color.background_light)
						);
					}

					CurrentBookProvider.removeBookmark(context, bookmark);

					adapterBMList.clear();
					adapterBMList.addAll(CurrentBookProvider.getBookmarks(context));
					Collections.sort(adapterBMList);
					currentAdapter.notifyDataSetChanged();
					myListener.onOperatorChange(SkipToStatus.BOOKMARK);
				}
			});

			itemBookmarkEditNotes.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Header repeats the row: "#", the 1-based number, time and percentage,
					// separated by two spaces, e.g. "#3" then time then percentage.
					StringBuilder bookmarkHead = new StringBuilder()
						.append("#")
						.append(position + 1)
						.append("  ")
						.append(DisplayTextUtil.getDigitalTimeString(totalMilliSec))
						.append("  ")
						.append(DisplayTextUtil.intToPercentageString(totalPercentage));

					// Inflated against the list's parent with attachToRoot false, so layout params
					// resolve without adding the view to the list.
					View view = LayoutInflater.from(context).inflate(R.layout.edit_text_dialog_layout, parent, false);
					final EditText input = view.findViewById(R.id.input);
					input.setText(bookmark.getNotes());

					AlertDialog alertDialog = new AlertDialog.Builder(context)
						.setTitle(getString(R.string.edit_notes))
						.setMessage(bookmarkHead.toString())
						.setView(view)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// OK writes the text onto this bookmark object, saves it and
								// redraws. Cancel leaves the note unchanged.
								bookmark.setNotes(String.valueOf(input.getText()));
								// Already in the book, so this only saves the book and the library.
								CurrentBookProvider.addBookmark(context, bookmark);
								// Redraws so the row shows the new note; the notes line may switch
								// between hidden and shown.
								currentAdapter.notifyDataSetChanged();
							}
						})
						.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Cancel closes the dialog and leaves the bookmark untouched.
								dialog.cancel();
							}
						}).create();

					alertDialog.show();

				}
			});

			return convertView;
		}

		@Override
		public void onItemClick(AdapterView<?> parentView, View itemView, int position, long id) {
			// Same highlight swap using the bookmark field; the position passed on indexes the
			// sorted adapterBMList.
			if (highlightedBookmarkItemView != null) {
				highlightedBookmarkItemView.setBackgroundColor(isNightMode ?
					ContextCompat.getColor(context, R.color.nightColorPrimaryDark) :
					ContextCompat.getColor(context, android.R.color.background_light)
				);
			}
			itemView.setBackgroundColor(isNightMode ?
				ContextCompat.getColor(context, R.color.nightCurrentBookBG) :
				ContextCompat.getColor(context, R.color.background_current_book)
			);
			highlightedBookmarkItemView = itemView;
			myListener.onBookmarkSelect(position);
		}
	}

}
