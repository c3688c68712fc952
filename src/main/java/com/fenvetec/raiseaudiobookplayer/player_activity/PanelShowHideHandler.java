/*
 * Pops up a card panel for a fixed time and then fades it away. showPanel fades and slides the
 * panel in over 200 ms and schedules an automatic hide 4000 ms later. Each new call cancels the
 * pending hide, so the panel stays up as long as calls keep coming.
 */
package com.fenvetec.raiseaudiobookplayer.player_activity;

import android.os.Handler;
import android.view.View;

import androidx.cardview.widget.CardView;

class PanelShowHideHandler {
    private CardView panel;
    private static final int EQ_PANEL_ANIMATION_DURATION = 200;
    private static final int EQ_PANEL_SHOW_DURATION = 4000;
    /**
     * A Handler built with no Looper argument binds to the constructing thread's looper, and the
     * hide runs there.
     */
    private Handler showEQPanelHandler=new Handler();

    PanelShowHideHandler(CardView panel){
        this.panel = panel;
        panel.bringToFront();
        // Starting as GONE makes the first showPanel take the reset-alpha branch.
        panel.setVisibility(View.GONE);
    }

    void showPanel() {
        // The panel is made visible only from GONE. The fade-in always starts, so it also
        // replaces a running fade-out, whose end action (setting GONE) then does not run.
        if (panel.getVisibility() == View.GONE) {
            panel.setAlpha(0f);
            panel.setVisibility(View.VISIBLE);
        }
        // translationX is an absolute target. Show moves the panel to 20 and hide moves it to -20.
        panel.animate().alpha(1f).translationX(20).setDuration(EQ_PANEL_ANIMATION_DURATION).start();
        // Clearing every pending message restarts the timer. For example, calls at 0 ms and 3000
        // ms lead to a hide at 7000 ms.
        showEQPanelHandler.removeCallbacksAndMessages(null);
        showEQPanelHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideEQPanel();
            }
        }, EQ_PANEL_SHOW_DURATION);
    }

    private void hideEQPanel(){
        panel
                .animate()
                .alpha(0f)
                .translationX(-20)
                .setDuration(EQ_PANEL_ANIMATION_DURATION)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        panel.setVisibility(View.GONE);
                    }
                })
                .start();
    }
}
