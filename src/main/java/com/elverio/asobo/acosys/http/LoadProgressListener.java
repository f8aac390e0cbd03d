/*
 * Forwards load progress from an HttpTask to a ProgressBar by posting a LoadProgressRunnable on
 * the given Handler, so the bar changes on that Handler's thread.
 */
package com.elverio.asobo.acosys.http;

import android.os.Handler;
import android.widget.ProgressBar;

/**
 * 読み込み進捗をHandler経由でProgressBarに通知するリスナ
 */
class LoadProgressListener implements ProgressListener {

    final Handler handler;
    final ProgressBar progressBar;

    LoadProgressListener(HttpRequest maker, Handler pHandler, ProgressBar pProgressBar) {
        handler = pHandler;
        progressBar = pProgressBar;
    }

    @Override
    public void onProgress(float progress) {
        handler.post(new LoadProgressRunnable(this, progress));
    }
}
