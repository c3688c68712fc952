/*
 * Connects PlayerActivity with the PlayerMultiListFragment found in its layout. On construction it
 * hides that fragment without animation. After that, show, hide and toggle slide it in and out
 * with transactions. Selections made in the fragment are passed on to the activity's
 * playerUIHandler. A change of SkipToStatus updates the list button text and recolours both skip
 * buttons.
 */
package com.fenvetec.raiseaudiobookplayer.player_activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;

import androidx.core.content.ContextCompat;

import com.fenvetec.raiseaudiobookplayer.R;
import com.fenvetec.raiseaudiobookplayer.domain.SkipToStatus;

/**
 * The fragment is looked up once in the constructor, so the activity's layout must already hold
 * R.id.playerMultiListFragment when this object is built.
 */
class ListFragmentHandler implements PlayerMultiListFragment.OnHeadlineSelectedListener {
    private final PlayerActivity act;
    private final FragmentManager fragmentManager;
    private final PlayerMultiListFragment fragment;

    ListFragmentHandler(PlayerActivity act) {
        this.act = act;
        fragmentManager = act.getFragmentManager();
        fragment = (PlayerMultiListFragment) (fragmentManager.findFragmentById(R.id.playerMultiListFragment));
        // Hiding without animation keeps the list from visibly sliding away when the screen first
        // appears.
        hideWithoutAnimation();

    }

    @Override
    public void onTrackSelect(int id) {
        // When transportControls is null the selection is dropped, since nothing else is done
        // here.
        if(act.playerUIHandler.transportControls!=null) {
            // The list id is used directly as the queue item id, widened to long.
            act.playerUIHandler.transportControls.skipToQueueItem((long) id);
        }
    }
    @Override
    public void onBookmarkSelect(int id){
        act.playerUIHandler.playBookmarkNum(id);
    }

    @Override
    public void onChapterSelect(int id) {
        act.playerUIHandler.playChapterNum(id);
    }

    @Override
    public void onOperatorChange(SkipToStatus status) {
        // The text is updated for every status. The switch only changes backgrounds, so a status
        // outside these three cases leaves the buttons as they were.
        act.updatePlayerListBtnText(status);
        switch(status){
            case TRACK: {
                // Both skip buttons always share one outline colour for the mode: orange for
                // tracks, red for chapters, blue for bookmarks.
                act.mSkipToNext.setBackground(ContextCompat.getDrawable(act,R.drawable.small_circle_gray_orange_outline));
                act.mSkipToPrevious.setBackground(ContextCompat.getDrawable(act,R.drawable.small_circle_gray_orange_outline));
                break;
            }
            case CHAPTER: {
                act.mSkipToNext.setBackground(ContextCompat.getDrawable(act,R.drawable.small_circle_gray_red_outline));
                act.mSkipToPrevious.setBackground(ContextCompat.getDrawable(act,R.drawable.small_circle_gray_red_outline));
                break;
            }
            case BOOKMARK: {
                act.mSkipToNext.setBackground(ContextCompat.getDrawable(act,R.drawable.small_circle_gray_blue_outline));
                act.mSkipToPrevious.setBackground(ContextCompat.getDrawable(act,R.drawable.small_circle_gray_blue_outline));
                break;
            }
        }
    }

    @Override
    public void onFragmentCloseBtnClick() {
        hide();
    }

    boolean isHidden(){
        return fragment.isHidden();
    }

    void refreshUI(){
        fragment.refreshUI();
    }
    void refreshBookmarks(){
        fragment.refreshBookmarks();
    }

    void goToBookmarks(){
        fragment.goToBookmarks();
    }

    void toggle(){
        // The choice follows the fragment's hidden state at the moment of the call.
        if(isHidden()){
            show();
        }else{
            hide();
        }
    }

    void show(){
            // Use Animator resources
            FragmentTransaction transaction = fragmentManager.beginTransaction()
                    .setCustomAnimations(R.animator.slide_in_up, R.animator.slide_out_up);
            // The refresh comes before commit, so the list is current when the slide-in starts.
            fragment.refreshUI();
            transaction.show(fragment);
            transaction.commit();
    }

    void hide(){
        // The hide uses the same animator pair as show, with slide_out_up played as the fragment
        // leaves.
        fragmentManager.beginTransaction()
                .setCustomAnimations(R.animator.slide_in_up, R.animator.slide_out_up)
                .hide(fragment)
                .commit();
    }

    private void hideWithoutAnimation(){
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.hide(fragment);
        transaction.commit();
    }



}
