/*
 * Polls up to 200 times, each time sleeping 50 ms and advancing the main looper by 100 ms, until
 * the splash starts its next activity or shows a dialog. A dialog is printed and ends the run.
 * Otherwise BrowserActivity is built from the splash's intent, and its loaded URL, cookies and
 * title are printed.
 */
package com.elverio.asobo.browser4;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import backend.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/**
 * Starts the app the way its users start it, here in Robolectric: SplashActivity against the
 * backend stand-in, then BrowserActivity. Prints what the screen shows. Run it with the README's
 * start command; it is not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The splash's config request needs the server running before the activity is built.
        BackendServer.start();
        System.out.println("[app] SplashActivity starts and asks " + new Def().getConfigUrl());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = null;
        for (int i = 0; i < 200 && next == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("[dialog] " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
                return;
            }
            // Read only after the dialog check, so a shown dialog ends the run before any
            // hand-over is taken.
            next = shadowOf(splash).getNextStartedActivity();
        }
        System.out.println("[app] the splash hands over to " + next.getComponent().getShortClassName());
        // Built from the splash's own intent, so its extras reach BrowserActivity as they would on
        // a device.
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, next).setup().get();
        WebView webView = browser.findViewById(R.id.webview);
        System.out.println("[browser] loads " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("[browser] cookies on " + new Def().getCookieURL() + ": " + CookieManager.getInstance().getCookie(new Def().getCookieURL()));
        System.out.println("[browser] title: " + browser.getTitle());
    }
}
