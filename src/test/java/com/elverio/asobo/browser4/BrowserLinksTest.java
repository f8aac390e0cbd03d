/*
 * Feeds the browser's WebViewClient one link per custom scheme and checks the single Intent each
 * link starts. An in-app screen is identified by its component class name and anything else by its
 * action, together with the intent's data string. A stand-by handler activity is registered first,
 * so branches that look for an app able to take an intent find one. Activities started during
 * setup are drained before the cases, so each getNextStartedActivity call returns only what its
 * own link produced. The intents are then keyed by scheme to check the extras each branch carries.
 */
package com.elverio.asobo.browser4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import backend.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class BrowserLinksTest {

    /** Lets another app handle the settings, map and share intents that the branches check for. */
    private static void installHandlers(BrowserActivity browser) throws Exception {
        // Filters added to the shadow package manager make these intents resolvable for intent
        // resolution in this test.
        ShadowPackageManager pm = shadowOf(browser.getPackageManager());
        ComponentName handler = new ComponentName("com.example.handler", "com.example.handler.Main");
        pm.addActivityIfNotPresent(handler);
        // The app-prefs case sends a package: URI, so this filter needs the "package" scheme to
        // match it.
        IntentFilter details = new IntentFilter(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        details.addDataScheme("package");
        IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addDataScheme("geo");
        // Every filter gets CATEGORY_DEFAULT because implicit activity intents only resolve to
        // filters with that category; the send filter matches only text/plain.
        for (IntentFilter filter : new IntentFilter[]{details, geo,
                new IntentFilter(Settings.ACTION_APP_NOTIFICATION_SETTINGS), new IntentFilter(Intent.ACTION_SEND, "text/plain")}) {
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            pm.addIntentFilterForActivity(handler, filter);
        }
    }

    @Test
    public void eachLinkSchemeOpensWhatItsBranchNames() throws Exception {
        // The backend is started before setup so that requests the activity makes on start have a
        // server to reach.
        BackendServer.start();
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        installHandlers(browser);
        WebView webView = browser.findViewById(R.id.webview);
        // shouldOverrideUrlLoading is called directly on this client below, so no page is actually
        // loaded.
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Runs work posted during startup, so the drain loop below sees everything it started.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        while (shadowOf(browser).getNextStartedActivity() != null) ; // the start's own requests
        java.util.Map<String, Intent> sent = new java.util.HashMap<>();
        // Each row holds a link, the expected class name or action, and the expected data string,
        // which is null where the intent carries no data; videoto's leading 1 does not reach the
        // URL extra, as the checks after the loop show.
        String[][] cases = {
                {"browserto:https://example.org/a", Intent.ACTION_VIEW, "https://example.org/a"},
                {"mailto:info@example.org", Intent.ACTION_SENDTO, "mailto:info@example.org"},
                {"tel:0312345678", Intent.ACTION_DIAL, "tel:0312345678"},
                {"geo:35.6,139.7", Intent.ACTION_VIEW, "geo:35.6,139.7"},
                {"share-text:%E5%86%99%E7%9C%9F\\nhttps%3A%2F%2Fexample.org", Intent.ACTION_SEND, null},
                {"app-prefs:", Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "package:com.elverio.asobo.browser4"},
                {"app-prefs-notification:", Settings.ACTION_APP_NOTIFICATION_SETTINGS, null},
                {"videoup:77", MediaUploadActivity.class.getName(), null},
                {"videoto:1https://service.example/m.mp4", VideoViewActivity.class.getName(), null},
        };
        for (String[] c : cases) {
            // A true result means the app took the link instead of letting the WebView load it.
            assertTrue(c[0], client.shouldOverrideUrlLoading(webView, c[0]));
            Intent started = shadowOf(browser).getNextStartedActivity();
            assertTrue(c[0] + " started nothing", started != null);
            // Explicit intents to MediaUploadActivity and VideoViewActivity carry a component, so
            // they are told apart by class; implicit ones are told apart by action.
            String what = started.getComponent() != null ? started.getComponent().getClassName() : started.getAction();
            assertEquals(c[0], c[1], what);
            assertEquals(c[0], c[2], started.getDataString());
            // The key is the text before the first colon, so "app-prefs" and
            // "app-prefs-notification" stay distinct, and no case overwrites another.
            sent.put(c[0].substring(0, c[0].indexOf(':')), started);
        }
        // The percent-escaped payload must arrive decoded, with the literal backslash-n of the
        // link turned into a real line break.
        assertEquals("写真\nhttps://example.org", sent.get("share-text").getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("com.elverio.asobo.browser4", sent.get("app-prefs-notification").getStringExtra(Settings.EXTRA_APP_PACKAGE));
        assertEquals("77", sent.get("videoup").getStringExtra("MEDIA_ID"));
        assertEquals("https://service.example/m.mp4", sent.get("videoto").getStringExtra("VIDEOURL"));
    }
}
