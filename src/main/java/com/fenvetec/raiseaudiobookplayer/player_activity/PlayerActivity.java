/*
 * Runs the player screen for the current book: it binds to MediaPlaybackService through a
 * MediaBrowserCompat, wires the transport, bookmark, sleep timer, equalizer and keep-screen-on
 * controls, and keeps the display in step with CurrentBookProvider. onCreate leaves early through
 * showBookError when there is no current book; otherwise it builds the browser, starts the
 * service, finds the views, creates the helper handlers and sets the listeners. onStart connects
 * the browser and subscribes to sleep timer ticks, and onStop undoes both. When the connection
 * succeeds, the callback builds a MediaControllerCompat, hands it to PlayerUIHandler and then
 * consumes the launch intent's playback extras. onResume redraws the book cover or letter avatar
 * each time the screen returns.
 */
package com.fenvetec.raiseaudiobookplayer.player_activity;

import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.nex3z.togglebuttongroup.button.CircularToggle;
import com.fenvetec.raiseaudiobookplayer.Constants;
import com.fenvetec.raiseaudiobookplayer.EQSettingActivity;
import com.fenvetec.raiseaudiobookplayer.R;
import com.fenvetec.raiseaudiobookplayer.domain.Bookmark;
import com.fenvetec.raiseaudiobookplayer.domain.EQSetStatus;
import com.fenvetec.raiseaudiobookplayer.domain.Point;
import com.fenvetec.raiseaudiobookplayer.domain.SkipToStatus;
import com.fenvetec.raiseaudiobookplayer.library_list_activity.ListActivity;
import com.fenvetec.raiseaudiobookplayer.library_list_activity.ListViewAdapter;
import com.fenvetec.raiseaudiobookplayer.play_service.MediaPlaybackService;
import com.fenvetec.raiseaudiobookplayer.play_service.playback.PlaybackController;
import com.fenvetec.raiseaudiobookplayer.play_service.sub_service.SleepTimerService;
import com.fenvetec.raiseaudiobookplayer.services.CurrentBookProvider;
import com.fenvetec.raiseaudiobookplayer.services.EQService;
import com.fenvetec.raiseaudiobookplayer.services.builder.LibraryBuilder;
import com.fenvetec.raiseaudiobookplayer.services.builder.MediaInfoExtractorService;
import com.fenvetec.raiseaudiobookplayer.util.DisplayTextUtil;
import com.fenvetec.raiseaudiobookplayer.util.ThemeUtil;
import com.fenvetec.raiseaudiobookplayer.util.ToastUtil;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class PlayerActivity extends AppCompatActivity {
    private static final String TAG = "PlayerActivity";
    //Has one track
    Boolean isSingleTrack = false;
    /**
     * Holds the transport controls; click listeners check them for null because a click can arrive
     * before onConnected has passed a controller.
     */
    PlayerUIHandler playerUIHandler;
    ListFragmentHandler listPanelHandler;
    /**
     * Each side panel gets its own handler instance, built from its own CardView in onCreate.
     */
    PanelShowHideHandler eqPanelHandler;
    PanelShowHideHandler sleepTimerPanelHandler;
    //UI
    ImageButton mPlayStop;
    ImageButton mSkipToNext;
    ImageButton mSkipToPrevious;
    CheckBox screenLightCheckBox;
    FloatingActionButton backFab;
    ImageView bookImageView;
    ImageButton sleepTimerShowPanelBtn;
    ImageButton eqShowPanelBtn;
    CircularToggle sleepTimerOnBtn;
    CircularToggle sleepTimerOffBtn;
    CircularToggle eqDefaultBtn;
    CircularToggle eqGlobalBtn;
    CircularToggle eqUniqueBtn;
    ImageButton eqGlobalSettingBtn;
    ImageButton eqUniqueSettingBtn;
    ImageButton addBookmarkBtn;
    ImageButton sleepTimerSettingBtn;
    TextView sleepTimerTimeTextView;
    Button playerListBtn;
    Button colorCircleButton;
    TextView bookName;
    TextView trackName;
    ImageView bookNameIcon;
    ImageView trackNameIcon;
    SharedPreferences prefs;
    private Context context;
    private MediaBrowserCompat mMediaBrowser;
    /**
     * Invoked when mMediaBrowser.connect() in onStart succeeds or fails; only a successful
     * connection leads on to onConnectedActions.
     */
    private final MediaBrowserCompat.ConnectionCallback mConnectionCallbacks = new MediaBrowserCompat.ConnectionCallback() {
        @Override
        public void onConnected() {
            // Get a MediaController for the MediaSession.
            MediaSessionCompat.Token token = mMediaBrowser.getSessionToken();
            MediaControllerCompat mediaController = null;
            try {
                mediaController = new MediaControllerCompat(context, token);
                // Registering the controller on the activity is what lets onConnectedActions fetch
                // it again through MediaControllerCompat.getMediaController(this).
                MediaControllerCompat.setMediaController(PlayerActivity.this, mediaController);
                playerUIHandler.setMediaController(mediaController);
            } catch (RemoteException e) {
                Log.e(TAG, "MediaController creation failed.");
                // The connected actions read the controller, so they are skipped without one.
                return;
            }

            onConnectedActions();
        }

        @Override
        public void onConnectionSuspended() {
            // The Service has crashed
        }

        @Override
        public void onConnectionFailed() {
            // The Service has refused our connection
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Apply user selected theme
        ThemeUtil.apply(this);
        setContentView(R.layout.activity_player);
        context = this;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // On this path the browser, views and handlers are never created, which is why onStart and
        // onStop check mMediaBrowser and playerUIHandler for null.
        if (!CurrentBookProvider.hasCurrentBook(context)) {
            showBookError();
            return;
        }
        //PLAYBACK SERVICE CREATION
        mMediaBrowser = new MediaBrowserCompat(
                context, new ComponentName(context, MediaPlaybackService.class), mConnectionCallbacks, null);
        // The service is started here, but the browser does not connect until onStart.
        MediaPlaybackService.start(context);

        mPlayStop = findViewById(R.id.btStop);
        // Raises the stop button above any sibling views that overlap it, so it stays visible and
        // clickable.
        mPlayStop.bringToFront();
        screenLightCheckBox = findViewById(R.id.screen_light_on_checkbox);
        backFab = findViewById(R.id.backFAB);
        bookImageView = findViewById(R.id.bookImageView);
        sleepTimerShowPanelBtn = findViewById(R.id.sleep_timer_show_panel_btn);
        sleepTimerOnBtn = findViewById(R.id.sleep_timer_on);
        sleepTimerOffBtn = findViewById(R.id.sleep_timer_off);
        sleepTimerTimeTextView = findViewById(R.id.sleep_timer_time);
        sleepTimerSettingBtn = findViewById(R.id.sleep_timer_setting_btn);
        eqShowPanelBtn = findViewById(R.id.eq_show_panel_btn);
        eqDefaultBtn = findViewById(R.id.eq_default);
        eqGlobalBtn = findViewById(R.id.eq_global);
        eqUniqueBtn = findViewById(R.id.eq_unique);
        eqGlobalSettingBtn = findViewById(R.id.eq_global_setting);
        eqUniqueSettingBtn = findViewById(R.id.eq_unique_setting);
        playerListBtn = findViewById(R.id.playerListBtn);
        addBookmarkBtn = findViewById(R.id.addBookmarkBtn);
        colorCircleButton = findViewById(R.id.colorCircleButton);
        bookName = findViewById(R.id.bookName);
        trackName = findViewById(R.id.trackName);
        bookNameIcon = findViewById(R.id.bookNameIcon);
        trackNameIcon = findViewById(R.id.trackNameIcon);
        mSkipToNext = findViewById(R.id.btSkipToNext);
        mSkipToPrevious = findViewById(R.id.btSkipToPrevious);

        sleepTimerOnBtn.setMarkerColor(ThemeUtil.getToggleButtonMarkedColor(context));
        sleepTimerOffBtn.setMarkerColor(ThemeUtil.getToggleButtonMarkedColor(context));
        eqDefaultBtn.setMarkerColor(ThemeUtil.getToggleButtonMarkedColor(context));
        eqGlobalBtn.setMarkerColor(ThemeUtil.getToggleButtonMarkedColor(context));
        eqUniqueBtn.setMarkerColor(ThemeUtil.getToggleButtonMarkedColor(context));
        // Night mode only swaps the list button background; day mode instead forces white text
        // onto all five toggles.
        if (ThemeUtil.isNightMode(this)) {
            playerListBtn.setBackgroundResource(R.drawable.player_list_night_button);
        } else {
            sleepTimerOnBtn.setTextColor(getResources().getColor(R.color.white));
            sleepTimerOffBtn.setTextColor(getResources().getColor(R.color.white));
            eqDefaultBtn.setTextColor(getResources().getColor(R.color.white));
            eqGlobalBtn.setTextColor(getResources().getColor(R.color.white));
            eqUniqueBtn.setTextColor(getResources().getColor(R.color.white));
        }

        //initial sleep timer button state
        if (SleepTimerService.isDefaultSetOn(prefs))
            sleepTimerOnBtn.setChecked(true);
        else sleepTimerOffBtn.setChecked(true);

        playerUIHandler = new PlayerUIHandler(this);
        listPanelHandler = new ListFragmentHandler(this);
        eqPanelHandler = new PanelShowHideHandler((CardView) findViewById(R.id.eqSettingPanel));
        sleepTimerPanelHandler = new PanelShowHideHandler((CardView) findViewById(R.id.sleep_timer_panel));

        //BUTTON LISTENERS
        mSkipToNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playerUIHandler.transportControls != null) {
                    playerUIHandler.transportControls.skipToNext();
                }
                // The list panel is refreshed even when no controller exists yet, so it still
                // redraws from the provider's current state.
                listPanelHandler.refreshUI();
            }
        });

        mSkipToPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playerUIHandler.transportControls != null) {
                    playerUIHandler.transportControls.skipToPrevious();
                }
                listPanelHandler.refreshUI();
            }
        });

        playerListBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listPanelHandler.toggle();
            }
        });

        addBookmarkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bookmark records the provider's current position and track number, the
                // creation time and an empty note.
                Point currentPoint = new Point(CurrentBookProvider.getCurrentPosition(context),
                        CurrentBookProvider.getCurrentTrackNum(context));
                Bookmark bookmark = new Bookmark(currentPoint, new Date(), "");
                CurrentBookProvider.addBookmark(context, bookmark);
                // Sorts the list that getBookmarks returns; Collections.sort requires Bookmark to
                // be Comparable.
                Collections.sort(CurrentBookProvider.getBookmarks(context));
                // The skip mode is switched to BOOKMARK, then the panel reloads, moves to the
                // bookmarks page and opens, so the new entry is shown at once.
                CurrentBookProvider.setSkipToStatus(context, SkipToStatus.BOOKMARK);
                listPanelHandler.refreshBookmarks();
                listPanelHandler.goToBookmarks();
                listPanelHandler.show();
            }
        });

        // Stop playback
        mPlayStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playerUIHandler.transportControls != null) {
                    playerUIHandler.transportControls.stop();
                }
            }
        });
        //KEEP SCREEN ON
        screenLightCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // FLAG_KEEP_SCREEN_ON only holds while this activity's window is visible; it is not
            // stored anywhere, so the checkbox state does not carry over to a new activity
            // instance.
            if (isChecked) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                ToastUtil.sendShort(context, getString(R.string.keep_screen_on));
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                ToastUtil.sendShort(context, getString(R.string.disable_keep_screen_on));
            }
        });
        backFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the library without calling finish, so this activity stays on the back
                // stack.
                startActivity(new Intent(context, ListActivity.class));
            }
        });

        sleepTimerShowPanelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sleepTimerPanelHandler.showPanel();
            }
        });
        //Sleep Timer
        sleepTimerOnBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sleepTimerPanelHandler.showPanel();
                // reStart is called only when the timer is off, so pressing On again while it runs
                // does not reset the countdown.
                if (!SleepTimerService.isOn()) SleepTimerService.reStart(context);
            }
        });
        sleepTimerOffBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sleepTimerPanelHandler.showPanel();
                SleepTimerService.cancel(context);
            }
        });
        sleepTimerSettingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Default length is 40 minutes, or 2400 seconds, which opens the picker at 0:40. A
                // stored 5430 seconds gives hours 1, a remainder of 1830 and minutes 30; the 30
                // leftover seconds are not shown in the picker.
                int sec = prefs.getInt("pref_sleep_timer_sec", (int) TimeUnit.MINUTES.toSeconds(40));
                int hours = sec / 3600;
                int remainingSeconds = sec % 3600;
                int minutes = remainingSeconds / 60;

                TimePickerDialog timePickerDialog = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // The picked hours and minutes are read as a duration, not a clock time:
                        // picking 1:30 stores 5400 seconds.
                        int setIntoSec = hourOfDay * 3600 + minute * 60;
                        //save to shared preferences
                        prefs.edit().putInt("pref_sleep_timer_sec", setIntoSec).apply();
                        // Restarts the timer with the new length straight away instead of waiting
                        // for the next On press.
                        SleepTimerService.reStart(context);
                    }
                }, hours, minutes, true);//Yes 24 hour time
                timePickerDialog.setTitle(getString(R.string.select_time));
                timePickerDialog.show();
            }
        });

        //initial eq button state
        EQSetStatus status = CurrentBookProvider.getCurrentBookEQSetStatus(context);
        // DEFAULT and PRESET both mark the default button; any other status leaves all three EQ
        // toggles unchecked.
        switch (status) {
            case DEFAULT:
            case PRESET:
                eqDefaultBtn.setChecked(true);
                break;
            case USER_DEFAULT:
                eqGlobalBtn.setChecked(true);
                break;
            case CUSTOM:
                eqUniqueBtn.setChecked(true);
                break;
            default:
                break;
        }
        eqShowPanelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eqPanelHandler.showPanel();
            }
        });

        eqDefaultBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eqPanelHandler.showPanel();
                // Each EQ choice is saved on the current book before the player attributes and the
                // equalizer are switched to the matching source.
                CurrentBookProvider.setCurrentBookEQSetStatus(context, EQSetStatus.DEFAULT);
                PlaybackController.useMPAttributeFromDefault();
                EQService.useDefaultEQSet(context);
            }
        });

        eqGlobalBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eqPanelHandler.showPanel();
                CurrentBookProvider.setCurrentBookEQSetStatus(context, EQSetStatus.USER_DEFAULT);
                PlaybackController.useMPAttributeFromGlobalSet(getApplicationContext());
                EQService.useGlobalSet(context);
            }
        });

        eqUniqueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eqPanelHandler.showPanel();
                CurrentBookProvider.setCurrentBookEQSetStatus(context, EQSetStatus.CUSTOM);
                // The first time a book switches to its own EQ, a new set is created and saved, so
                // the book has a set before the player and equalizer read from it.
                if (CurrentBookProvider.getCustomEQSet(context) == null) {
                    CurrentBookProvider.setCustomEQSet(
                            context, EQService.createNewEQSet(context));
                }
                PlaybackController.useMPAttributeFromCurrentBook(getApplicationContext());
                EQService.useCurrentBookEQSet(context);
            }
        });

        eqGlobalSettingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // performClick runs the global button's listener, so the global set is chosen and
                // applied before the editor opens; the "EQset" extra tells EQSettingActivity which
                // set to edit.
                eqGlobalBtn.performClick();
                Intent intent = new Intent(context, EQSettingActivity.class).putExtra("EQset", "universalSetting");
                startActivity(intent);
            }
        });

        eqUniqueSettingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern as the global setting button: the book's own set is selected first,
                // then the editor opens with "bookSpecified".
                eqUniqueBtn.performClick();
                Intent intent = new Intent(context, EQSettingActivity.class).putExtra("EQset", "bookSpecified");
                startActivity(intent);
            }
        });

    }

    @Override
    protected void onStart() {
        super.onStart();

        // Null when onCreate took the error path.
        if (mMediaBrowser != null) {
            mMediaBrowser.connect();
        }

        // The receiver is registered here and unregistered in onStop, so tick updates reach the
        // screen only while it is visible.
        LocalBroadcastManager.getInstance(context).registerReceiver(sleepTimerTickReceiver,
                new IntentFilter("sleeptimer-update-time-intent"));

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The book is read again on every resume, so returning from the library or the EQ editor
        // shows the current book, and a book that has disappeared sends the user to the error
        // path.
        if (CurrentBookProvider.hasCurrentBook(context)) {
            currentBookDirectInitialization();
        } else showBookError();
    }

    @Override
    public void onStop() {
        super.onStop();
        //stop listen to playback state updates
        if (playerUIHandler != null) playerUIHandler.onStop();

        if (mMediaBrowser != null) {
            mMediaBrowser.disconnect();
        }
        LocalBroadcastManager.getInstance(context).unregisterReceiver(sleepTimerTickReceiver);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open list panel and only leaves the screen when the panel is
        // already hidden.
        if (!listPanelHandler.isHidden()) {
            listPanelHandler.hide();
        } else {
            super.onBackPressed();
        }
    }

    private void showBookError() {
        // The error path shows a message, rebuilds the library, starts metadata extraction, and
        // replaces the whole task with ListActivity before finishing this activity.
        ToastUtil.sendLong(context, getString(R.string.book_404));
        LibraryBuilder.updateLibrary(context);
        MediaInfoExtractorService.start(context);
        context.startActivity(new Intent(context, ListActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();
    }

    private void currentBookDirectInitialization() {
        // Reads the provider's static currentBook field directly; onResume only reaches this
        // method when hasCurrentBook is true.
        isSingleTrack = CurrentBookProvider.currentBook.hasOneTrack();
        //Init Player UI
        playerUIHandler.setInitialValues(CurrentBookProvider.getTotalDuration(context),
                CurrentBookProvider.getCurrentPosition(context));

        //Update list fragment
        listPanelHandler.onOperatorChange(
                CurrentBookProvider.getSkipToStatus(context));

        //Update book image
        if (CurrentBookProvider.isDefaultBitmap(context)) {
            // With no cover, a letter avatar is drawn from the first letter of the book name, for
            // example "dune" becomes "D"; an empty name leaves the letter as "" and still passes
            // it to getColorIndex.
            String capital = "";
            //get book name
            if (!TextUtils.isEmpty(CurrentBookProvider.getBookName(context))) {
                capital = CurrentBookProvider.getBookName(context).substring(0, 1).toUpperCase();
            }
            colorCircleButton.setText(capital);
            //default color theme
            int stringIndex = ListViewAdapter.getColorIndex(capital);
            String colorStr = ListViewAdapter.COLORS[stringIndex];
            int colorInt = Color.parseColor(colorStr);
            // The cast expects the button's background to be a GradientDrawable, such as a shape
            // drawable; any other background type would throw a ClassCastException here.
            GradientDrawable drawable = (GradientDrawable) colorCircleButton.getBackground();
            drawable.setColor(colorInt);

            bookName.setText(CurrentBookProvider.getBookName(context));
            trackName.setText(CurrentBookProvider.getCurrentTrackName(context));

            // Only the image view is hidden; the avatar, names and icons stay visible.
            bookImageView.setVisibility(View.GONE);
        } else {
            // hide default text view
            View[] views = {colorCircleButton, bookName, trackName, bookNameIcon, trackNameIcon};
            // With a cover, the text avatar and both name rows are hidden. If getImageUri returns
            // null, nothing is loaded and the image view stays empty.
            for (View view : views) view.setVisibility(View.GONE);
            String coverPath = CurrentBookProvider.getImageUri(context);
            if (coverPath != null)
                Picasso.with(this).load(new File(coverPath)).into(bookImageView);
        }
    }

    private void onConnectedActions() {
        // Fetches the controller registered in onConnected; the playback state is null until the
        // service has published one.
        PlaybackStateCompat state = MediaControllerCompat.getMediaController(this).getPlaybackState();
        Intent intent = getIntent();
        if (intent.getBooleanExtra(Constants.AUTO_START_PLAYBACK, false)) {
            // Auto-start only acts when the service is not already playing or the book has
            // changed, so reopening the screen does not restart a book that is already playing.
            if (state == null || state.getState() != PlaybackStateCompat.STATE_PLAYING ||
                    CurrentBookProvider.isBookChange()) {
                // The pref defaults to true, which plays; when it is false the session is paused
                // instead, which still prepares the book without sound.
                if (prefs.getBoolean("pref_display_cover_play_arrow", true)) {
                    playerUIHandler.transportControls.play();
                } else playerUIHandler.transportControls.pause();
            }
            // Each extra is removed and the intent is stored again with setIntent, so a later
            // reconnect after onStop and onStart does not repeat the same action.
            intent.removeExtra(Constants.AUTO_START_PLAYBACK);
        }
        if (intent.hasExtra("play_bookmark_num")) {
            // The fallback value 0 is never used in practice, because hasExtra has already
            // confirmed that the key is present.
            playerUIHandler.playBookmarkNum(intent.getIntExtra("play_bookmark_num", 0));
            intent.removeExtra("play_bookmark_num");
        }
        if (intent.hasExtra("play_chapter_num")) {
            playerUIHandler.playChapterNum(intent.getIntExtra("play_chapter_num", 0));
            intent.removeExtra("play_chapter_num");
        }

        setIntent(intent);
        //redo sleep timer state
        resetSleepTimerButtonsState();
        // The live service state wins over the preference default used in onCreate.
        if (SleepTimerService.isOn()) sleepTimerOnBtn.setChecked(true);
        else sleepTimerOffBtn.setChecked(true);
    }

    /**
     * Shows the 1-based position and the total for whichever list the skip mode uses; any other
     * status leaves the text unchanged.
     */
    void updatePlayerListBtnText(SkipToStatus status) {

        switch (status) {
            case TRACK:
                int trackNum = CurrentBookProvider.getNumOfTracks(context);
                int currentTrackNum = CurrentBookProvider.getCurrentTrackNum(context);
                playerListBtn.setText(getPlayerListBtnString(currentTrackNum, trackNum));
                break;
            case CHAPTER:
                // A single-track book counts its own chapters, while a multi-track book counts the
                // chapters across all its tracks.
                int chapterNum = isSingleTrack ?
                        CurrentBookProvider.getChapters(context).size()
                        : CurrentBookProvider.getTracksChapters(context).size();
                int currentChapterNum = CurrentBookProvider.getCurrentChapterNum(context);
                playerListBtn.setText(getPlayerListBtnString(currentChapterNum, chapterNum));
                break;
            case BOOKMARK:
                int bookmarkNum = CurrentBookProvider.getBookmarks(context).size();
                int currentBookmarkNum = CurrentBookProvider.getCurrentBookmarkNum(context);
                playerListBtn.setText(getPlayerListBtnString(currentBookmarkNum, bookmarkNum));
                break;
        }
    }

    private void resetSleepTimerButtonsState() {
        //need to reset sleep timer ON/OFF btn state before check "on"
        sleepTimerOffBtn.setChecked(false);
        sleepTimerOnBtn.setChecked(false);
    }

    private String getPlayerListBtnString(int currentPos, int total) {
        // An empty list shows "-  /  -". Otherwise the 0-based position is shown 1-based: position
        // 2 of 10 reads "3  /  10". Locale.US keeps the digits ASCII whatever the device language.
        if (total == 0) return "-  /  -";
        else return String.format(Locale.US, "%d  /  %d", currentPos + 1, total);
    }

    /**
     * Receives the countdown broadcast registered in onStart, writes the remaining time, and
     * brings the On/Off toggles back in line with the service.
     */
    private BroadcastReceiver sleepTimerTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //update current sleep timer time
            int time = intent.getIntExtra("sleeptimer-update-time-value", 0);
            sleepTimerTimeTextView.setText(DisplayTextUtil.getDigitalTimeString(time));

            //make sure sleep timer state match the service state
            if (SleepTimerService.isOn()) {
                // setChecked is called only when the toggle does not already match, so each tick
                // changes nothing when the state is already correct.
                if (!sleepTimerOnBtn.isChecked()) sleepTimerOnBtn.setChecked(true);
            } else {
                if (!sleepTimerOffBtn.isChecked()) sleepTimerOffBtn.setChecked(true);
            }
        }
    };

}
