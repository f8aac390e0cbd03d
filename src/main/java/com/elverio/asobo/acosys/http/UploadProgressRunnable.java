/*
 * Sets the bar to the upload fraction times 100, truncated; for example, 0.999 becomes 99.
 */
package com.elverio.asobo.acosys.http;

/**
 * 送信進捗をProgressBarに反映する処理
 */
class UploadProgressRunnable implements Runnable {

    final UploadProgressListener outer;
    final float progress;

    UploadProgressRunnable(UploadProgressListener maker, float pProgress) {
        outer = maker;
        progress = pProgress;
    }

    @Override
    public void run() {
        outer.progressBar.setProgress((int)(progress * 100));
    }
}
