/*
 * Drives the browser's jobs through the paths they take in the app and checks their effects. A
 * link goes to the WebViewClient, and other jobs arrive as a deep-link or notification intent, a
 * JavaScript bridge call, a file chooser, a push to PushMessagingService, or an options menu item.
 * The checks cover started activities and services, notifications, cookies, preferences and the
 * requests the local BackendServer received. Before each test a fresh server is started and a
 * connected Wi-Fi network is reported. Each test then calls open, which builds the activity and
 * drains what startup itself started. Services the browser starts are not run by the framework, so
 * the tests build and run them from the captured intents.
 */
package com.elverio.asobo.browser4;

import static backend.TestSupport.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.VideoView;

import backend.BackendServer;
import backend.CoreEndpoints;
import backend.VideoEndpoints;

import com.elverio.asobo.push.PushAlertActivity;
import com.elverio.asobo.push.PushMessagingService;
import com.elverio.asobo.staystatus.StayStatusSendService;
import com.elverio.util.DeviceInformation;
import com.elverio.util.SharedPrefUtil;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/** The browser's jobs, each reached as the page (or the system) delivers it to BrowserActivity. */
@RunWith(RobolectricTestRunner.class)
public class BrowserPageJobsTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The page the browser loads first; push and menu URLs are compared against it with their
     * query appended.
     */
    private final String first = new Def().getAxsFirstURL();
    private BackendServer server;
    /**
     * Set by open, so every helper that reads the controller, browser or webView needs open to
     * have run first.
     */
    private ActivityController<BrowserActivity> controller;
    private BrowserActivity browser;
    private WebView webView;

    @Before
    public void online() throws Exception {
        server = BackendServer.start();
        // Makes a connected Wi-Fi network the active one, so connectivity checks in the code under
        // test see the device online.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    private void open(Intent intent) {
        // setup drives the activity through create, start and resume before the test continues.
        controller = Robolectric.buildActivity(BrowserActivity.class, intent).setup();
        browser = controller.get();
        webView = browser.findViewById(R.id.webview);
        // Idles startup's posted work, then empties both queues so later getNextStarted calls
        // return only what the test's own job started.
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf(browser).getNextStartedActivity() != null) ; // the start's own requests
        while (shadowOf(browser).getNextStartedService() != null) ; // and its stay-status login
    }

    private boolean link(String url) {
        // Returns whether the app took over the URL; false means the WebView would go on to load
        // it.
        return ((WebViewClient) shadowOf(webView).getWebViewClient()).shouldOverrideUrlLoading(webView, url);
    }

    /** Runs the StayStatusSendService the browser started last; returns its exec_mode/status. */
    private String runStayStatus() {
        // Takes the next queued service intent, so this must follow the job that started it, with
        // open's login already drained.
        Intent started = shadowOf(browser).getNextStartedService();
        assertEquals(StayStatusSendService.class.getName(), started.getComponent().getClassName());
        // handleIntent runs the service's work on the test thread, so the backend has the request
        // by the time this returns.
        Robolectric.buildIntentService(StayStatusSendService.class, started).create().handleIntent();
        // The login after checkin sets no status extra and gives "1/null"; stopping gives "2/2"
        // and resuming gives "2/1".
        return started.getStringExtra("exec_mode") + "/" + started.getStringExtra("status");
    }

    @Test
    public void checkinStoresSedAndTheStayStatusFollowsResumeAndStop() {
        open(null);
        SharedPrefUtil prefs = new SharedPrefUtil(app);
        // The checkin URL is not overridden, yet the browser stores sed and starts the stay-status
        // login.
        assertFalse(link(first + "?func=checkin&sed=sed-42"));
        assertEquals("sed-42", prefs.getDataByString("sed"));
        assertEquals("1/null", runStayStatus());
        // USER_IDS holds the id the backend issued for each sed, and the service is expected to
        // store that id as userid.
        String id = CoreEndpoints.USER_IDS.get("sed-42");
        assertEquals(id, prefs.getDataByString("userid"));
        List<BackendServer.Request> sent = server.received("/stay/android/id_send.php");
        // The last id_send request must carry the device's time zone.
        assertEquals(new DeviceInformation(app).getTimeZone(), sent.get(sent.size() - 1).field("timezone"));

        // Pausing and stopping the activity sends exec_mode 2 with status 2, and the backend
        // records "2" for the user.
        controller.pause().stop();
        assertEquals("2/2", runStayStatus());
        assertEquals("2", CoreEndpoints.STATUS.get(id));
        // Coming back to the foreground sends status 1 again, which the backend records.
        controller.restart().start().resume();
        assertEquals("2/1", runStayStatus()); // on Android 8+ too
        assertEquals("1", CoreEndpoints.STATUS.get(id));
    }

    @Test
    public void aUserIdAnsweredOnlyToTheRetryIsStored() {
        open(null);
        // With ID_BUSY at 1 before the checkin, the service must still end with the issued id
        // stored once it has run.
        CoreEndpoints.ID_BUSY.set(1);
        assertFalse(link(first + "?func=checkin&sed=sed-busy"));
        assertEquals("1/null", runStayStatus());
        assertEquals(CoreEndpoints.USER_IDS.get("sed-busy"), new SharedPrefUtil(app).getDataByString("userid"));
    }

    @Test
    public void videoupPicksAVideoThatTheServiceUploadsAndReports() throws Exception {
        open(null);
        File video = new File(app.getCacheDir(), "clip.mp4");
        byte[] bytes = new byte[3000];
        // The byte cast wraps past 127, giving a repeating pattern so the uploaded copy can be
        // compared byte for byte.
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) i;
        Files.write(video.toPath(), bytes);
        Uri picked = Uri.parse("content://com.example.gallery/video/5");
        // Stands in for the media row of the picked URI: column 0 is _id, column 1 is _data
        // holding the file path, and only position 0 exists.
        BaseCursor row = new BaseCursor() { // the media row: _id, _data
            @Override public boolean moveToPosition(int position) { return position == 0; }
            @Override public String getString(int column) { return column == 1 ? video.getPath() : "5"; }
            @Override public int getColumnIndex(String name) { return name.equals("_data") ? 1 : name.equals("_id") ? 0 : -1; }
            @Override public void close() { }
        };

        assertTrue(link("videoup:vid-7"));
        // The captured intent is built into a real upload activity, which at once asks for a video
        // for a result.
        Activity upload = Robolectric.buildActivity(MediaUploadActivity.class, shadowOf(browser).getNextStartedActivity()).setup().get();
        // The cursor is registered before the result arrives, so resolving the picked URI finds
        // the row.
        shadowOf(upload.getContentResolver()).setCursor(picked, row);
        Intent pick = shadowOf(upload).getNextStartedActivityForResult().intent;
        assertEquals("video/*", pick.getType());
        shadowOf(upload).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        // Lets delayed posts of up to a second run, after which the confirmation dialog exists.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming starts the upload service and finishes the activity, which the next check
        // relies on.
        Intent job = shadowOf(upload).getNextStartedService();
        assertTrue(upload.isFinishing());

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first run reports success; the second run, with the same media id, reports that the
        // video is already registered.
        String[] notices = {"動画のアップロードが正常に終了しました。", "既に動画が登録済みです。"}; // then the same id again
        for (String notice : notices) {
            // Delivers the captured intent with flags 0 and start id 1.
            Robolectric.buildService(MediaUploadService.class, job).create().startCommand(0, 1);
            // The service reuses notification id 1 for both runs, so only the text tells them
            // apart; until polls because the result arrives asynchronously.
            until(() -> shadowOf(nm).getNotification(1) != null
                    && notice.equals(shadowOf(shadowOf(nm).getNotification(1)).getContentText().toString()));
        }
        // The backend must hold exactly the file's bytes under the id given in the link.
        assertArrayEquals(bytes, VideoEndpoints.VIDEOS.get("vid-7"));
        List<BackendServer.Request> posts = server.received("/app/android/video_post.php");
        BackendServer.Request post = posts.get(posts.size() - 1);
        // The last post's headers give the data type and the extension taken from the .mp4 file.
        assertEquals("videos", post.header("data_type"));
        assertEquals("mp4", post.header("extention"));
        Notification shown = shadowOf(nm).getNotification(1);
        assertEquals(app.getString(R.string.notification_channel_id), shown.getChannelId());
        // Tapping the upload notification returns to the browser.
        assertEquals(BrowserActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue((shadowOf(shown.contentIntent).getFlags() & PendingIntent.FLAG_IMMUTABLE) != 0); // as Android 12+ requires
    }

    @Test
    public void videotoPlaysInTheOrientationItsFirstCharacterAsks() {
        open(null);
        // Rows hold the link, the expected video URL and the expected orientation; a leading 1
        // after the colon asks for portrait and is stripped from the URL, while no digit gives
        // landscape.
        String[][] cases = {{"videoto:1https://service.example/m.mp4", "https://service.example/m.mp4", "" + ActivityInfo.SCREEN_ORIENTATION_PORTRAIT},
                {"videoto:https://service.example/h.mp4", "https://service.example/h.mp4", "" + ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE}};
        for (String[] c : cases) {
            assertTrue(link(c[0]));
            Activity player = Robolectric.buildActivity(VideoViewActivity.class, shadowOf(browser).getNextStartedActivity()).setup().get();
            assertEquals(c[0], Integer.parseInt(c[2]), player.getRequestedOrientation());
            // Reaches the VideoView as the first child of the content frame's first child, so this
            // depends on the player's layout.
            VideoView view = (VideoView) ((ViewGroup) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
            assertEquals(c[1], shadowOf(view).getVideoURIString());
        }
    }

    @Test
    public void deepLinkSetsSchemeCookieAndLoadsTheFirstPage() {
        // The deep link's path becomes the scheme_q cookie, for example /event/12 giving event/12,
        // while the first page is still what loads.
        open(new Intent(Intent.ACTION_VIEW, Uri.parse("asobo://appstartscheme/event/12")));
        assertEquals(first, shadowOf(webView).getLastLoadedUrl());
        assertTrue(CookieManager.getInstance().getCookie(new Def().getCookieURL()).contains("scheme_q=event/12"));
        // A later deep link to the running activity replaces the cookie value.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("asobo://appstartscheme/shop")));
        assertTrue(CookieManager.getInstance().getCookie(new Def().getCookieURL()).contains("scheme_q=shop"));
    }

    @Test
    public void jsBridgeMethodsDoWhatTheActivityMethodsDo() {
        open(null);
        // The page's JavaScript reaches this object under the name AsoboAppInterface.
        BrowserJsBridge bridge = (BrowserJsBridge) shadowOf(webView).getJavascriptInterface("AsoboAppInterface");
        bridge.setPrefFromWeb("memo", "あいう");
        assertEquals("あいう", bridge.getPrefFromWeb("memo"));

        bridge.logFirebaseEvent("open_top");
        // The analytics event is checked through the log line written under the FirebaseAnalytics
        // tag.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg.startsWith("logEvent open_top"));

        // Clearing cookies first proves that refreshCookieHeaders sets app_name again; the idle is
        // needed because the work is posted to the main looper.
        CookieManager.getInstance().removeAllCookies(null);
        bridge.refreshCookieHeaders();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(CookieManager.getInstance().getCookie(new Def().getCookieURL()).contains("app_name=com.elverio.asobo.browser4"));

        bridge.requestOverlayPermission();
        shadowOf(Looper.getMainLooper()).idle();
        // The overlay settings screen is opened for a result, and returning from it has the page
        // refresh its permission text through a javascript: URL.
        Intent settings = shadowOf(browser).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        shadowOf(browser).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals("javascript:updatePermissionText();", shadowOf(webView).getLastLoadedUrl());

        bridge.requestAppReview();
        // No review flow is available here, so the failure toast is expected; until waits because
        // it arrives asynchronously.
        until(() -> "In-App Request Failed".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void fileInputGetsTheChooserAndThePickedFile() {
        open(null);
        List<Uri[]> given = new ArrayList<>();
        ValueCallback<Uri[]> callback = given::add;
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
        assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, params));
        org.robolectric.shadows.ShadowActivity.IntentForResult chooser = shadowOf(browser).getNextStartedActivityForResult();
        // The chooser result is matched on request code 51.
        assertEquals(51, chooser.requestCode);
        Uri file = Uri.parse("content://media/external/images/media/3");
        shadowOf(browser).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(file));
        // The picked URI reaches the page's callback as a one-element array.
        assertArrayEquals(new Uri[]{file}, given.get(0));
    }

    /**
     * post_id also serves as the notification id, so the background push with "8" is looked up as
     * notification 8.
     */
    private static RemoteMessage push(String title, String que, String postId) {
        Bundle data = new Bundle();
        data.putString("title", title);
        data.putString("body", title + " body");
        data.putString("que_key", que);
        data.putString("post_id", postId);
        return new RemoteMessage(data);
    }

    @Test
    public void pushesReachThePageInFrontAndTheNotificationBehind() throws Exception {
        String path = "/push/android/regist_token.php";
        // Counts registrations before open, so only the one from this start is examined.
        int before = server.received(path).size();
        open(null);
        until(() -> server.received(path).size() > before); // the token, registered on start
        BackendServer.Request reg = server.received(path).get(before);
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        assertEquals(token, reg.field("token"));
        assertEquals(new DeviceInformation(app).getTimeZone(), reg.field("timezone"));
        assertEquals("100", reg.field("status_gcm"));
        assertEquals("android", reg.field("device"));
        SharedPrefUtil prefs = new SharedPrefUtil(app);
        assertEquals(token, prefs.getDataByString("regid"));
        // The registration date is stored as today's yyyyMMdd.
        assertEquals(new SimpleDateFormat("yyyyMMdd").format(new Date()), prefs.getDataByString("date"));

        // in front: vibration, sound, then the dialog whose OK opens the push's page
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Registers media info for the default notification sound so the shadow player can prepare
        // and start it; the create listener collects each player.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, sound), new ShadowMediaPlayer.MediaInfo());
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        PushMessagingService service = Robolectric.buildService(PushMessagingService.class).create().get();
        service.onMessageReceived(push("お知らせ", "que=9", "7"));
        assertArrayEquals(new long[]{200, 200, 200, 200}, shadowOf(app.getSystemService(Vibrator.class)).getPattern());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        // The push starts BrowserActivity through the application context, and handing that intent
        // to the running activity brings up the dialog.
        controller.newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("お知らせ", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // OK loads the first page with the push's que_key appended after "?".
        assertEquals(first + "?que=9", shadowOf(webView).getLastLoadedUrl());

        // behind: the notification on the app's channel, and the popup when drawing over others is allowed
        controller.pause();
        // With the activity paused and drawing over other apps allowed, the push posts a
        // notification and also starts PushAlertActivity.
        ShadowSettings.setCanDrawOverlays(true);
        service.onMessageReceived(push("セール", "que=10", "8"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification note = shadowOf(nm).getNotification(8);
        assertEquals(app.getString(R.string.notification_channel_id), note.getChannelId());
        assertEquals("セール", shadowOf(note).getContentTitle().toString());
        Intent popup = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PushAlertActivity.class.getName(), popup.getComponent().getClassName());
        Robolectric.buildActivity(PushAlertActivity.class, popup).setup();
        assertEquals("セール", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Delivering the notification's saved intent must load the push's page and cancel
        // notification 8.
        controller.newIntent(shadowOf(note.contentIntent).getSavedIntent()); // the tap
        assertEquals(first + "?que=10", shadowOf(webView).getLastLoadedUrl());
        assertNull(shadowOf(nm).getNotification(8));
    }

    @Test
    public void aPushInFrontWhoseSoundTheAppLacksStillBringsUpTheBrowser() {
        open(null);
        Bundle data = new Bundle();
        data.putString("title", "お知らせ");
        data.putString("que_key", "que=11");
        data.putString("sound", "chime.mp3"); // the app has no raw/chime
        Robolectric.buildService(PushMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
        // Even with an unknown sound, the push still starts BrowserActivity.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void optionsMenuReloadsMovesAndExitsAskingWhileAVideoUploads() {
        open(null);
        // The history and onPageFinished give the browser a current URL, and menu_top takes sed
        // from it.
        shadowOf(webView).pushEntryToHistory(first); // the pages the user went through
        shadowOf(webView).pushEntryToHistory(first + "?sed=s-1&closed=1");
        webView.loadUrl(first + "?sed=s-1&closed=1");
        ((WebViewClient) shadowOf(webView).getWebViewClient()).onPageFinished(webView, first + "?sed=s-1&closed=1");
        browser.onOptionsItemSelected(new RoboMenuItem(R.id.menu_reload));
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        browser.onOptionsItemSelected(new RoboMenuItem(R.id.menu_top));
        // menu_top keeps only sed from the current query, so ?sed=s-1&closed=1 becomes the jump
        // URL with ?sed=s-1.
        assertEquals(new Def().getIABErrorJampURL() + "?sed=s-1", shadowOf(webView).getLastLoadedUrl());
        browser.onOptionsItemSelected(new RoboMenuItem(R.id.menu_back));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        browser.onOptionsItemSelected(new RoboMenuItem(R.id.menu_forward));
        assertEquals(1, shadowOf(webView).getGoForwardInvocations());

        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningServiceInfo upload = new ActivityManager.RunningServiceInfo();
        upload.service = new ComponentName(app, MediaUploadService.class);
        // Listing MediaUploadService as running makes the exit item ask before quitting.
        shadowOf(am).setServices(Collections.singletonList(upload));
        browser.onOptionsItemSelected(new RoboMenuItem(R.id.menu_destroy));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.alt_still_mediaup_msg), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // OK would end the process
        assertFalse(browser.isFinishing());
        // With no upload running, the exit item finishes at once and stores app_status "3".
        shadowOf(am).setServices(Collections.emptyList());
        browser.onOptionsItemSelected(new RoboMenuItem(R.id.menu_destroy));
        assertTrue(browser.isFinishing());
        assertEquals("3", new SharedPrefUtil(app).getDataByString("app_status"));
    }
}
