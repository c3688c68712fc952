package com.fenvetec.raiseaudiobookplayer.domain;

/**
 * A file or folder found under a root, as the crawler lists it. Equal when both the path and the
 * kind match, so sets of scanned paths can be compared.
 */
public class SourcePath {
    public String path;
    public boolean isDirectory;

    public SourcePath(String path, boolean isDirectory) {
        this.path = path;
        this.isDirectory = isDirectory;
    }

    public String getPath() {
        return path;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SourcePath that = (SourcePath) o;

        if (isDirectory != that.isDirectory) return false;
        return path != null ? path.equals(that.path) : that.path == null;
    }

    @Override
    public int hashCode() {
        int result = path != null ? path.hashCode() : 0;
        result = 31 * result + (isDirectory ? 1 : 0);
        return result;
    }
}
