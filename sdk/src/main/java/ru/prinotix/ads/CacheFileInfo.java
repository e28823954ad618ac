/*
 * The file and the MIME type are fixed at construction. Only the size and the completion flag
 * change, and because they are volatile, their updates reach the server's reader threads without a
 * lock.
 */
package ru.prinotix.ads;

import java.io.File;

/**
 * A video cache file as its download goes: the expected size, its MIME type and whether the
 * download has ended. The download task writes these while SimpleWebServer's threads read them.
 */
class CacheFileInfo {

    private final File file;
    private final String mimeType;
    private volatile long contentSize;
    private volatile boolean complete;

    /**
     * complete may be true from the start, for a file that is already fully cached.
     */
    CacheFileInfo(File file, long contentSize, String mimeType, boolean complete) {
        this.file = file;
        this.contentSize = contentSize;
        this.mimeType = mimeType;
        this.complete = complete;
    }

    File getFile() {
        return file;
    }

    String getMimeType() {
        return mimeType;
    }

    /** -1 until the download knows it. */
    long getContentSize() {
        return contentSize;
    }

    void setContentSize(long contentSize) {
        this.contentSize = contentSize;
    }

    boolean isComplete() {
        return complete;
    }

    void setComplete(boolean complete) {
        this.complete = complete;
    }
}
