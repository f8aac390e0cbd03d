/*
 * Sets the bar to the progress fraction times 100, truncated; for example, 0.456 becomes 45.
 */
package com.elverio.asobo.acosys.http;

/**
 * 読み込み進捗をProgressBarに反映する処理
 */
class LoadProgressRunnable implements Runnable {

    final LoadProgressListener outer;
    final float progress;

    LoadProgressRunnable(LoadProgressListener maker, float pProgress) {
        outer = maker;
        progress = pProgress;
    }

    @Override
    public void run() {
        outer.progressBar.setProgress((int)(progress * 100));
    }
}
