/*
 * Keeps one application-wide instance that tracks the current activity and a container ViewGroup,
 * and manages one shared ProgressOverlay inside that container. A screen registers itself with
 * attachActivity. After that, showLoading, showProgress and showMessage add a tagged request to
 * the overlay, creating it on first use, and hideLoading removes a tag and takes the overlay out
 * of the container once removeRequest reports true. The static getters reach the instance stored
 * in onCreate, so they rely on onCreate having run.
 */
package com.elverio.asobo.acosys;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.elverio.asobo.acosys.data.AppBaseInfo;
import com.elverio.asobo.acosys.view.ProgressOverlay;
import com.elverio.util.LogWrapper;

/**
 * アプリケーションクラス
 *
 */
public class AppGlobal extends Application {
    protected ProgressOverlay loadingView;
    private static AppGlobal instance;

    protected AppBaseInfo baseInfo;
    protected Activity activity;
    protected ViewGroup container;

    public boolean busy = false;

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    public static Activity getCurrentActivity() {
        return instance.getActivity();
    }

    public void attachActivity(Activity activity, ViewGroup container) {
        LogWrapper.logDebug("START");
        // An overlay still on screen belongs to the previous container, so it is cleared and
        // removed before container is reassigned. Doing it after the reassignment would call
        // removeView on the new container.
        if (loadingView != null) {
            // -- ローディングを閉じる
            loadingView.removeRequest(null);
            this.container.removeView(loadingView);
            loadingView = null;
        }
        this.activity = activity;
        this.container = container;
    }

    public void hideLoading(String tag) {
        if (loadingView == null) {
            return;
        }
        // The overlay stays in place while removeRequest(tag) returns false. A true result removes
        // it and clears the field, so the next show call builds a fresh overlay.
        if (loadingView.removeRequest(tag)) {
            container.removeView(loadingView);
            loadingView = null;
        }
    }

    public void showLoading(String tag) {
        showLoadingView(tag, 0);
    }

    public void showLoadingView(String tag, int suppType) {
        // Without an attached container no overlay is created, and the request is dropped rather
        // than queued.
        if (container == null) {
            // -- 画面毎の共通ViewGroupを取得できない場合
            return;
        }
        // Only one overlay exists at a time; later calls reuse it and just add another tagged
        // request. suppType is 0 from showLoading, 1 from showProgress and 2 from showMessage.
        if (loadingView == null) {
            loadingView = new ProgressOverlay(this);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            container.addView(loadingView, params);
        }
        loadingView.addRequest(tag, suppType);
    }

    public void showMessage(String tag) {
        showLoadingView(tag, 2);
    }

    public ProgressBar showProgress(String tag) {
        showLoadingView(tag, 1);
        // Null when showLoadingView returned early because no container is attached.
        if (loadingView == null) {
            return null;
        }
        return loadingView.getProgressBar();
    }

    public Activity getActivity() {
        return activity;
    }

    public ViewGroup getContainer() {
        return container;
    }

    public int getChildCount() {
        return container.getChildCount();
    }

    public AppBaseInfo getBaseInfo() {
        return baseInfo;
    }

    @Override
    public void onCreate() {
        LogWrapper.logDebug("START");
        super.onCreate();
        instance = this;
        baseInfo = new AppBaseInfo(this, null);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }
}
