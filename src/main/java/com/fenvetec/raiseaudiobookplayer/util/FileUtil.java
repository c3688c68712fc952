package com.fenvetec.raiseaudiobookplayer.util;

public class FileUtil {

    /**
     * Get absolute path, but without file extension.
     *
     * @param filePath Full file absoluite path
     * @return Remove the file extension.
     */
    public static String removeFilePathExtension(String filePath) {
        // Cuts at the last dot anywhere in the path, e.g. "/x/book.mp3" becomes "/x/book". With no
        // dot, the path is returned unchanged.
        int endPos = filePath.lastIndexOf('.');
        if (endPos == -1) {
            return filePath;
        }
        return filePath.substring(0, endPos);
    }

    /**
     * Get file name, without directory path and file extension.
     *
     * @param filePath Full file absoluite path
     * @return Filename without the extension.
     */
    public static String getFilenameWithoutExtension(String filePath) {
        // The directory part is removed first, so dots in folder names are ignored:
        // "/s/a.b/ch1.mp3" gives "ch1".
        int lastSlashPosition =
                filePath.lastIndexOf(System.getProperty("file.separator"));
        if (lastSlashPosition != -1) {
            filePath = filePath.substring(lastSlashPosition + 1);
        }
        int lastDot = filePath.lastIndexOf(".");
        // Only the last extension is removed, so "a.tar.gz" gives "a.tar".
        if (lastDot == -1) {
            return filePath;
        }
        return filePath.substring(0, lastDot);
    }
}
