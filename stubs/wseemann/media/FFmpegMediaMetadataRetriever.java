/*
 * Stand-in for FFmpegMediaMetadataRetriever's wseemann.media.FFmpegMediaMetadataRetriever.
 *
 * The real artifact is served, but it does its work in FFmpeg native libraries built for Android
 * devices, which no desktop JVM (and so no Robolectric run) can load. This stand-in has the
 * members the app calls and reads real files with the Java tag reader jaudiotagger: the duration
 * from the audio header, title, artist and embedded picture from the tag, and chapters through
 * ChapterReader (ID3v2 CHAP frames, MP4 chapter tracks and "chpl" lists). Files that jaudiotagger
 * cannot read (by their extension, or else by their content) are rejected with an
 * IllegalArgumentException, as the real class does for a source it cannot open. Video frames are
 * asked of the host's android.media.MediaMetadataRetriever.
 */
package wseemann.media;

import android.graphics.Bitmap;
import android.util.Log;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.AudioHeader;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagOptionSingleton;
import org.jaudiotagger.tag.images.Artwork;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FFmpegMediaMetadataRetriever {

    /** All the keys that extractMetadata answers. */
    private static final String[] KEYS = {"duration", "title", "artist", "chapter_count"};

    private static final String TAG = "FFmpegMMRStandIn";

    /**
     * jaudiotagger logs every oddity of every file it reads through java.util.logging. The logger
     * is kept here so that the level set on it is not lost when it would be collected.
     */
    private static final Logger TAGGER_LOG = Logger.getLogger("org.jaudiotagger");

    static {
        TAGGER_LOG.setLevel(Level.OFF);
        // Pictures are then handed out as bytes without java.awt, which Android does not have.
        TagOptionSingleton.getInstance().setAndroid(true);
    }

    /** The metadata of the current source, key by key as extractMetadata gives it. */
    public static class Metadata {
        private final Map<String, String> values;

        Metadata(Map<String, String> values) {
            this.values = values;
        }

        @Override
        public String toString() {
            return values.toString();
        }
    }

    private File file;
    private AudioFile audioFile;
    private List<ChapterReader.Chapter> chapters;

    public FFmpegMediaMetadataRetriever() {
    }

    /**
     * Opens a local file and reads its header and tag.
     *
     * @throws IllegalArgumentException if the path is null or the file cannot be read as audio
     */
    public void setDataSource(String path) throws IllegalArgumentException {
        release();
        if (path == null) {
            throw new IllegalArgumentException("No path given");
        }
        File source = new File(path);
        try {
            try {
                audioFile = AudioFileIO.read(source);
            } catch (CannotReadException e) {
                // An extension jaudiotagger does not know (.3gp, .acc, none): go by the content.
                audioFile = AudioFileIO.readMagic(source);
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot read " + path + ": " + e, e);
        }
        file = source;
    }

    /**
     * The value for one of the keys "duration" (milliseconds), "title", "artist" and
     * "chapter_count"; null for other keys, for values the file lacks, or without a source.
     */
    public String extractMetadata(String key) {
        if (audioFile == null || key == null) {
            return null;
        }
        switch (key) {
            case "duration":
                return String.valueOf(durationMs(audioFile.getAudioHeader()));
            case "title":
                return tagValue(FieldKey.TITLE);
            case "artist":
                return tagValue(FieldKey.ARTIST);
            case "chapter_count":
                return String.valueOf(chapters().size());
            default:
                return null;
        }
    }

    /**
     * The value for "title" or "chapter_start_time" (milliseconds) of a chapter counted from 0;
     * null for other keys, for a chapter the file does not have, or for a chapter without title.
     */
    public String extractMetadataFromChapter(String key, int chapter) {
        if (audioFile == null || key == null || chapter < 0 || chapter >= chapters().size()) {
            return null;
        }
        ChapterReader.Chapter found = chapters().get(chapter);
        switch (key) {
            case "title":
                return found.title == null || found.title.isEmpty() ? null : found.title;
            case "chapter_start_time":
                return String.valueOf(found.startMs);
            default:
                return null;
        }
    }

    /** All the values extractMetadata has for the current source. */
    public Metadata getMetadata() {
        Map<String, String> values = new LinkedHashMap<>();
        for (String key : KEYS) {
            String value = extractMetadata(key);
            if (value != null) {
                values.put(key, value);
            }
        }
        return new Metadata(values);
    }

    /** The bytes of the tag's first picture (usually the front cover), or null if it has none. */
    public byte[] getEmbeddedPicture() {
        Tag tag = audioFile == null ? null : audioFile.getTag();
        if (tag == null) {
            return null;
        }
        try {
            Artwork artwork = tag.getFirstArtwork();
            return artwork == null ? null : artwork.getBinaryData();
        } catch (RuntimeException e) {
            Log.w(TAG, "Unreadable picture in " + file + ": " + e);
            return null;
        }
    }

    /**
     * A video frame at a time in microseconds, decoded by the host's media framework; null for a
     * file without video or when the host cannot decode it.
     */
    public Bitmap getFrameAtTime(long timeUs) {
        if (file == null) {
            return null;
        }
        android.media.MediaMetadataRetriever host = new android.media.MediaMetadataRetriever();
        try {
            host.setDataSource(file.getPath());
            return host.getFrameAtTime(timeUs);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                host.release();
            } catch (Exception e) {
                Log.w(TAG, "Releasing the frame reader failed: " + e);
            }
        }
    }

    /** Forgets the current source. */
    public void release() {
        file = null;
        audioFile = null;
        chapters = null;
    }

    private String tagValue(FieldKey key) {
        Tag tag = audioFile.getTag();
        if (tag == null) {
            return null;
        }
        try {
            String value = tag.getFirst(key);
            return value == null || value.isEmpty() ? null : value;
        } catch (RuntimeException e) {
            // A kind of tag without such a field.
            return null;
        }
    }

    private static long durationMs(AudioHeader header) {
        double seconds = header.getPreciseTrackLength();
        if (seconds <= 0) {
            seconds = header.getTrackLength();
        }
        return Math.round(seconds * 1000);
    }

    private List<ChapterReader.Chapter> chapters() {
        if (chapters == null) {
            try {
                chapters = ChapterReader.read(file);
            } catch (Exception e) {
                Log.w(TAG, "Unreadable chapters in " + file + ": " + e);
                chapters = Collections.emptyList();
            }
        }
        return chapters;
    }
}
