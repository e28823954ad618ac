package ru.prinotix.ads;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * Reads a cache file that may still be growing, blocking each read or skip until enough bytes are
 * on disk or the file's info reports it complete, then reading through a FileInputStream. cursor
 * counts bytes handed out, so available() is measured against the expected content size, not what
 * is on disk. Only the array forms of read are supported.
 */
class CacheFileInputStream extends InputStream {

    private CacheFileInfo fileInfo;

    private FileInputStream currentStream;
    /**
     * Bytes read or skipped so far.
     */
    private int cursor;

    public CacheFileInputStream(CacheFileInfo fileInfo) throws FileNotFoundException {
        this.fileInfo= fileInfo;
        currentStream = new FileInputStream(fileInfo.getFile());
    }

    /**
     * Bytes on disk beyond the current position; on IOException it returns 0, so waiting goes on.
     */
    private int realAvailable() {
        try {
            return (int)(currentStream.getChannel().size() - currentStream.getChannel().position());
        } catch (IOException e) {}
        return 0;
    }

    /**
     * Ожидание поступления данных в файл
     */
    private void waitForBytes(long bytesCount) throws InterruptedIOException {
        // There is no timeout: the loop polls every 500 ms until enough bytes arrive, the file
        // is complete or the thread is interrupted. After completion, a read may return fewer
        // bytes than asked, or -1.
        while(!fileInfo.isComplete()){
            if(realAvailable() >= bytesCount) return;

            AdsLog.v("Proxy is waiting for more data for file " + fileInfo.getFile().getAbsolutePath());
            try {
                Thread.sleep(500);
            }catch (InterruptedException er) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException();
            }
        }
    }

    @Override
    public int available() throws IOException {
        // e.g. content size 1000 and cursor 300 give 700, even if only 400 bytes are written yet.
        return (int)(fileInfo.getContentSize() - cursor);
    }

    @Override
    public int read() throws IOException {
        // Single-byte reads are not supported; use an array read.
        throw new UnsupportedOperationException();
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        waitForBytes(byteCount);
        int bytesRead = currentStream.read(buffer, byteOffset, byteCount);
        // A -1 at end of file leaves the cursor unchanged.
        if (bytesRead > 0) cursor += bytesRead;
        return bytesRead;
    }

    @Override
    public long skip(long byteCount) throws IOException {
        waitForBytes(byteCount);
        long skipped = currentStream.skip(byteCount);
        cursor += skipped;
        return skipped;
    }

    @Override
    public void close() throws IOException {
        currentStream.close();
    }
}
