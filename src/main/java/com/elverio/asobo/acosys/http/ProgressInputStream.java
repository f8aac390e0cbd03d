/*
 * Wraps an input stream and reports the fraction of total bytes read to a ProgressListener after
 * each read that returns data; a total of 0 always reports 0.
 */
package com.elverio.asobo.acosys.http;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ProgressInputStream extends FilterInputStream {
    protected long bytesRead = 0;
    protected long total = 0;
    protected ProgressListener progressListener;

    public ProgressInputStream(InputStream in, long total) {
        super(in);
        this.total = total;
        bytesRead = 0;
    }

    protected void notifyProgress(int len) {
        bytesRead += len;
        if (progressListener != null) {
            // For example, 512 bytes read of a 2048 total reports 0.25; the value can pass 1 if
            // total is smaller than the real length.
            progressListener.onProgress(total != 0 ? (float) bytesRead / total : 0f);
        }
    }

    public void setProgressListener(ProgressListener l) {
        progressListener = l;
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        if (b != -1) {
            notifyProgress(1);
        }
        return b;
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        // Calls in directly because FilterInputStream's read(byte[]) goes through read(byte[],
        // int, int), which would count the same bytes twice.
        int len = in.read(buffer);
        if (len != -1) {
            notifyProgress(len);
        }
        return len;
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount)
            throws IOException {
        int len = super.read(buffer, byteOffset, byteCount);
        if (len != -1) {
            notifyProgress(len);
        }
        return len;
    }

    @Override
    public void reset() throws IOException {
        // The counter restarts only after the wrapped stream's reset succeeds and marks are
        // supported.
        super.reset();
        if (markSupported()) {
            bytesRead = 0;
        }
    }

}
