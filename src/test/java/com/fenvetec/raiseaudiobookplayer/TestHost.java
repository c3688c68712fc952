package com.fenvetec.raiseaudiobookplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.media.audiofx.Equalizer;
import android.media.session.MediaSession;
import android.os.Environment;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.widget.ListView;

import androidx.core.app.JobIntentService;

import com.fenvetec.raiseaudiobookplayer.play_service.MediaPlaybackService;
import com.fenvetec.raiseaudiobookplayer.play_service.playback.PlaybackController;
import com.fenvetec.raiseaudiobookplayer.play_service.playback.VitamioPlayback;
import com.fenvetec.raiseaudiobookplayer.play_service.sub_service.PlayingStateUpdater;
import com.fenvetec.raiseaudiobookplayer.play_service.sub_service.SleepTimerService;
import com.fenvetec.raiseaudiobookplayer.services.CurrentBookProvider;
import com.fenvetec.raiseaudiobookplayer.services.EQService;
import com.fenvetec.raiseaudiobookplayer.services.builder.MediaInfoExtractorService;
import com.fenvetec.raiseaudiobookplayer.services.library_memento.LibraryCaretaker;
import com.fenvetec.raiseaudiobookplayer.services.library_memento.LibraryOriginator;
import com.fenvetec.raiseaudiobookplayer.services.persistence.DAOService;
import com.fenvetec.raiseaudiobookplayer.services.picasso_utility.PicassoCacheManager;
import com.fenvetec.raiseaudiobookplayer.util.ThemeUtil;
import com.github.angads25.filepicker.model.FileListItem;
import com.squareup.picasso.Picasso;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEqualizer;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Stack;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

/** Shared test support: the host's part of a process restart, and audio files on the device. */
public final class TestHost {
    /** Classes whose static fields hold app state; Picasso keeps the singleton that PicassoCacheManager installs. */
    private static final Class<?>[] STATEFUL = {DAOService.class, CurrentBookProvider.class, ThemeUtil.class,
            EQService.class, PlaybackController.class, SleepTimerService.class, PicassoCacheManager.class,
            LibraryCaretaker.class, MediaInfoExtractorService.class, PlayingStateUpdater.class, Picasso.class};

    /**
     * "The app was restarted, files and preferences kept": lets the background sync and queued saves
     * finish, then puts the statics back to a new process's values (zero/null, or the initializer)
     * and has preferences read from their files again.
     */
    public static void restartProcess() throws Exception {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof HandlerThread && thread.getName().equals("UpdateLibraryThread")) {
                ((HandlerThread) thread).quitSafely(); // UpdateLibraryService's background sync
                thread.join();
            }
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

    /** A one-second tone made by sox at PATH under the device's external storage, folders included. */
    public static File audio(String path) throws Exception {
        return make(path, "sox", "-n", "-r", "8000", "-c", "1", path, "synth", "1", "sine", "440");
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
     * The system passing a media controller's play command to the session of SERVICE (Robolectric
     * has no session service); each file plays for a minute.
     */
    public static void play(MediaPlaybackService service) throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        Field session = MediaPlaybackService.class.getDeclaredField("mMediaSession");
        session.setAccessible(true);
        Field stub = MediaSession.class.getDeclaredField("mCbStub");
        stub.setAccessible(true);
        Object callback = stub.get(((MediaSessionCompat) session.get(service)).getMediaSession());
        callback.getClass().getMethod("onPlay", String.class, int.class, int.class)
                .invoke(callback, service.getPackageName(), Process.myPid(), Process.myUid());
        shadowOf(Looper.getMainLooper()).idle();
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
     * A device's equalizer (Robolectric's has five bands and no presets): level range -15..15 dB,
     * flat bands, five centre frequencies and three presets. Use with
     * {@code @Config(shadows = TestHost.DeviceEqualizer.class)}.
     */
    @Implements(Equalizer.class)
    public static class DeviceEqualizer extends ShadowEqualizer {
        private static final int[] HZ = {60, 230, 910, 3600, 14000};
        private static final String[] PRESETS = {"Normal", "Classical", "Rock"};

        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer key) {
            int param = key.order(ByteOrder.nativeOrder()).getInt(0);
            int index = key.limit() >= 8 ? key.getInt(4) : 0;
            ByteBuffer value = ByteBuffer.allocate(Equalizer.PARAM_STRING_SIZE_MAX).order(ByteOrder.nativeOrder());
            switch (param) {
                case Equalizer.PARAM_LEVEL_RANGE: value.putShort((short) -1500).putShort((short) 1500); break;
                case Equalizer.PARAM_BAND_LEVEL: value.putShort((short) 0); break;
                case Equalizer.PARAM_CENTER_FREQ: value.putInt(HZ[index] * 1000); break;
                case Equalizer.PARAM_GET_NUM_OF_PRESETS: value.putShort((short) PRESETS.length); break;
                case Equalizer.PARAM_GET_PRESET_NAME: value.put(PRESETS[index].getBytes()).put((byte) 0); break;
                default: return super.getDefaultParameter(key);
            }
            value.flip();
            return Optional.of(value);
        }
    }
}
