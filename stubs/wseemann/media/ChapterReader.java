/*
 * Part of the stand-in for FFmpegMediaMetadataRetriever (see that class for why it exists).
 *
 * Reads the chapter marks of a file, which the tag reader jaudiotagger does not hand out whole:
 * - MP3: the ID3v2 (2.3/2.4) CHAP frames, each with its start time in milliseconds and a TIT2
 *   sub-frame as title (jaudiotagger keeps only the first CHAP frame and drops the sub-frames);
 * - MP4/M4A/M4B: the chapter text track that the audio track names in its "tref/chap" box, whose
 *   samples are the titles and whose sample times are the starts; failing that, the "chpl" list in
 *   moov/udta (times in 100 ns units).
 * Other kinds of file have no chapters here.
 */
package wseemann.media;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class ChapterReader {

    static final class Chapter {
        final String title;
        final long startMs;

        Chapter(String title, long startMs) {
            this.title = title;
            this.startMs = startMs;
        }
    }

    /** Boxes and tags larger than this are not chapter data and are not read into memory. */
    private static final long MAX_READ = 16 * 1024 * 1024;

    private ChapterReader() {
    }

    /** The file's chapters in order of start time; empty when it has none. */
    static List<Chapter> read(File file) throws IOException {
        List<Chapter> chapters = new ArrayList<>();
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            FileChannel channel = raf.getChannel();
            ByteBuffer head = readAt(channel, 0, 10);
            if (head.limit() == 10 && "ID3".equals(ascii(head, 0, 3))) {
                readId3(channel, head, chapters);
            } else if (head.limit() >= 8 && "ftyp".equals(ascii(head, 4, 4))) {
                long[] moov = find(channel, new long[] {0, channel.size()}, "moov");
                if (moov != null) {
                    readChapterTrack(channel, moov, chapters);
                    if (chapters.isEmpty()) {
                        readNeroChapters(channel, moov, chapters);
                    }
                }
            }
        }
        chapters.sort(Comparator.comparingLong(c -> c.startMs));
        return chapters;
    }

    // ID3v2

    private static void readId3(FileChannel channel, ByteBuffer head, List<Chapter> out)
            throws IOException {
        int major = head.get(3);
        int flags = head.get(5) & 0xFF;
        // Tags of other versions, or unsynchronised as a whole, are left alone.
        if (major < 3 || major > 4 || (flags & 0x80) != 0) {
            return;
        }
        int tagSize = syncSafe(head, 6);
        if (tagSize > MAX_READ) {
            return;
        }
        ByteBuffer tag = readAt(channel, 10, tagSize);
        if ((flags & 0x40) != 0 && tag.limit() >= 4) {
            // Extended header: its size leaves itself out in 2.3 and counts itself in 2.4.
            int size = major == 3 ? tag.getInt(0) + 4 : syncSafe(tag, 0);
            tag.position(Math.min(Math.max(size, 0), tag.limit()));
        }
        ByteBuffer frame;
        while ((frame = nextId3Frame(tag, major, "CHAP")) != null) {
            // Element id (text up to a 0), start and end in ms, start and end byte offsets.
            while (frame.hasRemaining() && frame.get() != 0) {
                // skip the element id
            }
            if (frame.remaining() < 16) {
                continue;
            }
            long start = frame.getInt() & 0xFFFFFFFFL;
            frame.position(frame.position() + 12);
            ByteBuffer titleFrame = nextId3Frame(frame, major, "TIT2");
            out.add(new Chapter(titleFrame == null ? null : id3Text(titleFrame), start));
        }
    }

    /**
     * Moves past frames up to the next one with the given id and returns its body, or null at the
     * end of the frames. Compressed or encrypted frames are skipped.
     */
    private static ByteBuffer nextId3Frame(ByteBuffer frames, int major, String id) {
        while (frames.remaining() >= 10) {
            int start = frames.position();
            if (frames.get(start) == 0) {
                return null; // padding
            }
            String frameId = ascii(frames, start, 4);
            int size = major == 4 ? syncSafe(frames, start + 4) : frames.getInt(start + 4);
            int formatFlags = frames.get(start + 9) & 0xFF;
            if (size < 0 || size > frames.remaining() - 10) {
                return null;
            }
            frames.position(start + 10 + size);
            int unreadable = major == 4 ? 0x4F : 0xE0;
            if (frameId.equals(id) && (formatFlags & unreadable) == 0) {
                ByteBuffer body = frames.duplicate();
                body.position(start + 10);
                body.limit(start + 10 + size);
                return body.slice();
            }
        }
        return null;
    }

    /** Text of a text frame: an encoding byte, then the text, possibly ended by a 0. */
    private static String id3Text(ByteBuffer body) {
        if (!body.hasRemaining()) {
            return null;
        }
        int encoding = body.get();
        Charset charset = encoding == 1 ? StandardCharsets.UTF_16
                : encoding == 2 ? StandardCharsets.UTF_16BE
                : encoding == 3 ? StandardCharsets.UTF_8
                : StandardCharsets.ISO_8859_1;
        byte[] bytes = new byte[body.remaining()];
        body.get(bytes);
        String text = new String(bytes, charset);
        int end = text.indexOf('\0');
        return end >= 0 ? text.substring(0, end) : text;
    }

    private static int syncSafe(ByteBuffer buffer, int index) {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            value = (value << 7) | (buffer.get(index + i) & 0x7F);
        }
        return value;
    }

    // MP4

    private static void readChapterTrack(FileChannel channel, long[] moov, List<Chapter> out)
            throws IOException {
        List<long[]> tracks = children(channel, moov, "trak");
        int chapterTrackId = 0;
        for (long[] track : tracks) {
            ByteBuffer chap = read(channel, find(channel, track, "tref", "chap"));
            if (chap != null && chap.limit() >= 4) {
                chapterTrackId = chap.getInt(0);
                break;
            }
        }
        for (long[] track : tracks) {
            ByteBuffer tkhd = read(channel, find(channel, track, "tkhd"));
            if (chapterTrackId != 0 && tkhd != null && tkhd.limit() >= 24
                    && tkhd.getInt(tkhd.get(0) == 1 ? 20 : 12) == chapterTrackId) {
                readTextSamples(channel, track, out);
                return;
            }
        }
    }

    private static void readTextSamples(FileChannel channel, long[] track, List<Chapter> out)
            throws IOException {
        ByteBuffer mdhd = read(channel, find(channel, track, "mdia", "mdhd"));
        long[] stbl = find(channel, track, "mdia", "minf", "stbl");
        ByteBuffer stts = read(channel, find(channel, stbl, "stts"));
        ByteBuffer stsz = read(channel, find(channel, stbl, "stsz"));
        ByteBuffer stsc = read(channel, find(channel, stbl, "stsc"));
        ByteBuffer stco = read(channel, find(channel, stbl, "stco"));
        boolean wideOffsets = stco == null;
        if (wideOffsets) {
            stco = read(channel, find(channel, stbl, "co64"));
        }
        if (mdhd == null || mdhd.limit() < 24 || stts == null || stsz == null || stsc == null
                || stco == null) {
            return;
        }
        long timescale = mdhd.getInt(mdhd.get(0) == 1 ? 20 : 12) & 0xFFFFFFFFL;
        int fixedSize = stsz.getInt(4);
        int sampleCount = stsz.getInt(8);
        if (timescale == 0 || sampleCount <= 0 || sampleCount > 100_000) {
            return;
        }

        // Start time of each sample: stts holds runs of (count, duration).
        long[] starts = new long[sampleCount];
        long time = 0;
        int sample = 0;
        for (int entry = 0; entry < stts.getInt(4) && sample < sampleCount; entry++) {
            int count = stts.getInt(8 + entry * 8);
            long delta = stts.getInt(12 + entry * 8) & 0xFFFFFFFFL;
            for (int i = 0; i < count && sample < sampleCount; i++) {
                starts[sample++] = time;
                time += delta;
            }
        }

        // Place of each sample: chunks at the stco offsets, samples packed in them as stsc says.
        sample = 0;
        int chunks = stco.getInt(4);
        for (int chunk = 1; chunk <= chunks && sample < sampleCount; chunk++) {
            long offset = wideOffsets ? stco.getLong(8 + (chunk - 1) * 8)
                    : stco.getInt(8 + (chunk - 1) * 4) & 0xFFFFFFFFL;
            int inChunk = samplesInChunk(stsc, chunk);
            for (int i = 0; i < inChunk && sample < sampleCount; i++) {
                int size = fixedSize != 0 ? fixedSize : stsz.getInt(12 + sample * 4);
                out.add(new Chapter(sampleText(channel, offset, size),
                        starts[sample] * 1000 / timescale));
                offset += size;
                sample++;
            }
        }
    }

    /** stsc holds (first chunk, samples per chunk, description) runs; chunks are numbered from 1. */
    private static int samplesInChunk(ByteBuffer stsc, int chunk) {
        int samples = 0;
        for (int entry = 0; entry < stsc.getInt(4); entry++) {
            if (stsc.getInt(8 + entry * 12) > chunk) {
                break;
            }
            samples = stsc.getInt(12 + entry * 12);
        }
        return samples;
    }

    /** A text sample: a 16-bit length, then the text in UTF-8, or UTF-16 after a byte order mark. */
    private static String sampleText(FileChannel channel, long offset, int size)
            throws IOException {
        if (size < 2 || size > MAX_READ) {
            return null;
        }
        ByteBuffer sample = readAt(channel, offset, size);
        if (sample.limit() < 2) {
            return null;
        }
        int length = Math.min(sample.getShort(0) & 0xFFFF, sample.limit() - 2);
        byte[] bytes = new byte[length];
        sample.position(2);
        sample.get(bytes);
        boolean utf16 = length >= 2 && (bytes[0] & 0xFF) == 0xFE && (bytes[1] & 0xFF) == 0xFF;
        return new String(bytes, utf16 ? StandardCharsets.UTF_16 : StandardCharsets.UTF_8);
    }

    /** The "chpl" box: version and flags, 4 more bytes from version 1 on, a count, then entries. */
    private static void readNeroChapters(FileChannel channel, long[] moov, List<Chapter> out)
            throws IOException {
        ByteBuffer chpl = read(channel, find(channel, moov, "udta", "chpl"));
        if (chpl == null || chpl.limit() < 9) {
            return;
        }
        chpl.position(chpl.get(0) >= 1 ? 8 : 4);
        int count = chpl.get() & 0xFF;
        for (int i = 0; i < count && chpl.remaining() >= 9; i++) {
            long start = chpl.getLong();
            int length = chpl.get() & 0xFF;
            if (length > chpl.remaining()) {
                break;
            }
            byte[] title = new byte[length];
            chpl.get(title);
            out.add(new Chapter(new String(title, StandardCharsets.UTF_8), start / 10_000));
        }
    }

    /** Follows a path of box types down from a box, taking the first match at each level. */
    private static long[] find(FileChannel channel, long[] box, String... path) throws IOException {
        for (String type : path) {
            if (box == null) {
                return null;
            }
            List<long[]> found = children(channel, box, type);
            box = found.isEmpty() ? null : found.get(0);
        }
        return box;
    }

    /** The boxes of a type directly inside a box, each as {content start, end}. */
    private static List<long[]> children(FileChannel channel, long[] box, String type)
            throws IOException {
        List<long[]> found = new ArrayList<>();
        long position = box[0];
        while (position + 8 <= box[1]) {
            ByteBuffer header = readAt(channel, position, 16);
            long size = header.getInt(0) & 0xFFFFFFFFL;
            int headerSize = 8;
            if (size == 1 && header.limit() == 16) {
                size = header.getLong(8);
                headerSize = 16;
            } else if (size == 0) {
                size = box[1] - position;
            }
            if (size < headerSize || position + size > box[1]) {
                break;
            }
            if (type.equals(ascii(header, 4, 4))) {
                found.add(new long[] {position + headerSize, position + size});
            }
            position += size;
        }
        return found;
    }

    /** The content of a box, or null for no box or one too large to be chapter data. */
    private static ByteBuffer read(FileChannel channel, long[] box) throws IOException {
        if (box == null || box[1] - box[0] > MAX_READ) {
            return null;
        }
        return readAt(channel, box[0], (int) (box[1] - box[0]));
    }

    /** Up to length bytes from a position; fewer at the end of the file. */
    private static ByteBuffer readAt(FileChannel channel, long position, int length)
            throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(Math.max(0, length));
        while (buffer.hasRemaining()) {
            if (channel.read(buffer, position + buffer.position()) < 0) {
                break;
            }
        }
        buffer.flip();
        return buffer;
    }

    private static String ascii(ByteBuffer buffer, int index, int length) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = buffer.get(index + i);
        }
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }
}
