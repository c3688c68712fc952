/*
 * Shows one library tab: an ExpandableListView whose ListViewAdapter holds the books that match
 * the tab's Pager, read from DAOService each time the view is built. newInstance stores the Pager
 * value as an argument, onCreate turns it back into a Pager, and onCreateView builds the adapter,
 * links it to the activity's shared search field and adds a scroll listener. Scrolling reports its
 * direction to ListActivity so the toolbar and buttons hide or show, and onResume tells the
 * adapter to redraw its rows.
 */
package com.fenvetec.raiseaudiobookplayer.library_list_activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.Fragment;

import com.fenvetec.raiseaudiobookplayer.R;
import com.fenvetec.raiseaudiobookplayer.domain.BookStatus;
import com.fenvetec.raiseaudiobookplayer.domain.Library;
import com.fenvetec.raiseaudiobookplayer.services.persistence.DAOService;

public class ListFragment extends Fragment {
    private static final String TAG = "ListFragment";

    private Context context;
    private ListActivity activity;
    SharedPreferences prefs;
    private Pager mPage;

    ListViewAdapter lvAdapter;
    ExpandableListView listView;
    AppCompatEditText searchEditText;


    public static final String ARG_PAGE = "ARG_PAGE";

    /**
     * The Pager travels as its string value in the arguments Bundle, which the framework keeps
     * when it recreates the fragment.
     */
    public static ListFragment newInstance(String page) {
        Bundle args = new Bundle();
        args.putString(ARG_PAGE, page);
        ListFragment fragment = new ListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        activity = (ListActivity) getActivity();
        // The argument must be one of the Pager values, because fromValue gives null for any other
        // string.
        mPage = Pager.fromValue(getArguments().getString(ARG_PAGE));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        listView = (ExpandableListView) inflater.inflate(R.layout.activity_list_fragment_list, container, false);
        Library lib = DAOService.getLibrary(context);
        searchEditText = getActivity().findViewById(R.id.searchQuery);
        // The watcher of the adapter made for this tab's earlier view is taken off the field.
        if (lvAdapter != null) searchEditText.removeTextChangedListener(lvAdapter.getTextWatcher());
        switch (mPage) {
            case ALL:
                // On the ALL tab, text already in the search field, such as a query typed before
                // the view was rebuilt, is handed to the adapter so the list starts from that
                // query.
                lvAdapter = searchEditText.getText().toString().isEmpty() ?
                        new ListViewAdapter(activity, prefs, mPage, lib.getAllBooksExceptDeleted()) :
                        new ListViewAdapter(activity, prefs, mPage, lib.getAllBooksExceptDeleted(), searchEditText.getText().toString());
                break;
            case NEW:
                lvAdapter = new ListViewAdapter(activity, prefs, mPage, lib.getBooksByState(BookStatus.UNOPEN));
                break;
            case GOING:
                lvAdapter = new ListViewAdapter(activity, prefs, mPage, lib.getBooksByState(BookStatus.READING));
                break;
            case DONE:
                lvAdapter = new ListViewAdapter(activity, prefs, mPage, lib.getBooksByState(BookStatus.FINISHED));
                break;
            case BIN:
                lvAdapter = new ListViewAdapter(activity, prefs, mPage, lib.getBooksByState(BookStatus.DELETED));
                break;
        }
        listView.setAdapter(lvAdapter);
        // Hide the toolbar and buttons when scrolling down, show them again when scrolling up
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            private int lastFirstVisibleItem = 0;
            private boolean controlsVisible = true;

            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int
                    totalItemCount) {
                // Only a change in the first visible row counts, so a scroll within the same row
                // does nothing.
                if (lastFirstVisibleItem == firstVisibleItem) {
                    return;
                }

                // controlsVisible keeps each call from repeating: going from row 3 to 5 hides the
                // controls once, and only a later drop, such as 5 to 4, shows them again.
                if (firstVisibleItem > lastFirstVisibleItem && controlsVisible) {
                    ((ListActivity) getActivity()).hideWhenScroll();
                    controlsVisible = false;
                } else if (firstVisibleItem < lastFirstVisibleItem && !controlsVisible) {
                    ((ListActivity) getActivity()).showWhenScroll();
                    controlsVisible = true;
                }
                lastFirstVisibleItem = firstVisibleItem;
            }
        });

        // Only an adapter that supplies a watcher is attached to the shared search field; the next
        // onCreateView takes that watcher off again before it builds a new adapter.
        if (lvAdapter.getTextWatcher() != null) {
            searchEditText.addTextChangedListener(lvAdapter.getTextWatcher());
        } else {
            searchEditText.removeTextChangedListener(null);
        }

        return listView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter redraws its rows on every resume, for example after the user returns from
        // the player.
        lvAdapter.notifyDataSetChanged();
    }

}
