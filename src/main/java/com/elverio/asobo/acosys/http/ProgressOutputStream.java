/*
 * Wraps an output stream and reports the bytes written so far, as a fraction of total, to a
 * ProgressListener after every write; it reports 0 when total is 0.
 */
package com.elverio.asobo.acosys.http;

import com.elverio.util.LogWrapper;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ProgressOutputStream extends FilterOutputStream {
    protected long bytesWritten = 0;
    protected long total = 0;
    protected ProgressListener progressListener;

    public ProgressOutputStream(OutputStream out, long total) {
        super(out);
        LogWrapper.logDebug("@@ V2 ProgressOutputStream");
        bytesWritten = 0;
        this.total = total;
    }

    protected void notifyProgress(int len) {
        bytesWritten += len;
        if (progressListener != null) {
            progressListener.onProgress(total != 0 ? (float) bytesWritten / total : 0f);
        }
    }

    public void setProgressListener(ProgressListener l) {
        progressListener = l;
    }

    @Override
    public void write(int b) throws IOException {
        super.write(b);
        notifyProgress(1);
    }

    @Override
    public void write(byte[] buffer, int offset, int length) throws IOException {
        // Writes to out directly because FilterOutputStream's array write calls write(int) once
        // per byte, which would report each byte and count it twice.
        out.write(buffer, offset, length);
        notifyProgress(length);
    }

}
