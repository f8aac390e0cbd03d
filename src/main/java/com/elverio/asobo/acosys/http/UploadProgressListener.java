/*
 * Forwards upload progress from an HttpTask to a ProgressBar by posting an UploadProgressRunnable
 * on the given Handler, so the bar changes on that Handler's thread.
 */
package com.elverio.asobo.acosys.http;

import android.os.Handler;
import android.widget.ProgressBar;

/**
 * 送信進捗をHandler経由でProgressBarに通知するリスナ
 */
class UploadProgressListener implements ProgressListener {

    final Handler handler;
    final ProgressBar progressBar;

    UploadProgressListener(HttpRequest maker, Handler pHandler, ProgressBar pProgressBar) {
        handler = pHandler;
        progressBar = pProgressBar;
    }

    @Override
    public void onProgress(float progress) {
        handler.post(new UploadProgressRunnable(this, progress));
    }
}
