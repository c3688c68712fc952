/*
 * Builds the values a media session publishes for the current book: a playback state with the
 * allowed transport actions, metadata, and a queue of the book's tracks. It also checks whether
 * PlayerActivity is on top of any running task. buildState and buildMetadata read live stream
 * figures from PlaybackController and stored book data from CurrentBookProvider. buildState also
 * writes the state it was given back into PlaybackController, so building a state changes that
 * shared state as well.
 */
package com.fenvetec.raiseaudiobookplayer.play_service;

import android.app.ActivityManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.fenvetec.raiseaudiobookplayer.R;
import com.fenvetec.raiseaudiobookplayer.domain.Track;
import com.fenvetec.raiseaudiobookplayer.play_service.playback.PlaybackController;
import com.fenvetec.raiseaudiobookplayer.services.CurrentBookProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Builders for the PlaybackStateCompat, MediaMetadataCompat and queue items of the media session.
 */

public class PlaybackUtilityService {

    /** Use the playback status and the current book to build the playback state.
     ******************************************************************************/

    public static PlaybackStateCompat buildState(int state, Context context) {
        // Position and duration are read once, before the switch. The duration goes into the
        // extras under the "duration" key as a long, alongside the state.
        int currPos = PlaybackController.getCurrentStreamPosition(context);
        int duration = PlaybackController.getCurrentStreamDuration(context);
        float playrate = CurrentBookProvider.getPlaySpeed(context);

        Bundle extras = new Bundle();
        extras.putLong("duration", duration);

        PlaybackStateCompat.Builder builder;

        // Only the playing state offers PAUSE. Paused, stopped and every other state offer PLAY
        // with the same action set. In those non-playing states, a pending book change makes the
        // reported position the provider's stored position instead of the stream position, so the
        // old stream's offset is not shown for the new book.
        switch (state) {
            case PlaybackStateCompat.STATE_PLAYING:
                builder = new PlaybackStateCompat.Builder()
                        .setActions(PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                                PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                                PlaybackStateCompat.ACTION_REWIND |
                                PlaybackStateCompat.ACTION_PAUSE |
                                PlaybackStateCompat.ACTION_STOP)
                        .setState(state, currPos, playrate)
                        .setExtras(extras);
                break;
            case PlaybackStateCompat.STATE_STOPPED:
            case PlaybackStateCompat.STATE_PAUSED:
                builder = new PlaybackStateCompat.Builder()
                        .setActions(PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                                PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                                PlaybackStateCompat.ACTION_REWIND |
                                PlaybackStateCompat.ACTION_PLAY |
                                PlaybackStateCompat.ACTION_STOP)
                        .setState(state, CurrentBookProvider.isBookChange() ?
                                CurrentBookProvider.getCurrentPosition(context) : currPos, playrate)
                        .setExtras(extras);
                break;
            default:
                builder = new PlaybackStateCompat.Builder()
                        .setActions(PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                                PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                                PlaybackStateCompat.ACTION_REWIND |
                                PlaybackStateCompat.ACTION_PLAY |
                                PlaybackStateCompat.ACTION_STOP)
                        .setState(state, CurrentBookProvider.isBookChange() ?
                                CurrentBookProvider.getCurrentPosition(context) : currPos, playrate)
                        .setExtras(extras);
                break;
        }

        // Every call records the given state in PlaybackController, even when the built state is
        // only inspected, so callers should pass the state that is really in effect.
        PlaybackController.setmState(state);
        return builder.build();
    }


    /** Use the different stats detailed in current book to build the MediaSession metadata.
     ******************************************************************************/

    public static MediaMetadataCompat buildMetadata(Context context) {
        // With no current book, only a title and a description from string resources are
        // published. There is no duration, track count, track number or art in that case.
        if (!CurrentBookProvider.hasCurrentBook(context)) {
            return new MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, context.getString(R.string.no_curr_book))
                    .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, context.getString(R.string.no_curr_book_desc_noti))
                    .build();
        }
        int skipToTracks;
        int trackNum;
        // The skip mode decides what a "track" means to the session: chapters, bookmarks or audio
        // files. An unlisted mode falls back to audio files.
        switch (CurrentBookProvider.getSkipToStatus(context)) {
            case CHAPTER:
                skipToTracks = CurrentBookProvider.getChapters(context).size();
                trackNum = CurrentBookProvider.getCurrentChapterNum(context);
                break;
            case BOOKMARK:
                skipToTracks = CurrentBookProvider.getBookmarks(context).size();
                trackNum = CurrentBookProvider.getCurrentBookmarkNum(context);
                break;
            case TRACK:
                skipToTracks = CurrentBookProvider.getNumOfTracks(context);
                trackNum = CurrentBookProvider.getCurrentTrackNum(context);
                break;
            default:
                skipToTracks = CurrentBookProvider.getNumOfTracks(context);
                trackNum = CurrentBookProvider.getCurrentTrackNum(context);
                break;
        }
        // A count of zero is reported as 1, so the track total is never 0. For example, bookmark
        // mode with no bookmarks shows 1. The provider's number is then raised by one, so a value
        // of 0 is shown as track 1.
        skipToTracks = skipToTracks == 0 ? 1 : skipToTracks;
        trackNum++;

        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, CurrentBookProvider.getBookName(context))
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, CurrentBookProvider.getCurrentTrackNameNoSlash(context).toString())
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, CurrentBookProvider.getTotalDuration(context))
                .putLong(MediaMetadataCompat.METADATA_KEY_NUM_TRACKS, skipToTracks)
                .putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, trackNum)
                .putString(MediaMetadataCompat.METADATA_KEY_ART_URI, CurrentBookProvider.getImageUri(context));
        // The author is added only when it is non-empty, so an empty author leaves the key absent
        // rather than blank.
        if (!CurrentBookProvider.getBookAuthor(context).isEmpty()) {
            builder.putString(MediaMetadataCompat.METADATA_KEY_AUTHOR, CurrentBookProvider.getBookAuthor(context));
        }
        return builder.build();
    }

    /** Use the track names and URIs detailed in current book to build the MediaSession queue items.
     ******************************************************************************/

    public static List<MediaSessionCompat.QueueItem> buildQueueItems(Context context) {
        List<MediaSessionCompat.QueueItem> queueItems = new ArrayList<>();
        // Each queue item's id is its index in the track list, so id 0 is the first track. Each
        // media URI is parsed from the track's stored URI string.
        CopyOnWriteArrayList<Track> tracks = CurrentBookProvider.getTracks(context);
        for (int i = 0; i < tracks.size(); i++) {
            MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();
            builder.setTitle(tracks.get(i).getTrackName())
                    .setMediaUri(Uri.parse(tracks.get(i).getTrackUri()));
            queueItems.add(new MediaSessionCompat.QueueItem(builder.build(), i));
        }
        return queueItems;
    }

    /** See if PlayerActivity is running or not **/
    public static boolean isPlayActivityShowing(Context context) {
        // Every task returned by the activity manager is scanned, with no limit on count. The
        // result is true if any task's top activity, as a string and ignoring case, equals
        // PlayerActivity's component string. The loop keeps going after a match.
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTaskInfo = am.getRunningTasks(Integer.MAX_VALUE);
        boolean isPlayActivityShowing = false;
        for (int i = 0; i < runningTaskInfo.size(); i++) {
            if(runningTaskInfo.get(i).topActivity.toString().equalsIgnoreCase("ComponentInfo{com.fenvetec.raiseaudiobookplayer/com.fenvetec.raiseaudiobookplayer.player_activity.PlayerActivity}")){
                isPlayActivityShowing = true;
            }
        }
        return isPlayActivityShowing;
    }
}
