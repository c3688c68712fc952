/*
 * Runs the library screen: a scrollable tab strip over a ViewPager whose adapter builds one
 * ListFragment per Pager value, plus a search bar, toolbar buttons and three floating buttons.
 * Toolbar actions rebuild, sort or restore the library through LibraryBuilder, LibraryCaretaker
 * and DAOService, and then restart or recreate the activity so every tab reads the stored library
 * again. ListFragment calls back into hideWhenScroll and showWhenScroll, so the views those
 * methods animate must already be bound in onCreate. The isAtAllTab flag, set on tab selection,
 * stops the search bar from being shown again while any tab but the first is selected.
 */
package com.fenvetec.raiseaudiobookplayer.library_list_activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.fenvetec.raiseaudiobookplayer.Constants;
import com.fenvetec.raiseaudiobookplayer.DirManagerActivity;
import com.fenvetec.raiseaudiobookplayer.PreferencesSettingsActivity;
import com.fenvetec.raiseaudiobookplayer.R;
import com.fenvetec.raiseaudiobookplayer.TutorialActivity;
import com.fenvetec.raiseaudiobookplayer.play_service.sub_service.StopPlaybackService;
import com.fenvetec.raiseaudiobookplayer.player_activity.PlayerActivity;
import com.fenvetec.raiseaudiobookplayer.services.CurrentBookProvider;
import com.fenvetec.raiseaudiobookplayer.services.builder.LibraryBuilder;
import com.fenvetec.raiseaudiobookplayer.services.builder.MediaInfoExtractorService;
import com.fenvetec.raiseaudiobookplayer.services.builder.sorter.book.BookSorter;
import com.fenvetec.raiseaudiobookplayer.services.library_memento.LibraryCaretaker;
import com.fenvetec.raiseaudiobookplayer.services.persistence.DAOService;
import com.fenvetec.raiseaudiobookplayer.services.picasso_utility.PicassoCacheManager;
import com.fenvetec.raiseaudiobookplayer.util.ThemeUtil;
import com.fenvetec.raiseaudiobookplayer.util.ToastUtil;

import java.util.Arrays;
import java.util.List;

public class ListActivity extends AppCompatActivity {

    ImageView refreshBtn;
    ImageView bookSortBtn;
    ImageView settingBtn;
    ImageView searchBtn;
    AppCompatEditText searchEditText;
    RelativeLayout kitkatSearchBar;
    FloatingActionButton playerFab;
    FloatingActionButton confirmFab;
    FloatingActionButton undoFab;
    TabLayout tabLayout;
    ViewPager viewPager;
    CustomFragmentPagerAdapter pagerAdapter;
    LibraryActions libraryActions;
    private Context context;
    /**
     * Starts true because the pager opens on position 0, the ALL tab; animateSearchBarShow reads
     * it, so scrolling up on another tab leaves the search bar hidden.
     */
    boolean isAtAllTab = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the inflated layout takes its attributes
        // from it.
        ThemeUtil.apply(this);
        setContentView(R.layout.activity_list);
        context = this;
        libraryActions = new LibraryActions(context);
        viewPager = findViewById(R.id.viewPager);
        pagerAdapter = new CustomFragmentPagerAdapter(getSupportFragmentManager(), context);
        viewPager.setAdapter(pagerAdapter);

        tabLayout = findViewById(R.id.tabLayout);
        // Tab titles come from the adapter's getPageTitle, so the tab order is the order of its
        // pagers list.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);

        searchEditText = findViewById(R.id.searchQuery);
        searchBtn = findViewById(R.id.searchIcon);
        refreshBtn =  findViewById(R.id.refreshBtn);
        bookSortBtn = findViewById(R.id.bookSortBtn);
        settingBtn = findViewById(R.id.settingIcon);

        playerFab = findViewById(R.id.toPlayerFAB);
        confirmFab = findViewById(R.id.confirmFAB);
        undoFab = findViewById(R.id.undoFAB);
        kitkatSearchBar = findViewById(R.id.kitkatToolbar);
        kitkatSearchBar.setBackgroundColor(ThemeUtil.isNightMode(context) ?
                ContextCompat.getColor(context, R.color.night_bg_expandable) :
                ContextCompat.getColor(context, R.color.colorPrimary));

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Any tab change brings the player button back into place, since scrolling in the
                // previous tab may have dropped it off the screen.
                animateFabShowUp(playerFab);
                // The search bar only belongs to the first ("all") tab
                if (tab.getPosition() != 0) {
                    isAtAllTab = false;
                    animateSearchBarHide();
                } else {
                    isAtAllTab = true;
                    animateSearchBarShow();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchEditText.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        refreshBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling blocks repeated taps while the sync below runs, until the restart
                // replaces this activity.
                refreshBtn.setEnabled(false);
                ToastUtil.sendShort(context, getString(R.string.library_file_sync));
                LibraryBuilder.updateLibrary(context);
                LibraryBuilder.removeNonexistence(context);
                MediaInfoExtractorService.start(context);
                // With CLEAR_TOP and a standard launch this instance is finished and a new one is
                // created, so each tab is built again from the updated library.
                Intent intent = new Intent(context, ListActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });

        bookSortBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openBookSortMenu(v);
            }
        });

        settingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popupMenu = new PopupMenu(context, v, Gravity.END);
                popupMenu.inflate(R.menu.library_setting_menu);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.manageFoldersBtn:
                                // Playback is stopped before the folder manager opens, so no book
                                // keeps playing while its folders are edited.
                                StopPlaybackService.sendImplicitIntent(context);
                                startActivity(new Intent(context, DirManagerActivity.class));
                                break;
                            case R.id.openSettingBtn:
                                startActivity(new Intent(context, PreferencesSettingsActivity.class));
                                break;
                            case R.id.openTutorialBtn:
                                startActivity(new Intent(context, TutorialActivity.class));
                                break;
                            case R.id.openContactBtn:
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("https://docs.google.com/forms/d/e/CONTACT_FORM_ID/viewform?usp=sf_link")));
                            default:
                                break;
                        }
                        // Every menu item, known or not, is reported as handled.
                        return true;
                    }
                });
                popupMenu.show();
            }
        });

        // The player button is only visible while a current book exists.
        if (CurrentBookProvider.hasCurrentBook(context)) {
            playerFab.show();
        } else {
            playerFab.hide();
        }
        playerFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current book is checked again at tap time because it may have gone since
                // onCreate; the player gets the book's directory uri and auto-start off, so it
                // opens without starting playback.
                if (CurrentBookProvider.hasCurrentBook(context)) {
                    context.startActivity(new Intent(context.getApplicationContext(), PlayerActivity.class)
                            .putExtra("bookUri", CurrentBookProvider.getDirUri(context))
                            .putExtra(Constants.AUTO_START_PLAYBACK, false));
                } else {
                    playerFab.hide();
                    animateFabDropDown(playerFab);
                }
            }
        });

        // Confirm/undo buttons appear only while there are saved library snapshots to revert to
        if (LibraryCaretaker.isEmpty()) {
            confirmFab.hide();
            undoFab.hide();
        } else {
            confirmFab.show();
            undoFab.show();
            animateFabShowUp(confirmFab);
            animateFabShowUp(undoFab);
            // Confirming drops every saved snapshot and persists the library as it now stands,
            // after which there is nothing left to undo.
            confirmFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LibraryCaretaker.clear();
                    DAOService.saveCurrentLibrary(context);
                    animateFabDropDown(confirmFab);
                    animateFabDropDown(undoFab);
                    confirmFab.hide();
                    undoFab.hide();
                }
            });
            undoFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Undo restores the most recent snapshot and restarts the activity; once the
                    // caretaker is empty the new onCreate hides both buttons.
                    DAOService.setLibrary(context, LibraryCaretaker.popLibrary());
                    refresh();
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Focus moves from the search field to the toolbar on every resume, so the field is not
        // focused when the user comes back to this screen.
        searchEditText.clearFocus();
        kitkatSearchBar.requestFocus();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cached images are dropped whenever the screen is destroyed, which includes each refresh
        // and restart done by this class.
        PicassoCacheManager.clear();
    }


    /**
     * Shows the sort menu; each item sorts the stored library with one BookSorter mode, and the
     * activity is then recreated so the tabs show the new order.
     */
    private void openBookSortMenu(View v) {
        PopupMenu popupMenu = new PopupMenu(context, v, Gravity.END);
        popupMenu.inflate(R.menu.library_sort_book_menu);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The shared shouldContinue flag of MediaInfoExtractorService is cleared before
                // any sort, even for an item that matches no case below.
                MediaInfoExtractorService.shouldContinue.set(false);
                switch (item.getItemId()) {
                    case R.id.last_played:
                        LibraryBuilder.sortBooks(context, BookSorter.Mode.LAST_PLAYED);
                        break;
                    case R.id.name:
                        LibraryBuilder.sortBooks(context, BookSorter.Mode.NAME);
                        break;
                    case R.id.file_manager:
                        LibraryBuilder.sortBooks(context, BookSorter.Mode.FILE_MANAGER);
                        break;
                    case R.id.author:
                        LibraryBuilder.sortBooks(context, BookSorter.Mode.AUTHOR);
                        break;
                    case R.id.timestamp:
                        LibraryBuilder.sortBooks(context, BookSorter.Mode.TIMESTAMP);
                        break;
                }
                // Recreating rebuilds every tab's list from the re-sorted library; it also happens
                // when no sort ran.
                recreate();
                return true;
            }
        });
        popupMenu.show();
    }

    /**
     * Called by ListFragment when the first visible row moves down; slides the search bar up and
     * all three floating buttons down.
     */
    public void hideWhenScroll() {
        animateSearchBarHide();
        animateFabDropDown(playerFab);
        animateFabDropDown(confirmFab);
        animateFabDropDown(undoFab);
    }

    /**
     * Called by ListFragment when the first visible row moves back up; the search bar only returns
     * while isAtAllTab holds.
     */
    public void showWhenScroll() {
        animateSearchBarShow();
        animateFabShowUp(playerFab);
        animateFabShowUp(confirmFab);
        animateFabShowUp(undoFab);
    }

    /**
     * Finishes this instance and starts it again with the same intent, so onCreate reads the
     * library and the caretaker afresh.
     */
    public void refresh() {
        this.finish();
        startActivity(this.getIntent());
    }

    /**
     * The index must be a tab position, 0 to 4 for the five pagers; getTabAt gives null for any
     * other index.
     */
    public void goToTab(int tab) {
        tabLayout.getTabAt(tab).select();
    }

    /**
     * Moves the view down by its own top offset in the parent: a button laid out at top 1650 in an
     * 1800 px parent ends at 3300, well past the bottom edge.
     */
    private void animateFabDropDown(View view) {
        view.animate().translationY(view.getTop())
                .setInterpolator(new AccelerateInterpolator(2.0f))
                .start();
    }

    /**
     * A translation of 0 puts the view back at its laid-out position.
     */
    private void animateFabShowUp(View view) {
        view.animate().translationY(0)
                .setInterpolator(new DecelerateInterpolator(2.0f)).start();
    }

    private void animateSearchBarShow() {
        if (isAtAllTab) {
            kitkatSearchBar.animate().translationY(0)
                    .setInterpolator(new DecelerateInterpolator()).start();
        }
    }

    /**
     * Moving up by the bar's bottom coordinate puts its bottom edge at the parent's top: a bar
     * laid out from 0 to 168 px moves by -168 and nothing of it stays visible.
     */
    private void animateSearchBarHide() {
        kitkatSearchBar.animate().translationY(-kitkatSearchBar.getBottom())
                .setInterpolator(new AccelerateInterpolator()).start();
    }

    /**
     * Maps pager positions to Pager constants in a fixed order; FragmentPagerAdapter calls getItem
     * only when it holds no fragment for a position, and each new fragment gets that pager's
     * string value as its argument.
     */
    class CustomFragmentPagerAdapter extends FragmentPagerAdapter {
        private List<Pager> pagers = Arrays.asList(Pager.ALL, Pager.NEW, Pager.GOING, Pager.DONE, Pager.BIN);

        CustomFragmentPagerAdapter(FragmentManager fragmentManager, Context context) {
            super(fragmentManager);
            ListActivity.this.context = context;
        }

        @Override
        public int getCount() {
            return pagers.size();
        }

        @Override
        public Fragment getItem(int position) {
            return ListFragment.newInstance(pagers.get(position).getValue());
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return pagers.get(position).getText(getResources());
        }

    }
}
