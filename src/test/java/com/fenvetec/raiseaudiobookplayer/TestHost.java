package com.fenvetec.raiseaudiobookplayer;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior.EMULATE;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaFormat;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.media.audiofx.LoudnessEnhancer;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager.RemoteUserInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RemoteViews;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media.MediaBrowserServiceCompat;

import com.fenvetec.raiseaudiobookplayer.play_service.MediaPlaybackService;
import com.fenvetec.raiseaudiobookplayer.play_service.playback.PlaybackController;
import com.fenvetec.raiseaudiobookplayer.play_service.playback.VitamioPlayback;
import com.fenvetec.raiseaudiobookplayer.play_service.sub_service.PlayingStateUpdater;
import com.fenvetec.raiseaudiobookplayer.play_service.sub_service.SleepTimerService;
import com.fenvetec.raiseaudiobookplayer.services.CurrentBookProvider;
import com.fenvetec.raiseaudiobookplayer.services.EQService;
import com.fenvetec.raiseaudiobookplayer.services.builder.LibraryBuilder;
import com.fenvetec.raiseaudiobookplayer.services.builder.MediaInfoExtractorService;
import com.fenvetec.raiseaudiobookplayer.services.library_memento.LibraryCaretaker;
import com.fenvetec.raiseaudiobookplayer.services.library_memento.LibraryOriginator;
import com.fenvetec.raiseaudiobookplayer.services.persistence.DAOService;
import com.fenvetec.raiseaudiobookplayer.services.picasso_utility.PicassoCacheManager;
import com.fenvetec.raiseaudiobookplayer.util.ThemeUtil;
import com.github.angads25.filepicker.model.FileListItem;
import com.google.android.exoplayer2.util.MimeTypes;
import com.squareup.picasso.Picasso;

import org.jaudiotagger.audio.AudioFileIO;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEqualizer;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Stack;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Shared test support: the host's part of a process restart, audio files and playback on the device. */
public final class TestHost {
    /**
     * Classes whose static fields hold app state; Picasso keeps the singleton that PicassoCacheManager installs,
     * LocalBroadcastManager the receivers registered in the process.
     */
    private static final Class<?>[] STATEFUL = {DAOService.class, CurrentBookProvider.class, ThemeUtil.class,
            EQService.class, PlaybackController.class, SleepTimerService.class, PicassoCacheManager.class,
            LibraryCaretaker.class, MediaInfoExtractorService.class, PlayingStateUpdater.class, Picasso.class,
            LocalBroadcastManager.class};

    /**
     * "The app was restarted, files and preferences kept": lets the background sync and queued saves
     * finish, then puts the statics back to a new process's values (zero/null, or the initializer)
     * and has preferences read from their files again.
     */
    public static void restartProcess() throws Exception {
        for (Thread thread : threads("UpdateLibraryThread")) {
            ((HandlerThread) thread).quitSafely(); // UpdateLibraryService's background sync
            thread.join();
        }
        saver().submit(() -> { }).get();
        for (Class<?> c : STATEFUL) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (Modifier.isStatic(m) && !Modifier.isFinal(m) && !f.isSynthetic()) {
                    f.setAccessible(true);
                    f.set(null, f.getType() == boolean.class ? (Object) false
                            : f.getType().isPrimitive() ? (Object) (byte) 0 : null);
                }
            }
        }
        PlayingStateUpdater.stop(); // its final flag and counter back to false and 0
        set(PlaybackController.class, "playback", new VitamioPlayback());
        set(PlaybackController.class, "mState", PlaybackStateCompat.STATE_STOPPED);
        set(LibraryCaretaker.class, "savedLibraries", new Stack<>());
        set(LibraryCaretaker.class, "originator", new LibraryOriginator());
        MediaInfoExtractorService.shouldContinue = new AtomicBoolean(true);
        Class.forName("android.app.QueuedWork").getMethod("waitToFinish").invoke(null);
        set(Class.forName("android.app.ContextImpl"), "sSharedPrefsCache", null);
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer"); // each holds a job scheduler
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
    }

    /** The app's queue of saves (FileSavingServiceV2), one at a time in order. */
    private static ExecutorService saver() throws Exception {
        Field single = Class.forName(DAOService.class.getPackage().getName() + ".FileSavingServiceV2")
                .getDeclaredField("single");
        single.setAccessible(true);
        return (ExecutorService) single.get(null);
    }

    /** Storage slow to write: the next save the app queues waits MILLIS first. */
    public static void slowStorage(long millis) throws Exception {
        saver().submit(() -> {
            Thread.sleep(millis);
            return null;
        });
    }

    private static void set(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** One second of sound at PATH under the device's external storage, folders included. */
    public static File audio(String path) throws Exception {
        return audio(path, 1);
    }

    /** SECONDS of sound at PATH: sox writes a tone (.wav, .flac), ffmpeg silence in other kinds (.mp3, .m4b). */
    public static File audio(String path, int seconds) throws Exception {
        return path.endsWith(".wav") || path.endsWith(".flac")
                ? make(path, "sox", "-n", "-r", "8000", "-c", "1", path, "synth", "" + seconds, "sine", "440")
                : ffmpeg(path, "-f", "lavfi", "-i", "anullsrc=r=8000:cl=mono", "-t", "" + seconds, "-b:a", "8k");
    }

    /** A file made by ffmpeg at PATH under the device's external storage from the inputs and options in ARGS. */
    public static File ffmpeg(String path, String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-nostdin", "-y", "-loglevel", "error"));
        command.addAll(Arrays.asList(args));
        command.add(path);
        return make(path, command.toArray(new String[0]));
    }

    /** Runs COMMAND, PATH in it standing for the file at PATH under the device's external storage. */
    private static File make(String path, String... command) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        for (int i = 0; i < command.length; i++) if (command[i].equals(path)) command[i] = file.getPath();
        if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) throw new IllegalStateException(command[0] + " failed on " + file);
        return file;
    }

    /** What the first run does with the folders ROOTS picked: their books built, the roots saved. */
    public static void library(String... roots) {
        for (String root : roots) LibraryBuilder.addNewPath(RuntimeEnvironment.getApplication(), root);
        DAOService.setRootPathSet(RuntimeEnvironment.getApplication(), new HashSet<>(Arrays.asList(roots)));
    }

    /**
     * The device's job scheduler running the extraction that the app queued (MediaInfoExtractorService,
     * job 2) to its end; false when none was queued.
     */
    public static boolean runExtraction() throws Exception {
        JobScheduler jobs = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
        if (jobs.getPendingJob(2) == null) return false;
        jobs.cancel(2);
        Method work = MediaInfoExtractorService.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        work.invoke(Robolectric.buildService(MediaInfoExtractorService.class).create().get(), new Intent());
        return true;
    }

    /**
     * The user's choice in the folder picker on screen: ticks each entry named, or opens it when
     * the name ends in "/", then presses the picker's select button.
     */
    public static void pick(String... entries) {
        Dialog picker = ShadowDialog.getLatestDialog();
        ListView list = picker.findViewById(R.id.fileList);
        for (String entry : entries) {
            String name = entry.replaceAll("/$", "");
            int i = 0;
            while (!((FileListItem) list.getAdapter().getItem(i)).getFilename().equals(name)) i++;
            View row = list.getAdapter().getView(i, null, list);
            if (entry.endsWith("/")) list.performItemClick(row, i, i);
            else row.findViewById(R.id.file_mark).performClick();
        }
        picker.findViewById(R.id.select).performClick();
    }

    /**
     * The device's part of playback, set where the app starts: MediaPlayer takes each file's
     * duration from the file and refuses calls in a wrong state as a device does; ExoPlayer finds
     * an AAC decoder (silence, 1024 mono samples a frame); binding to MediaPlaybackService reaches
     * a created one, running in the foreground, which is returned.
     */
    public static MediaPlaybackService device(Application app) {
        Logger.getLogger("org.jaudiotagger").setLevel(Level.WARNING);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            try {
                String path = ReflectionHelpers.getField(source, "dataSource");
                return new ShadowMediaPlayer.MediaInfo((int) Math.round(1000 * AudioFileIO.read(new File(path))
                        .getAudioHeader().getPreciseTrackLength()), 0);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(EMULATE));
        MediaFormat aac = MediaFormat.createAudioFormat(MimeTypes.AUDIO_AAC, 8000, 1);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.android.aac.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(aac).build())
                .build());
        ShadowMediaCodec.addDecoder("c2.android.aac.decoder", new ShadowMediaCodec.CodecConfig(4096, 2048,
                (in, out) -> out.put(new byte[2048])));
        MediaPlaybackService service = Robolectric.buildService(MediaPlaybackService.class).create().get();
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, MediaPlaybackService.class);
        running.foreground = true; // onCreate's startForeground
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(running));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlaybackService.class),
                service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        return service;
    }

    /**
     * Lets TIME of playback pass: the clock moves in 100 ms steps. Before each, ExoPlayer's loading
     * threads finish reading (they run in real time, waited for up to 10 s, until each waits for a
     * new task); after each, its playback threads finish what is due, then the main thread does.
     */
    public static void play(Duration time) throws InterruptedException {
        for (long ms = 0; ms < time.toMillis(); ms += 100) {
            for (int wait = 0; wait < 1000 && threads("ExoPlayer:Loader").stream().anyMatch(thread -> Arrays
                    .stream(thread.getStackTrace()).noneMatch(call -> call.getMethodName().equals("getTask"))); wait++) {
                Thread.sleep(10);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            for (Thread thread : threads("ExoPlayer:Playback")) {
                try {
                    shadowOf(((HandlerThread) thread).getLooper()).idle();
                } catch (RuntimeException released) {
                    // the player was released meanwhile
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * What the device plays: the playing backend's speed and boost (VitamioPlayback's stand-in
     * only), its left/right volume, and the levels of the app's equalizer when it is enabled on
     * the backend's audio session.
     */
    public static String sound() {
        Object player = ReflectionHelpers.getField(ReflectionHelpers.getStaticField(PlaybackController.class, "playback"), "mMediaPlayer");
        String sound = "";
        if (player instanceof io.vov.vitamio.MediaPlayer) {
            LoudnessEnhancer boost = ReflectionHelpers.getField(player, "enhancer");
            sound = String.format(Locale.US, "speed %.2f, boost %.1f, ", (float) ReflectionHelpers.getField(player, "speed"),
                    boost == null ? 1 : Math.pow(10, boost.getTargetGain() / 2000));
            player = ReflectionHelpers.getField(player, "player");
        }
        MediaPlayer host = (MediaPlayer) player;
        Equalizer equalizer = ReflectionHelpers.getStaticField(EQService.class, "equalizer");
        List<Short> bands = null;
        if (equalizer != null && equalizer.getEnabled()
                && ((DeviceEqualizer) Shadow.extract(equalizer)).session == host.getAudioSessionId()) {
            bands = new ArrayList<>();
            for (short band = 0; band < equalizer.getNumberOfBands(); band++) bands.add(equalizer.getBandLevel(band));
        }
        return sound + String.format(Locale.US, "volume %.2f/%.2f, equalizer %s",
                shadowOf(host).getLeftVolume(), shadowOf(host).getRightVolume(), bands);
    }

    /** The live threads whose names start with NAME. */
    private static List<Thread> threads(String name) {
        ThreadGroup all = Thread.currentThread().getThreadGroup();
        while (all.getParent() != null) all = all.getParent();
        Thread[] threads = new Thread[all.activeCount() + 8];
        List<Thread> named = new ArrayList<>();
        for (Thread thread : Arrays.copyOf(threads, all.enumerate(threads))) {
            if (thread.getName().startsWith(name) && thread.isAlive()) named.add(thread);
        }
        return named;
    }

    /**
     * The device's media session service (this and the next two shadows, installed for every test by
     * robolectric.properties): what a controller sends reaches the session's callback, as the system
     * passes it on, and controllers see the session's metadata and activity.
     */
    @Implements(MediaSession.class)
    public static class DeviceMediaSession extends ShadowMediaSession {
        private static final Map<MediaSession.Token, MediaSession> sessions = new HashMap<>();
        private static final Map<MediaSession.Token, PendingIntent> activities = new HashMap<>();
        private static final Map<MediaSession.Token, MediaMetadata> metadata = new HashMap<>();
        private static final List<DeviceMediaController> controllers = new ArrayList<>();
        @RealObject private MediaSession session;

        @Implementation
        protected void setCallback(MediaSession.Callback callback, Handler handler) {
            reflector(Session.class, session).setCallback(callback, handler);
            sessions.put(session.getSessionToken(), session);
        }

        @Implementation
        protected void setSessionActivity(PendingIntent activity) {
            activities.put(session.getSessionToken(), activity);
        }

        @Implementation
        protected void setMetadata(MediaMetadata data) {
            metadata.put(session.getSessionToken(), data);
            for (DeviceMediaController controller : controllers) {
                if (session.getSessionToken().equals(controller.controller.getSessionToken())) {
                    controller.executeOnMetadataChanged(data);
                }
            }
        }

        /** Hands a controller's command to the session, which runs it on its callback's thread. */
        static void send(MediaSession.Token token, BiConsumer<Session, RemoteUserInfo> command) {
            MediaSession session = sessions.get(token);
            if (session != null) {
                command.accept(reflector(Session.class, session), new RemoteUserInfo(
                        RuntimeEnvironment.getApplication().getPackageName(), android.os.Process.myPid(),
                        android.os.Process.myUid()));
            }
        }

        @Resetter
        public static void reset() {
            sessions.clear();
            activities.clear();
            metadata.clear();
            controllers.clear();
            ShadowMediaSession.reset();
        }
    }

    @ForType(MediaSession.class)
    interface Session {
        @Direct
        void setCallback(MediaSession.Callback callback, Handler handler);

        void dispatchPlay(RemoteUserInfo caller);
        void dispatchPause(RemoteUserInfo caller);
        void dispatchStop(RemoteUserInfo caller);
        void dispatchRewind(RemoteUserInfo caller);
        void dispatchNext(RemoteUserInfo caller);
        void dispatchPrevious(RemoteUserInfo caller);
        void dispatchSeekTo(RemoteUserInfo caller, long position);
        void dispatchSkipToItem(RemoteUserInfo caller, long id);
        void dispatchPlayFromMediaId(RemoteUserInfo caller, String mediaId, Bundle extras);
        void dispatchPlayFromSearch(RemoteUserInfo caller, String query, Bundle extras);
        void dispatchMediaButton(RemoteUserInfo caller, Intent mediaButton);
    }

    @Implements(MediaController.class)
    public static class DeviceMediaController extends ShadowMediaController {
        @RealObject private MediaController controller;

        @Implementation
        @Override
        protected void __constructor__(Context context, MediaSession.Token token) {
            super.__constructor__(context, token);
            DeviceMediaSession.controllers.add(this);
        }

        @Implementation
        protected boolean dispatchMediaButtonEvent(KeyEvent key) {
            DeviceMediaSession.send(controller.getSessionToken(), (session, caller) -> session.dispatchMediaButton(
                    caller, new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, key)));
            return true;
        }

        @Implementation
        @Override
        protected MediaMetadata getMetadata() {
            return DeviceMediaSession.metadata.get(controller.getSessionToken());
        }

        @Implementation
        @Override
        protected PendingIntent getSessionActivity() {
            return DeviceMediaSession.activities.get(controller.getSessionToken());
        }
    }

    @Implements(MediaController.TransportControls.class)
    public static class DeviceTransportControls {
        @RealObject private MediaController.TransportControls controls;

        private void send(BiConsumer<Session, RemoteUserInfo> command) {
            MediaController controller = ReflectionHelpers.getField(controls, "this$0");
            DeviceMediaSession.send(controller.getSessionToken(), command);
        }

        @Implementation protected void play() { send(Session::dispatchPlay); }
        @Implementation protected void pause() { send(Session::dispatchPause); }
        @Implementation protected void stop() { send(Session::dispatchStop); }
        @Implementation protected void rewind() { send(Session::dispatchRewind); }
        @Implementation protected void skipToNext() { send(Session::dispatchNext); }
        @Implementation protected void skipToPrevious() { send(Session::dispatchPrevious); }
        @Implementation protected void seekTo(long position) { send((s, caller) -> s.dispatchSeekTo(caller, position)); }
        @Implementation protected void skipToQueueItem(long id) { send((s, caller) -> s.dispatchSkipToItem(caller, id)); }

        @Implementation
        protected void playFromMediaId(String mediaId, Bundle extras) {
            send((s, caller) -> s.dispatchPlayFromMediaId(caller, mediaId, extras));
        }

        @Implementation
        protected void playFromSearch(String query, Bundle extras) {
            send((s, caller) -> s.dispatchPlayFromSearch(caller, query, extras));
        }
    }

    /**
     * A device's equalizer (Robolectric's has five bands and no presets): level range -15..15 dB,
     * five centre frequencies and three presets, the first flat; a band's level is the current
     * preset's until set; it keeps the audio session it is on (robolectric.properties installs it).
     * While refused is set, none can be made, as with a conflicting system equalizer.
     */
    @Implements(Equalizer.class)
    public static class DeviceEqualizer extends ShadowEqualizer {
        private static final int[] HZ = {60, 230, 910, 3600, 14000};
        private static final String[] PRESETS = {"Normal", "Classical", "Rock"};
        private static final short[][] LEVELS = {{0, 0, 0, 0, 0}, {500, 300, -200, 400, 400}, {500, 300, -100, 300, 500}};
        public static boolean refused;
        @RealObject private Equalizer equalizer;
        private int session;

        @Implementation
        protected void __constructor__(int priority, int audioSession) {
            if (refused) throw new UnsupportedOperationException("Effect library not loaded");
            session = audioSession;
            Shadow.invokeConstructor(Equalizer.class, equalizer, ReflectionHelpers.ClassParameter.from(int.class, priority),
                    ReflectionHelpers.ClassParameter.from(int.class, audioSession));
        }

        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer key) {
            int param = key.order(ByteOrder.nativeOrder()).getInt(0);
            int index = key.limit() >= 8 ? key.getInt(4) : 0;
            ByteBuffer value = ByteBuffer.allocate(Equalizer.PARAM_STRING_SIZE_MAX).order(ByteOrder.nativeOrder());
            switch (param) {
                case Equalizer.PARAM_LEVEL_RANGE: value.putShort((short) -1500).putShort((short) 1500); break;
                case Equalizer.PARAM_BAND_LEVEL: value.putShort(LEVELS[equalizer.getCurrentPreset()][index]); break;
                case Equalizer.PARAM_CENTER_FREQ: value.putInt(HZ[index] * 1000); break;
                case Equalizer.PARAM_GET_NUM_OF_PRESETS: value.putShort((short) PRESETS.length); break;
                case Equalizer.PARAM_GET_PRESET_NAME: value.put(PRESETS[index].getBytes()).put((byte) 0); break;
                default: return super.getDefaultParameter(key);
            }
            value.flip();
            return Optional.of(value);
        }
    }

    /**
     * The device's widget service and home screen (robolectric.properties installs it): an update
     * by provider replaces what each of its widgets shows; a partial one is added to what the
     * system keeps of it; the home screen applies both.
     */
    @Implements(AppWidgetManager.class)
    public static class DeviceAppWidgetManager extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }

        @Implementation
        protected void partiallyUpdateAppWidget(int[] ids, RemoteViews views) {
            for (int id : ids) {
                RemoteViews kept = ReflectionHelpers.getField(
                        ((Map<?, ?>) ReflectionHelpers.getField(this, "widgetInfos")).get(id), "lastRemoteViews");
                ReflectionHelpers.callInstanceMethod(kept, "mergeRemoteViews",
                        ReflectionHelpers.ClassParameter.from(RemoteViews.class, views));
                updateAppWidget(id, kept);
            }
        }

        @Resetter
        public static void reset() {
            ShadowAppWidgetManager.reset();
        }
    }
}
