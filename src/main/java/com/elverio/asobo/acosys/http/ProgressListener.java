package com.elverio.asobo.acosys.http;

/**
 * 進捗率通知用リスナー。
 *
 */
public interface ProgressListener {

    /**
     * 進捗率を返す。
     *
     * @param progress 進捗率: 進捗率が0.04なら、4%完了を表す。
     */
    public void onProgress(float progress);
}
