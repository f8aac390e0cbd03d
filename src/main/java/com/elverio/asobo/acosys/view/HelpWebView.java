/*
 * Shows a help page in an embedded WebView inside a sliding panel, and tears the WebView down once
 * the panel has slid away. The constructor fetches the application object and then builds the
 * layout, which starts the page load with JavaScript enabled. A WebViewClient reveals an error
 * overlay when loading fails, and a WebChromeClient hides the shared loading indicator when
 * progress reaches 100. Tapping close calls slideOut, which also hides the indicator; when the
 * slide-out ends, destroyWebView releases the WebView and detaches the panel from its parent.
 */
package com.elverio.asobo.acosys.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elverio.asobo.acosys.AppGlobal;
import com.elverio.asobo.acosys.util.DeviceSizeUtil;
import com.elverio.asobo.browser4.R;
import com.elverio.util.LogWrapper;

/**
 * Webブラウザ機能
 */
public class HelpWebView extends SlidePanel {

    // ブラウザメインレイアウト
    private RelativeLayout helpLayout = null;

    // Webビュー
    private WebView webView = null;

    public AppGlobal appGlobal = null;

    /**
     * コンストラクター
     *
     * @param context コンテキスト
     */
    public HelpWebView(Context context) {
        super(context);

        // The context kept by the superclass must be an Activity, or this cast throws
        // ClassCastException.
        appGlobal = (AppGlobal) ((Activity) this.context).getApplication();

        // 基本レイアウト初期化
        initLayout();
    }

    /**
     * WebViewの明示的廃棄
     */
    private void destroyWebView() {
        // ローカルに保持したWebビューは明示的にremove
        removeView(helpLayout);

        // The clients are cleared before destroy so that late callbacks cannot touch the overlay
        // or the indicator of a panel being discarded.
        webView.setWebViewClient(null);
        webView.setWebChromeClient(null);
        // ロード中だったとしたら先に停止
        webView.stopLoading();
        webView.destroy();
        // After this, webView is null, so destroyWebView may run only once per panel.
        webView = null;

        // 自身を親ビューから削除して解放を促す
        ((RelativeLayout) getParent()).removeView(this);
    }


    @Override
    public void onSlideOutEnd() {
        // The base class finishes its slide-out handling before the WebView and the panel are
        // released.
        super.onSlideOutEnd();

        // WebViewの明示的廃棄
        destroyWebView();
    }

    @Override
    public void slideOut() {
        super.slideOut();
        // Covers a close before the page reached 100% progress, when onProgressChanged would not
        // yet have hidden the indicator.
        appGlobal.hideLoading("@indicator");
    }

    @Override
    public void initLayout() {
        super.initLayout();

        // ヘルプレイアウト
        helpLayout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.acosys_help_webview, null);

        // Webview設定
        this.addView(helpLayout);
        webView = (WebView) helpLayout.findViewById(R.id.webview);

        // The load starts before the settings and clients below are attached.
        webView.loadUrl("https://app.example/lite/kakunin/how_to_android.php");

        WebSettings webSettings_ = webView.getSettings();

        //JavaScriptを許可する
        webSettings_.setJavaScriptEnabled(true);

        //WebViewClientをセットしてページ遷移時に別アプリが起動しないようにする
        webView.setWebViewClient(new WebViewClient(){

            @Override
            public void onPageFinished(WebView view, String url){
                super.onPageFinished (view, url);
            }

            @Override
            public void onReceivedError (WebView view, int errorCode,
                                         String description, String failingUrl){
                super.onReceivedError(view, errorCode, description, failingUrl);

                // エラーメッセージの表示
                LogWrapper.logDebug("webViewエラー" + errorCode + description + failingUrl);
                // The overlay's text is drawn bold with a shadow scaled by screen density; at
                // density 2 the blur radius is 10 px and the offset is 2 px.
                RelativeLayout layout = (RelativeLayout) helpLayout.findViewById(R.id.err_msg_con);
                layout.setVisibility(View.VISIBLE);
                TextView viewById = (TextView) helpLayout.findViewById(R.id.err_msg);
                viewById.setTypeface(Typeface.DEFAULT_BOLD);
                DeviceSizeUtil deviceSizeUtil = new DeviceSizeUtil(context);
                float density = deviceSizeUtil.getDensity();
                viewById.setShadowLayer(density * 5, density, density, Color.BLACK);

            }
        });

        // 読み込み進捗の監視
        webView.setWebChromeClient(new WebChromeClient(){

            @Override
            public void onProgressChanged(WebView view, int newProgress){

                LogWrapper.logDebug("onProgressChanged" + newProgress);

                // Progress runs from 0 to 100, and only the final 100 hides the indicator.
                if (newProgress == 100){
                    appGlobal.hideLoading("@indicator");
                }

                super.onProgressChanged(view, newProgress);

            }

        });

        // 閉じるボタン
        final ImageView closeButton = (ImageView) helpLayout.findViewById(R.id.close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling the button prevents a second tap from starting another slide-out,
                // which would run the teardown twice.
                closeButton.setEnabled(false);
                slideOut();
            }
        });
    }

}
