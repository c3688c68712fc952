/*
 * Runs the audiobook player behind a MediaSessionCompat and answers media-browser clients from the
 * saved library. Transport controls, media buttons, widget buttons, audio-focus changes and sleep
 * or close timers all end in the same action methods (actionPlay, actionPause,
 * actionPauseNoAutoResume, actionClose and the skip and seek actions). Those methods drive
 * PlaybackController and keep the session state, queue, metadata and notification in step.
 * CurrentBookProvider is the shared state: a caller flags a book change before playing, and
 * actionPlayFollows clears the flag. Track completion from either player goes to
 * playbackOnComplete, which picks the next track, the next book or a stop.
 */
package com.fenvetec.raiseaudiobookplayer.play_service;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.AndroidRuntimeException;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.session.MediaButtonReceiver;

import com.fenvetec.raiseaudiobookplayer.ExitActivity;
import com.fenvetec.raiseaudiobookplayer.FirstLaunchActivity;
import com.fenvetec.raiseaudiobookplayer.R;
import com.fenvetec.raiseaudiobookplayer.domain.Book;
import com.fenvetec.raiseaudiobookplayer.domain.BookStatus;
import com.fenvetec.raiseaudiobookplayer.domain.Bookmark;
import com.fenvetec.raiseaudiobookplayer.domain.Chapter;
import com.fenvetec.raiseaudiobookplayer.domain.Library;
import com.fenvetec.raiseaudiobookplayer.domain.Track;
import com.fenvetec.raiseaudiobookplayer.library_list_activity.LibraryActions;
import com.fenvetec.raiseaudiobookplayer.play_service.playback.PlaybackController;
import com.fenvetec.raiseaudiobookplayer.play_service.sub_service.AudioFocusService;
import com.fenvetec.raiseaudiobookplayer.play_service.sub_service.BecomeNoisyService;
import com.fenvetec.raiseaudiobookplayer.play_service.sub_service.MediaNotificationService;
import com.fenvetec.raiseaudiobookplayer.play_service.sub_service.PauseThenCloseService;
import com.fenvetec.raiseaudiobookplayer.play_service.sub_service.PauseWhenVolumeZeroService;
import com.fenvetec.raiseaudiobookplayer.play_service.sub_service.PlayingStateUpdater;
import com.fenvetec.raiseaudiobookplayer.play_service.sub_service.SleepTimerService;
import com.fenvetec.raiseaudiobookplayer.play_service.sub_service.StopPlaybackService;
import com.fenvetec.raiseaudiobookplayer.play_service.sub_service.WakeLockService;
import com.fenvetec.raiseaudiobookplayer.play_service.sub_service.WidgetButtonService;
import com.fenvetec.raiseaudiobookplayer.player_activity.PlayerActivity;
import com.fenvetec.raiseaudiobookplayer.services.CurrentBookProvider;
import com.fenvetec.raiseaudiobookplayer.services.persistence.DAOService;
import com.fenvetec.raiseaudiobookplayer.services.validator.BookValidator;
import com.fenvetec.raiseaudiobookplayer.services.validator.DAOFileValidator;
import com.fenvetec.raiseaudiobookplayer.util.ToastUtil;

import io.vov.vitamio.MediaPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;

/**
 * Media playback service -- handles the action from MediaSessionCompat.Callback /
 * its controller in playerActivity, and media buttons from the headset and Notification / lock screen;
 * operating Vitamio's MediaPlayer;
 * and the audio focus, connect with / send broadcast to the widget;
 * MediaBrowserService for plugging in to Android auto
 */
public class MediaPlaybackService extends MediaBrowserServiceCompat  {

	/**
	 * Used both as the log tag and as the media session tag.
	 */
	private static final String TAG = MediaPlaybackService.class.getCanonicalName();
	/**
	 * onGetRoot hands out one of these two ids, and onLoadChildren compares parentId against them
	 * to decide which list to send.
	 */
	private static final String ROOT_ID = "RootFolder";
	private static final String RECENT_ROOT_ID = "RecentRootFolder";

	/**
	 * From Android O a service started from the background must be started with
	 * startForegroundService; onCreate and onStartCommand show the initial media notification
	 * right after the session exists.
	 */
	public static void start(final Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			context.startForegroundService(new Intent(context, MediaPlaybackService.class));
		} else {
			context.startService(new Intent(context, MediaPlaybackService.class));
		}
	}

	/**
	 * The service is its own Context; every context argument in this class refers to the service
	 * itself.
	 */
	private final Context context = this;

	/**
	 * Created in onCreate. actionPlayFollows starts it, and actionPause and stopSubServices stop
	 * it.
	 */
	public  WidgetButtonService widgetButtonService;

	/**
	 * actionClose releases this session and sets it to null, so onStartCommand and
	 * MediaSessionCallback.onPlay rebuild it when it is missing.
	 */
	private MediaSessionCompat mMediaSession;

	// sub services
	private AudioFocusService audioFocusService;

	private MediaNotificationService mediaNotificationService;

	private SleepTimerService sleepTimerService;

	private SharedPreferences prefs;

	private PauseThenCloseService pauseThenCloseService;

	private PauseWhenVolumeZeroService pauseWhenVolumeZeroService;

	private StopPlaybackService stopPlaybackService;

	private BecomeNoisyService becomeNoisyService;

	private WakeLockService wakeLockService;

	//<editor-fold desc="In-app Interactions and Notification update">
	@Override
	public void onCreate() {
		super.onCreate();

		// The playback preferences are kept as strings in seconds, and the actions turn them into
		// milliseconds with Long.parseLong or Integer.parseInt.
		prefs = PreferenceManager.getDefaultSharedPreferences(context);

		//One-off setups
		mediaNotificationService = new MediaNotificationService(this);

		// Start a new MediaSession
		if (mMediaSession == null){
			// The session must exist before showInit and setSessionToken, which both use it.
			mMediaSession = buildMediaSession();
		}

		mediaNotificationService.showInit(mMediaSession);

		//  Associate the session with this Service.
		setSessionToken(mMediaSession.getSessionToken());

		// A focus stop closes the service. A focus pause uses actionPause, which does not call
		// setNoResume, so a later onResume can restart playback.
		audioFocusService = new AudioFocusService(context, new AudioFocusService.AudioFocusCallback() {
			@Override
			public void onStop() {
				actionClose(CloseAction.EXIT);
			}

			@Override
			public void onPause() {
				actionPause();
			}

			@Override
			public void onResume() {
				actionPlay();
			}
		});

		// A widget pause goes through actionPauseNoAutoResume, so regaining audio focus afterwards
		// does not restart playback.
		widgetButtonService = new WidgetButtonService(context, new WidgetButtonService.Callback() {
			@Override
			public void onPlay() {
				actionPlay();
			}

			@Override
			public void onPause() {
				actionPauseNoAutoResume();
			}

			@Override
			public void onRewind() {
				// Example: the default "10" seconds becomes 10000 ms, and actionRewind clamps the
				// target at 0.
				Long replayPreference = Long.parseLong(prefs.getString("pref_replay_sec_picker", "10"));
				final long replay = replayPreference * 1000L;
				actionRewind(replay);
			}
		});

		// stop() only refreshes PlayerActivity if it is showing, while exit() opens ExitActivity.
		stopPlaybackService = new StopPlaybackService(context, new StopPlaybackService.Callback() {
			@Override
			public void stop() {
				actionClose(CloseAction.REFRESH_PLAYER_ACTIVITY);
			}

			@Override
			public void exit() {
				actionClose(CloseAction.EXIT);
			}
		});

		// When the sleep timer runs out, playback is closed in the same way as an exit.
		sleepTimerService = new SleepTimerService(prefs, context, new SleepTimerService.Callback() {
			@Override
			public void finish() {
				actionClose(CloseAction.EXIT);
			}
		});

		pauseThenCloseService = new PauseThenCloseService(prefs, new PauseThenCloseService.Callback() {

            @Override
            public void onFinish() {
                actionClose(CloseAction.EXIT);
            }

            @Override
            public void onRewind(long replay) {
                // Same clamping as actionRewind: with position 4000 and replay 10000 the seek goes
                // to 0, and with position 30000 it goes to 20000.
                long position = PlaybackController.getCurrentStreamPosition(getApplicationContext());
                if (position <= replay) {
                    actionSeekTo(0L);
                } else {
                    actionSeekTo(position - replay);
                }
            }
        });


		// A zero volume and audio becoming noisy both pause without allowing an automatic resume
		// on focus regain.
		pauseWhenVolumeZeroService = new PauseWhenVolumeZeroService(
				context, this::actionPauseNoAutoResume
		);
		becomeNoisyService = new BecomeNoisyService(this, this::actionPauseNoAutoResume);
		wakeLockService = new WakeLockService(context);
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The notification helper is null-checked because a start command can arrive for a service
		// instance whose onCreate set-up is not being relied on here.
		if (mediaNotificationService == null) mediaNotificationService = new MediaNotificationService(this);

		//Sometimes this service can be closed fully via play notification close button so this is to
		//reinitiate the service after that.
		if (mMediaSession == null){
			mMediaSession = buildMediaSession();
		}

		// The initial notification is shown only when the service is not already in the
		// foreground, so it does not replace the current playback notification.
		if (! MediaNotificationService.isAlreadyForeground(this) && mMediaSession != null) {
			mediaNotificationService.showInit(mMediaSession);
		}

		// Turns a media-button key event carried by the intent into a call on
		// MediaSessionCallback; intents without one are not handled here.
		MediaButtonReceiver.handleIntent(mMediaSession, intent);

        // The session is activated on every start command, including after a rebuild, so it
        // receives media buttons again.
        mMediaSession.setActive(true);

        // The widget and stop sub-services read the same intent for their own explicit actions;
        // both are null-checked.
        if (widgetButtonService != null) widgetButtonService.handleExplicitIntent(intent);
        if (stopPlaybackService != null) stopPlaybackService.handleExplicitIntent(intent);

		return super.onStartCommand(intent, flags, startId);
	}

	private MediaSessionCompat buildMediaSession() {
		MediaSessionCompat newMediaSession = new MediaSessionCompat(this, TAG);

		// With both flags the session receives hardware media buttons and transport controls
		// through MediaSessionCallback.
		newMediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
				MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

		// A new session starts as STOPPED until actionPlayFollows sets PLAYING.
		newMediaSession.setPlaybackState(PlaybackUtilityService.buildState(PlaybackStateCompat.STATE_STOPPED, context));

		newMediaSession.setCallback(new MediaSessionCallback());

		// The session activity brings up PlayerActivity. FLAG_UPDATE_CURRENT with request code 99
		// reuses one PendingIntent and replaces its extras.
		Intent i = new Intent(this, PlayerActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		newMediaSession.setSessionActivity(
				PendingIntent.getActivity(context, 99 /*request code*/, i, PendingIntent.FLAG_UPDATE_CURRENT));

		return newMediaSession;
	}

	//</editor-fold>

	//<editor-fold desc="Android Auto">

	@Override
	public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, final Bundle rootHints) {
		// A client asking for recent media gets the recent root with EXTRA_RECENT echoed back; any
		// other request gets the full library root.
		if (rootHints != null && rootHints.getBoolean(BrowserRoot.EXTRA_RECENT)) {
			Bundle extras = new Bundle();
			extras.putBoolean(BrowserRoot.EXTRA_RECENT, true);

			return new BrowserRoot(RECENT_ROOT_ID, extras);
		} else {
			return new BrowserRoot(ROOT_ID, null);
		}
	}

	@Override
	public void onLoadChildren(@NonNull final String parentId, final Result<List<MediaBrowserCompat.MediaItem>> result) {

		if (RECENT_ROOT_ID.equals(parentId)) {

			// With no current book there is nothing recent, so a null result is sent.
			if (!CurrentBookProvider.hasCurrentBook(context)) {
				result.sendResult(null);
				return;
			}

			final List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();

			// The recent list holds exactly one item, the current book.
			mediaItems.add(bookToItem(CurrentBookProvider.getCurrentBook(context)));

			result.sendResult(mediaItems);

		} else if (ROOT_ID.equals(parentId)) {

			// A missing library or an empty book list both answer with a null result rather than
			// an empty list.
			Library library = DAOService.getLibrary(context);

			if (library == null) {
				result.sendResult(null);
				return;
			}

			final List<Book> books = library.getBooks();
			if (books.isEmpty()) {
				result.sendResult(null);
				return;
			}

			final List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();

			for (Book book : books) {
				mediaItems.add(bookToItem(book));
			}

			// If no book matches the current directory, currentPosition stays 0 and the swap
			// changes nothing.
			int currentPosition = 0;
			String currentBookUri = CurrentBookProvider.getDirUri(context);

			// The last matching book wins, and indexOf gives that book's first position. Example:
			// books A, B, C with C current gives index 2, and the swap produces C, B, A.
			for (Book book : books) {
				if (book.getBookDirUri().equals(currentBookUri)) {
					currentPosition = books.indexOf(book);
				}
			}

			// Put the current book first
			Collections.swap(mediaItems, 0, currentPosition);

			result.sendResult(mediaItems);

		}
	}

	@NonNull
	private MediaBrowserCompat.MediaItem bookToItem(Book book) {
		// The book directory URI serves as both media id and media URI, so onPlayFromMediaId
		// receives it as the path for actionPlay(String).
		final MediaDescriptionCompat.Builder descriptionBuilder = new MediaDescriptionCompat.Builder()
				.setMediaId(book.getBookDirUri())
				.setMediaUri(Uri.parse(book.getBookDirUri()));
		if (book.getImageUri() != null){
			descriptionBuilder.setIconUri(Uri.parse(book.getImageUri()));
		}
		descriptionBuilder.setTitle(book.getBookName());
		return new MediaBrowserCompat.MediaItem(descriptionBuilder.build(),
				MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
	}

	//</editor-fold>

	//<editor-fold desc="Playback Actions">
	void actionPlay() {
		// Without audio focus nothing happens at all, not even the first-launch check below.
		if(!audioFocusService.tryGetFocus()) return;

		// With no source path set, the first-launch screen opens and the service stops itself.
		if (DAOFileValidator.isSrcPathNullChecker(context)) {
			openFirstLaunch();
			this.stopSelf();
			return;
		}

		// Only the three listed states are handled; any other value returned leaves playback
		// unchanged.
		final int dataSrcStatus = DAOFileValidator.filesStateCheck(context);
		switch (dataSrcStatus) {
			case DAOFileValidator.FIRST_LAUNCH: // source unavailable
				openFirstLaunch();
				this.stopSelf();
				break;
			case DAOFileValidator.HAS_CURRENT_BOOK: // current book available
				if (BookValidator.isBookValid(CurrentBookProvider.currentBook)) {
					// Both completion listeners are passed because PlaybackController may use
					// either the Vitamio player or the Android one, and both end in
					// playbackOnComplete.
					PlaybackController.play(getApplicationContext(), buildVitamioCompletionListener(), buildAndroidCompletionListener(), this);
					actionPlayFollows();
				} else {
					// An invalid current book is cleared, so the next play does not start it
					// again.
					ToastUtil.sendLong(context, "Error detected. Previous book may be deleted.");
					CurrentBookProvider.setCurrentBookToNull(context);
				}
				break;
			case DAOFileValidator.NO_CURRENT_BOOK: // source available without current book
				ToastUtil.sendLong(context, R.string.no_curr_book);
				break;
		}
	}

	/**
	 * Single parameter overload of actionPlay. Where it is the path
	 * @param path
	 */
	void actionPlay(final String path) {
		// The path becomes the new current book without the validation done by actionPlay().
		if(!audioFocusService.tryGetFocus()) return;

		CurrentBookProvider.saveAndSetNewCurrentBook(context, path);

		PlaybackController.play(getApplicationContext(), buildVitamioCompletionListener(), buildAndroidCompletionListener(),this);

		actionPlayFollows();
	}

	private void actionPlay(final String path, final int trackNum) {
		// The book and track are saved before the focus check, so the track change is kept even
		// when focus is denied and playback does not start.
		CurrentBookProvider.saveAndSetNewCurrentBook(this, path, trackNum);

		if(!audioFocusService.tryGetFocus()) return;

		PlaybackController.play(getApplicationContext(), buildVitamioCompletionListener(), buildAndroidCompletionListener(), this);

		actionPlayFollows();
	}

	private void actionPlayBookmarkNum (int i) {

		if(!audioFocusService.tryGetFocus()) return;

		List<Bookmark> bookmarkList = CurrentBookProvider.getBookmarks(context);
		// Bookmarks are sorted by their natural order, so index i counts in that sorted order, the
		// same list used by onSkipToNext and onSkipToPrevious.
		Collections.sort(bookmarkList);

		// The second test is the same as i < size; an index past the end does nothing.
		if (!bookmarkList.isEmpty() && i + 1 <= bookmarkList.size()) {
			PlaybackController.pause(getApplicationContext());

			Bookmark bookmark = bookmarkList.get(i);
			// The track is moved first and the position second, so the transient position applies
			// to the bookmark's track. setBookChange then stops actionPauseNoAutoResume from
			// saving the old stream's position into the new point.
			CurrentBookProvider.toSkipToTrack(context, bookmark.getPoint().getTrackNum());
			CurrentBookProvider.setCurrentPositionTransient(context, bookmark.getPoint().getPosition());
			CurrentBookProvider.setBookChange();

			PlaybackController.play(getApplicationContext(),
					buildVitamioCompletionListener(), buildAndroidCompletionListener(),this);
			actionPlayFollows();

		}

	}

	private void actionPlayChapterNum (int i) {

		if(!audioFocusService.tryGetFocus()) return;

		// Chapters come from the book's chapter list if there is one, else from its tracks.

		List<Chapter> chapterList = CurrentBookProvider.getChapters(context);

		// Book-level chapters only set a start time in the current stream, while per-track
		// chapters also switch to the chapter's track.
		if (!chapterList.isEmpty()) {
			// Same as i < size. Example: with 5 chapters, i = 5 is ignored, so skipping past the
			// last chapter does nothing.
			if (i <= chapterList.size() - 1) {

				PlaybackController.pause(getApplicationContext());

				Chapter chapter = chapterList.get(i);
				Log.i(TAG, "i: "+ i + " chapter.getStartTime(): "+ chapter.getStartTime());

				CurrentBookProvider.setCurrentPositionTransient(context, chapter.getStartTime());
				CurrentBookProvider.setBookChange();

				PlaybackController.play(getApplicationContext(), buildVitamioCompletionListener(), buildAndroidCompletionListener(), this);

				actionPlayFollows();

			}
		} else {
			List<Chapter> trackChapterList = new ArrayList<>();
			// Chapters of all tracks are joined in track order, so i counts across the whole book.
			for (Track track: CurrentBookProvider.getTracks(context)) trackChapterList.addAll(track.getChapters());
			if (i <= trackChapterList.size() - 1) {
				Chapter chapter = trackChapterList.get(i);
				Log.i(TAG, "TransientChapters i: "+ i + " chapter.getStartTime(): "+ chapter.getStartTime());
				CurrentBookProvider.toSkipToTrack(context, chapter.getPoint().getTrackNum());
				CurrentBookProvider.setCurrentPositionTransient(context, chapter.getPoint().getPosition());
				CurrentBookProvider.setBookChange();

				PlaybackController.play(getApplicationContext(), buildVitamioCompletionListener(), buildAndroidCompletionListener(), this);

				actionPlayFollows();
			}
		}

	}

	/**
	 * Runs after every successful play request and brings the session, notification and
	 * sub-services into the playing state.
	 */
	void actionPlayFollows () {
		// update playback state to playing

		mMediaSession.setPlaybackState(PlaybackUtilityService.buildState(PlaybackStateCompat.STATE_PLAYING, context)); //  important!

		// Each queue item's id is used by onSkipToQueueItem as a track number.
		mMediaSession.setQueue(PlaybackUtilityService.buildQueueItems(context)); // build the queue so that skip to item is available.

		mMediaSession.setMetadata(PlaybackUtilityService.buildMetadata(context)); // Update playing information

		widgetButtonService.start();

		becomeNoisyService.start();

		PlayingStateUpdater.start(context, mMediaSession);

		// The sleep timer starts if the preference turns it on by default or if it is already
		// running.
		if (SleepTimerService.isDefaultSetOn(prefs) || SleepTimerService.isOn()) {
			sleepTimerService.start();
		}

		mediaNotificationService.show(mMediaSession, true);

		pauseWhenVolumeZeroService.start();

		wakeLockService.start();

		// Stops the pause-then-close countdown that actionPause starts, so resuming playback
		// cancels the pending close.
		pauseThenCloseService.stop();

		// The first play of an unopened book marks it as being read.
		if (CurrentBookProvider.getBookStatus(context) == BookStatus.UNOPEN) {
			new LibraryActions(context).OnCurrentBook.setBookStatusTransient(BookStatus.READING);
		}

		// Clears the book-change flag set by the skip and jump actions, so later pauses save the
		// position again.
		CurrentBookProvider.setBookUnChange();

	}

	void actionSkipToTrackNum (int trackNum) {
		// toSkipToTrack returns false for a track it cannot reach, and then nothing changes.
		if (CurrentBookProvider.toSkipToTrack(context, trackNum)) {
			CurrentBookProvider.setBookChange();
			actionPlay(CurrentBookProvider.getDirUri(context), trackNum);
		}
	}

	public void actionSkipToNext() {
		// On the last track there is no next track and the call does nothing; playbackOnComplete
		// handles the end of a book itself.
		if (CurrentBookProvider.hasNextTrack(context)) {
			CurrentBookProvider.toNextTrack(context);
			CurrentBookProvider.setBookChange();
			actionPlay(CurrentBookProvider.getDirUri(context));
		}
	}

	void actionSkipToPrevious() {

		// Skipping back restarts the current track unless less than 10% of it has played and no
		// more than 10 s. Example: 45000 of 600000 ms restarts the track; 8000 of 120000 ms goes
		// to the previous track.
		float duration = PlaybackController.getCurrentStreamDuration(getApplicationContext());
		float position = PlaybackController.getCurrentStreamPosition(getApplicationContext());

		// With duration 0 the float division gives Infinity, so the track restarts, or NaN when
		// the position is also 0, and then the previous track is tried.
		final float percentOfNowPlaying = position / duration;

		if (percentOfNowPlaying > 0.1 || position > 10000) {
			actionSeekTo(0l);
		} else {
			// On the first track toPreviousTrack returns false and nothing happens.
			if (CurrentBookProvider.toPreviousTrack(context)) {
				CurrentBookProvider.setBookChange();
				actionPlay(CurrentBookProvider.getDirUri(context));
			}
		}
	}

	void actionRewind(final long replay) {
		long position = PlaybackController.getCurrentStreamPosition(getApplicationContext());
		// Example: position 7000 with replay 10000 seeks to 0; position 25000 seeks to 15000.
		if (position <= replay) {
			actionSeekTo(0l);
		} else {
			actionSeekTo(position - replay);
		}
    }

	void actionSeekTo(Long replay) {
		// A running sleep timer is reset on each seek, so seeking extends the countdown.
		SleepTimerService.resetTimerIfRunning(context);
		// The Long is narrowed to int milliseconds, which holds positions up to Integer.MAX_VALUE
		// ms.
		PlaybackController.seekTo(getApplicationContext(), replay.intValue());
	}

	public void actionPauseNoAutoResume(){

		// The preference is in seconds; the default "0" turns the rewind off.
		long pauseRewind = Long.parseLong(prefs.getString("pref_pause_rewind_amount", "0"))* 1000L;

		if (pauseRewind !=  0L) actionRewind(pauseRewind);

		// The position is saved after the optional rewind and before the pause. After a book
		// switch the stream still belongs to the old book, so nothing is saved into the new one.
		if (!CurrentBookProvider.isBookChange())
			CurrentBookProvider.setCurrentPosition(context, PlaybackController.getCurrentStreamPosition(context));

		// Marks the pause as user-made, so regaining audio focus later does not resume playback.
		audioFocusService.setNoResume();

		actionPause();
	}

	void actionPause(){

		// Pauses and stops the sub-services tied to playing, but does not save the position;
		// actionPauseNoAutoResume does that before calling this.
		PlayingStateUpdater.stop();
		becomeNoisyService.stop();

		PlaybackController.pause(getApplicationContext());

		mMediaSession.setPlaybackState(PlaybackUtilityService.buildState(PlaybackStateCompat.STATE_PAUSED, context));

		widgetButtonService.stop();

		mediaNotificationService.show(mMediaSession, false);

		// Starts the countdown that later closes the service through actionClose(EXIT) unless
		// actionPlayFollows stops it first.
		pauseThenCloseService.start(audioFocusService);
	}

	/**
	 * REFRESH_PLAYER_ACTIVITY restarts PlayerActivity only if it is showing; EXIT opens
	 * ExitActivity with a cleared task.
	 */
	enum CloseAction {
		REFRESH_PLAYER_ACTIVITY, EXIT;
	}

	private void actionClose(CloseAction closeAction) {

		PlayingStateUpdater.stop();

		mediaNotificationService.stop();

		// The session may already be null after an earlier close; it is released and nulled so
		// that a later start rebuilds it.
		if (mMediaSession != null) {
			mMediaSession.setPlaybackState(PlaybackUtilityService.buildState(PlaybackStateCompat.STATE_STOPPED, context));
			mMediaSession.setActive(false);
			mMediaSession.release();
			mMediaSession = null;
		}

		PlaybackController.stop(getApplicationContext());
		PlaybackController.setmState(PlaybackStateCompat.STATE_STOPPED);

		// The preference is in seconds: with the default 20 s, a saved position of 15000 ms
		// becomes 0 after the clamp, and 90000 ms becomes 70000 ms.
		int rewindtime = Integer.parseInt(prefs.getString("pref_auto_rewind_sec_picker", "20")) * 1000;
		// The rewind is taken from the saved position in CurrentBookProvider, not from the stream,
		// which PlaybackController has already stopped.
		int positionAfterClose = CurrentBookProvider.getCurrentPosition(context) - rewindtime;
		//Prevent to set position as negative

		CurrentBookProvider.setCurrentPosition(context, Math.max(positionAfterClose, 0));

		stopSubServices();
		sleepTimerService.stop();
		stopPlaybackService.stop();

		// The service stops itself before it launches the follow-up activity, which is started
		// from the service context with FLAG_ACTIVITY_NEW_TASK.
		this.stopSelf();

		switch (closeAction) {
			case REFRESH_PLAYER_ACTIVITY:
				refreshPlayerActivity();
				break;
			case EXIT:
				openEmptyActivityAndClose(context);
				break;
			default:
				break;
		}

	}

	//</editor-fold>

	//<editor-fold desc="Activity launching / Sub services">

	private void refreshPlayerActivity() {
		try {
			// PlayerActivity is restarted only when it is already showing; a failure to start it
			// is logged and otherwise ignored.
			if (PlaybackUtilityService.isPlayActivityShowing(context)) {
				context.startActivity(new Intent(context, PlayerActivity.class)
						.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK));
			}
		} catch (AndroidRuntimeException e) {
			Log.e(TAG, e.toString());
		}
	}

	private void openEmptyActivityAndClose(Context context) {
		Intent dialogIntent = new Intent(context, ExitActivity.class);
		// NEW_TASK is needed to start an activity from a service; CLEAR_TASK drops the existing
		// task, so ExitActivity is the only screen left.
		dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(dialogIntent);
	}

	private void openFirstLaunch() {
		Intent firstLaunchIntent = new Intent(getApplicationContext(), FirstLaunchActivity.class);
		firstLaunchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(firstLaunchIntent);
	}

	private void stopSubServices(){
		// Stops everything tied to playing and to audio focus, but leaves the session,
		// notification and stop-playback helper to actionClose.
		PlayingStateUpdater.stop();

		widgetButtonService.stop();
		audioFocusService.stop();
		becomeNoisyService.stop();
		wakeLockService.stop();
		SleepTimerService.cancel(context);

		pauseThenCloseService.stop();
		pauseWhenVolumeZeroService.stop();
    }

    //</editor-fold>

    //<editor-fold desc="Vitamio playback completion callback">

    private MediaPlayer.OnCompletionListener buildVitamioCompletionListener(){
        return new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                playbackOnComplete();
            }
        };
    }

    private android.media.MediaPlayer.OnCompletionListener buildAndroidCompletionListener(){
        return new android.media.MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(android.media.MediaPlayer mp) {
                playbackOnComplete();
            }
        };
    }

    /**
     * While the sleep timer is on, skipNextReset comes first. PLAY_MODE_AUTO_CONTINUOUS_AT_NEXT
     * continues to the next track; any other mode stops and only advances. USER_DEFAULT reads the
     * global preference, CUSTOM reads the book's own mode, and PRESET and DEFAULT always continue.
     */
    public void playbackOnComplete() {
        // A running sleep timer is told to skip its next reset, so the automatic move to the next
        // track does not count like a seek.
        if (SleepTimerService.isOn()) SleepTimerService.skipNextReset();
        if (CurrentBookProvider.hasNextTrack(context)) {
            // The book's EQ set status decides where the play mode comes from. Example: CUSTOM
            // with a per-book mode other than auto-continue stops and only advances the track.
            switch (CurrentBookProvider.getCurrentBookEQSetStatus(context)){
                case USER_DEFAULT:
                if (prefs.getInt("pref_global_play_mode", Book.PLAY_MODE_AUTO_CONTINUOUS_AT_NEXT)
                        == Book.PLAY_MODE_AUTO_CONTINUOUS_AT_NEXT) {
                    onCompletePlayNextTrack();
                } else {
                    onCompleteStopAndSetToNext();
                }
                break;
                case CUSTOM:
                if (CurrentBookProvider.getPlayMode(context) == Book.PLAY_MODE_AUTO_CONTINUOUS_AT_NEXT) {
                    onCompletePlayNextTrack();
                } else {
                    onCompleteStopAndSetToNext();
                }
                break;
                case PRESET:
                case DEFAULT:
                    onCompletePlayNextTrack();
                    break;
            }

        } else if (prefs.getBoolean("pref_auto_next_book", false)) {
            onCompletePlayNextBook();
        } else {
            onCompleteStop();
        }

    }

    private void onCompletePlayNextTrack() {
        // Gap in seconds turned into milliseconds. With a gap, actionSkipToNext runs later on this
        // thread's Handler, and nothing here cancels it.
        final long silentBetweenTrackRaw = Long.parseLong(prefs.getString("pref_silent_gap_between_files", "0")) * 1000L; // milliseconds
        if (silentBetweenTrackRaw == 0L) {
            actionSkipToNext();
        } else {
            Handler h = new Handler();
            h.postDelayed(
                    this::actionSkipToNext
                    , silentBetweenTrackRaw);
        }
    }

    private void onCompleteStopAndSetToNext() {
        // The sub-services stop and the track index moves on without playing. The session shows
        // STOPPED with the next track's metadata, so a later play starts that track.
        stopSubServices();
        CurrentBookProvider.toNextTrack(context);
        mMediaSession.setPlaybackState(PlaybackUtilityService.buildState(PlaybackStateCompat.STATE_STOPPED, context));
        mMediaSession.setMetadata(PlaybackUtilityService.buildMetadata(context)); // Update playing information
    }

    private void onCompletePlayNextBook() {
        // The finished book is marked first, so the library lookups below can pick a different
        // book.
        CurrentBookProvider.setCurrentBookAsFinishedTransient(context);

        Library library = DAOService.getLibrary(context);

        // An unopened book comes first, then the second-latest one; when neither exists, playback
        // stops as at the end of a single book.
        Book nextAutoPlayingBook = library.findNewBook();
        if (nextAutoPlayingBook == null) nextAutoPlayingBook = library.find2ndLatestBook();

        if (nextAutoPlayingBook == null){
            onCompleteStop();
            return;
        }

        final long silentTimeBetweenFilesRaw = // Unit => millisecond
                Long.parseLong(prefs.getString("pref_silent_gap_between_files", "0")) * 1000L;
        if(silentTimeBetweenFilesRaw != 0){
            Book finalNextAutoPlayingBook = nextAutoPlayingBook;
            Handler h = new Handler();
            h.postDelayed(() -> {
                CurrentBookProvider.saveAndSetNewCurrentBook(context, finalNextAutoPlayingBook.getBookDirUri());
                // actionPlay(String) makes the playable path the current book once more before it
                // plays.
                actionPlay(CurrentBookProvider.getCurrentPlayablePath(context));
                refreshPlayerActivity();
            }, silentTimeBetweenFilesRaw);

        } else {
            CurrentBookProvider.saveAndSetNewCurrentBook(context, nextAutoPlayingBook.getBookDirUri());
            actionPlay(CurrentBookProvider.getCurrentPlayablePath(context));
            refreshPlayerActivity();
        }
    }

    /**
     * The player is released first, so actionPauseNoAutoResume saves the finished book's reset
     * position, not where the last track ended. It also starts the pause-then-close countdown.
     * stopSubServices afterwards stops that countdown again, so a finished book stays paused
     * rather than closing the service.
     */
    private void onCompleteStop() {
        CurrentBookProvider.setCurrentBookAsFinishedTransient(context);
        // The player is released before the pause, so the pause saves the reset position of the
        // finished book.
        PlaybackController.finish();
        actionPauseNoAutoResume();
        // A null book tells the widget that no book is playing any more.
        widgetButtonService.bookChanged(null);
        MediaPlaybackService.this.stopSubServices();
    }
    //</editor-fold>

    //<editor-fold desc="Media session callback">

    private final class MediaSessionCallback extends MediaSessionCompat.Callback {

		@Override
		public void onStop() {
			// Stop button on media session UI
			super.onStop();
			// The session stop button closes playback completely and opens ExitActivity.
			actionClose(CloseAction.EXIT);

		}

		@Override
		public void onPlayFromMediaId(String mediaId, Bundle extras) {
			super.onPlayFromMediaId(mediaId, extras);

			// A bookmark index takes priority over a chapter index; with neither key, the media id
			// is used as a book directory path.
			if (extras.containsKey("PlayBookmarkPosition")) {

				int i = extras.getInt("PlayBookmarkPosition");

				actionPlayBookmarkNum(i);

			} else if (extras.containsKey("PlayChapterPosition")) {

				int i = extras.getInt("PlayChapterPosition");
				actionPlayChapterNum(i);

			} else {
				actionPlay(mediaId);
			}

		}

		@Override
		public void onSkipToQueueItem(long id) {
			super.onSkipToQueueItem(id);
			// Queue ids are track numbers, as built by PlaybackUtilityService.buildQueueItems in
			// actionPlayFollows.
			actionSkipToTrackNum((int) id);

		}

		@Override
		public void onPlay() {
			super.onPlay();

			// The service is started here rather than only bound, so it keeps running as a started
			// service while it plays.
			MediaPlaybackService.start(context);

			// The session may have been released by actionClose, so it is rebuilt here before
			// actionPlay uses it.
			if (mMediaSession == null) {
				mMediaSession = buildMediaSession();
			}

			MediaPlaybackService.this.actionPlay();

		}

		@Override
		public void onSeekTo(long seekPosition) {
			super.onSeekTo(seekPosition);
			MediaPlaybackService.this.actionSeekTo(seekPosition);
		}

		@Override
		public void onRewind() {
			super.onRewind();
			// Same conversion as the widget rewind: the preference is in seconds and becomes
			// milliseconds.
			Long replayPreference = Long.parseLong(prefs.getString("pref_replay_sec_picker", "10"));
			final long replay = replayPreference * 1000L;
			actionRewind(replay);

		}

		@Override
		public void onPlayFromSearch(final String query, final Bundle extras) {
			super.onPlayFromSearch(query, extras);

			final Library library = DAOService.getLibrary(context);
			final CopyOnWriteArrayList<Book> books = library.getBooks();

			if (books.isEmpty()) {
				// No music found
				return;
			}

			boolean focusPlaylist = false;

			// An empty voice query resumes the current book if there is one, and otherwise does
			// nothing.
			if (TextUtils.isEmpty(query)) {
				// Empty query: resume the current book
				if (CurrentBookProvider.hasCurrentBook(context)) {
					MediaPlaybackService.this.actionPlay(CurrentBookProvider.getCurrentPlayablePath(context));
				}
				return;
			}

			String albumSearch = "";
			// For an album-focused query the album name is searched first, and the first book
			// whose name contains it, ignoring case, plays.
			String focus = extras.getString(MediaStore.EXTRA_MEDIA_FOCUS);

			if (TextUtils.equals(focus, MediaStore.Audio.Albums.ENTRY_CONTENT_TYPE)) {
				focusPlaylist = true;
				albumSearch = extras.getString(MediaStore.EXTRA_MEDIA_ALBUM);
			}

			if (focusPlaylist && !TextUtils.isEmpty(albumSearch)) {
				for (Book book : books) {
					if (StringUtils.containsIgnoreCase(book.getBookName(), albumSearch)) {
						MediaPlaybackService.this.actionPlay(book.getBookDirUri());
						return;
					}
				}
			}

			// The first matching book is played.
			for (Book book : books) {
				if (StringUtils.containsIgnoreCase(book.getBookName(), query)) {
					MediaPlaybackService.this.actionPlay(book.getBookDirUri());
					return;
				}
			}

			// When no book matches the query, nothing plays.
			return;

		}

		@Override
		public void onPause() {
			super.onPause();
            MediaPlaybackService.this.actionPauseNoAutoResume();
		}

		@Override
		public void onSkipToNext() {
			super.onSkipToNext();

			// The book's skip setting decides whether next and previous move by track, chapter or
			// bookmark.
			switch (CurrentBookProvider.getSkipToStatus(context)){
				case TRACK:
					actionSkipToNext();
					break;
				case CHAPTER:
					// Chapter numbers past the last one are ignored by actionPlayChapterNum.
					int chapterNum = CurrentBookProvider.getCurrentChapterNum(context) + 1;
					actionPlayChapterNum(chapterNum);
					break;
				case BOOKMARK:
					List<Bookmark> bookmarks = CurrentBookProvider.getBookmarks(context);
					if (!bookmarks.isEmpty()) {
						int currentBookmarkNum = CurrentBookProvider.getCurrentBookmarkNum(context);
						Log.d(TAG, "currentBookmarkNum: " + currentBookmarkNum);
						final int nextBookmarkNum = currentBookmarkNum + 1;
						// Bookmark numbers count in sorted order, the same order that
						// actionPlayBookmarkNum uses.
						if (nextBookmarkNum <= bookmarks.size() - 1) {
							actionPlayBookmarkNum(nextBookmarkNum);
						}
					}
					break;
			}
		}

		@Override
		public void onSkipToPrevious() {
			super.onSkipToPrevious();

			switch (CurrentBookProvider.getSkipToStatus(context)){
				case TRACK:
                    MediaPlaybackService.this.actionSkipToPrevious();
					break;
				case CHAPTER:
					// There is nothing before chapter 0, so the skip does nothing there.
					int chapterNum = CurrentBookProvider.getCurrentChapterNum(context) - 1;
					if (chapterNum >= 0){
						actionPlayChapterNum(chapterNum);
					}
					break;
				case BOOKMARK:
					List<Bookmark> bookmarks = CurrentBookProvider.getBookmarks(context);
					if (!bookmarks.isEmpty()) {
						int currentBookmarkNum = CurrentBookProvider.getCurrentBookmarkNum(context);
						Log.d(TAG, "currentBookmarkNum: " + currentBookmarkNum);
						final int previousBookmarkNum = currentBookmarkNum - 1;
						// On the first bookmark there is no previous one, so the skip does
						// nothing.
						if (previousBookmarkNum >= 0) {
							actionPlayBookmarkNum(previousBookmarkNum);
						}
					}
					break;
			}

		}

	}

	//</editor-fold>
}
