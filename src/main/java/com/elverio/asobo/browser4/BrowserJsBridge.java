package com.elverio.asobo.browser4;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.elverio.util.SharedPrefUtil;

/**
 * The object the page reaches as AsoboAppInterface. Each method hands on to the BrowserActivity
 * method of the same name; calls arrive on the JavaBridge thread, so work runs on the UI thread.
 */
public class BrowserJsBridge {

    private final Context context;
    private final WebView webView;
    private final BrowserActivity activity;

    public BrowserJsBridge(Context context, WebView webView, BrowserActivity activity) {
        this.context = context;
        this.webView = webView;
        this.activity = activity;
    }

    @JavascriptInterface
    public void setPrefFromWeb(String key, String value) {
        activity.setPrefFromWeb(key, value);
    }

    /** BrowserActivity.getPrefFromWeb drops the value it reads; the bridge returns it to the page. */
    @JavascriptInterface
    public String getPrefFromWeb(String key) {
        return new SharedPrefUtil(context).getDataByString(key);
    }

    @JavascriptInterface
    public void logFirebaseEvent(String eventName) {
        activity.logFirebaseEvent(eventName);
    }

    @JavascriptInterface
    public void requestAppReview() {
        webView.post(() -> activity.requestAppReview());
    }

    @JavascriptInterface
    public void requestOverlayPermission() {
        webView.post(() -> activity.requestOverlayPermission());
    }

    @JavascriptInterface
    public void refreshCookieHeaders() {
        webView.post(() -> activity.refreshCookieHeaders());
    }

    @JavascriptInterface
    public void prepareBillingKey(boolean prepare) {
        webView.post(() -> activity.prepareBillingKey(prepare));
    }

    @JavascriptInterface
    public void sendPurchaseHistory(String receipt) {
        webView.post(() -> activity.sendPurchaseHistory(receipt));
    }
}
