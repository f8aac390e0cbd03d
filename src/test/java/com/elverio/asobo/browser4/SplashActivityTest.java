/*
 * Robolectric tests of the splash screen's start-up. The splash sends the config request, stores
 * permission_request_mode from the answer, then after a delay starts BrowserActivity and finishes;
 * the browser's WebView then loads the first URL with cookies set. Each test waits for a stored
 * mode of "0", or for a permission request, as the sign that the config answer was handled, then
 * advances the main looper 1800 ms to pass the delay. Other cases leave the splash before the
 * delay, and deny the phone permission, where the stored mode decides the dialog text and whether
 * the browser opens. CoreEndpoints.CONFIG is static and shared, so a changed entry is put back in
 * finally.
 */
package com.elverio.asobo.browser4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ImageView;

import backend.BackendServer;
import backend.CoreEndpoints;
import backend.TestSupport;

import com.elverio.util.SharedPrefUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void splashFetchesTheConfigThenTheBrowserLoadsTheFirstPageWithCookies() throws Exception {
        BackendServer server = BackendServer.start();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        SharedPrefUtil prefs = new SharedPrefUtil(RuntimeEnvironment.getApplication());
        TestSupport.until(() -> prefs.getDataByString("permission_request_mode").equals("0"));
        List<BackendServer.Request> sent = server.received("/app/android/config.php");
        // The server keeps requests from earlier tests, so the last one on the config path belongs
        // to this start.
        BackendServer.Request config = sent.get(sent.size() - 1);
        // field() reads a form field first, then a query parameter.
        assertEquals("35", config.field("api_ver"));
        assertTrue(config.header("a_id") != null && config.header("s_user") != null);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1800));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Built from the splash's own intent, so whatever that intent carries reaches the browser.
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, next).setup().get();
        WebView webView = browser.findViewById(R.id.webview);
        assertEquals(new Def().getAxsFirstURL(), shadowOf(webView).getLastLoadedUrl());
        // The cookies for the cookie URL must include app_name set to the package and a t_enc
        // entry; a failure prints the cookies.
        String cookies = CookieManager.getInstance().getCookie(new Def().getCookieURL());
        assertTrue(cookies, cookies.contains("app_name=com.elverio.asobo.browser4") && cookies.contains("t_enc="));
    }

    @Test
    public void leavingTheSplashBeforeItsDelayEndsOpensNoBrowser() throws Exception {
        BackendServer.start();
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        SharedPrefUtil prefs = new SharedPrefUtil(RuntimeEnvironment.getApplication());
        TestSupport.until(() -> prefs.getDataByString("permission_request_mode").equals("0"));
        // Destroyed before the delay elapses; after the clock passes the delay, no started
        // activity is recorded.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1800));
        assertEquals(null, started(controller.get()));
    }

    /** Answers the phone permission with a denial; returns the dialog shown and presses its button. */
    private String deny(SplashActivity splash, String mode, int button) {
        // The mode is stored before the result is delivered. Request code 3 with one denied
        // READ_PHONE_STATE imitates the system's answer; the looper is then run and advanced 1800
        // ms so any delayed start is recorded before the caller checks.
        new SharedPrefUtil(splash).setDataByString("permission_request_mode", mode);
        splash.onRequestPermissionsResult(3, new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1800));
        return shadowOf(dialog).getMessage().toString();
    }

    /** What the splash started last: the activity's class, or the intent's action. */
    private String started(SplashActivity splash) {
        Intent next = shadowOf(splash).getNextStartedActivity();
        // An explicit intent names a component, so its class is returned; an implicit one, such as
        // the permission request, gives its action; null means nothing is queued.
        return next == null ? null : next.getComponent() != null ? next.getComponent().getClassName() : next.getAction();
    }

    @Test
    public void aDeniedPhonePermissionEndsAsTheStoredModeSays() throws Exception {
        BackendServer.start();
        // With this config flag at 1 the splash asks for READ_PHONE_STATE at start; finally
        // restores 0 for later tests.
        CoreEndpoints.CONFIG.put("permission_read_phone_state_started_request", 1);
        try {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            TestSupport.until(() -> shadowOf(splash).getLastRequestedPermission() != null);
            assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(splash).getLastRequestedPermission().requestedPermissions[0]);
            assertTrue(splash.isOverlayShown());
            ViewGroup content = splash.findViewById(android.R.id.content);
            // The overlay picture is the last child of the content view.
            ImageView picture = (ImageView) content.getChildAt(content.getChildCount() - 1);
            TestSupport.until(() -> picture.getDrawable() != null); // the stand-in serves the config's picture
            // Robolectric records the permission request as a started activity with this action.
            assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", started(splash));

            // Mode "2" with the positive button starts nothing. Mode "1" shows the config's
            // denied_message and opens the browser after the negative button. An empty mode shows
            // a third text and opens the browser. Each started() call pops what the previous deny
            // started.
            assertEquals("許可していただけない場合、ASOBOをご利用することはできません。ご了承ください。",
                    deny(splash, "2", DialogInterface.BUTTON_POSITIVE));
            assertEquals(null, started(splash));
            assertEquals(CoreEndpoints.CONFIG.get("denied_message"), deny(splash, "1", DialogInterface.BUTTON_NEGATIVE));
            assertEquals(BrowserActivity.class.getName(), started(splash));
            assertEquals("お客様の識別ができないため、機能が制限されますがご了承ください。", deny(splash, "", DialogInterface.BUTTON_POSITIVE));
            assertEquals(BrowserActivity.class.getName(), started(splash));
        } finally {
            CoreEndpoints.CONFIG.put("permission_read_phone_state_started_request", 0);
        }
    }
}
