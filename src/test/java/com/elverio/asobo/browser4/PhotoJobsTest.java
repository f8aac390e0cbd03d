/*
 * Robolectric tests that drive the browser activity's photo flows from start to finish. A photoup:
 * or acosys: link is handed to the WebView client and a source chooser appears. A picture then
 * arrives from the Gallery provider or from a camera result, and a PhotoEditLayout is added to the
 * top container. The static helpers are called in order: startBrowser, follow, pickFromGallery or
 * the camera steps, editor, and upload, which confirms the upload and returns the toast text.
 * Checks then read what the backend recorded per path, what image storage and SecurePrefs hold,
 * and the WebView's last loaded URL. BackendServer.start returns the same running server on later
 * calls, so requests from earlier steps stay recorded and counts are taken against a baseline.
 */
package com.elverio.asobo.browser4;

import static backend.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import app.imagecache.ImageLoader;
import app.imagecache.ImageStorage;
import app.imagecache.SecurePrefs;
import backend.BackendServer;
import backend.PhotoEndpoints;
import backend.StampEndpoints;

import com.elverio.photoedit.view.PhotoEditLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhotoJobsTest {

    /** The gallery app's provider: one picture, with its path in column 1 as MediaStore gives it. */
    public static class Gallery extends ContentProvider {
        /**
         * Static because Robolectric creates the provider itself; pickFromGallery sets it before
         * registering the provider, and it must be set before any query, since query reads it on
         * every call.
         */
        public static File picture;
        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the URI, projection, selection and order: every query returns a new cursor
         * holding the one row, _id 1 and the file's path.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] {"_id", "_data"});
            c.addRow(new Object[] {1, picture.getPath()});
            return c;
        }
        /**
         * Every URI reports image/jpeg; insert, delete and update change nothing and return null
         * or 0.
         */
        @Override public String getType(Uri u) { return "image/jpeg"; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Each test is a fresh start of the app's process: no stamp prefetcher left from another. */
    @Before
    public void freshProcess() throws Exception {
        // Clears ImageLoader's static instance by reflection, passing a null target as a static
        // field needs, so the next use builds a new loader; getDeclaredField throws if the class
        // has no field of that name, which fails every test here.
        java.lang.reflect.Field loader = ImageLoader.class.getDeclaredField("instance");
        loader.setAccessible(true);
        loader.set(null, null);
    }

    /**
     * Writes a solid-colour JPEG of w by h pixels at quality 90, replacing any file already there;
     * the gallery picture is 120 by 90 and the camera shot is 90 by 160.
     */
    public static void writeJpeg(File f, int w, int h) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.rgb(40, 120, 200));
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /**
     * The backend is started before the activity so the requests made during create and resume
     * reach it; the idle then runs what those steps posted to the main looper.
     */
    static BrowserActivity startBrowser() throws Exception {
        BackendServer.start();
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf(browser).getNextStartedActivity() != null) ; // the start's own requests
        // Granted only after startup has run, so the camera and gallery steps later in each test
        // find both permissions held.
        shadowOf(browser.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
        return browser;
    }

    /** Follows a link the way the WebView hands it over, and waits for the source chooser. */
    static AlertDialog follow(BrowserActivity browser, String url) {
        // Kept so the wait below can tell a newly shown dialog from whichever dialog was latest
        // before the link.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        WebView webView = browser.findViewById(R.id.webview);
        // True means the client took the link itself instead of letting the WebView load it.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url));
        // The wait skips a ProgressDialog, which can be the latest dialog while the sync runs, so
        // only a newly shown dialog of another kind ends it.
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != before && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog)); // the chooser, after the sync
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Picks the gallery in the chooser and hands back the picture as the gallery app does. */
    static PhotoEditLayout pickFromGallery(BrowserActivity browser, AlertDialog chooser, int requestCode) throws Exception {
        // The file is rewritten in the cache directory on each call, so each pick gets a fresh 120
        // by 90 picture.
        Gallery.picture = new File(browser.getCacheDir(), "gallery.jpg");
        writeJpeg(Gallery.picture, 120, 90);
        // Registers Gallery under test.gallery, so the app's query on the content URI gets its
        // single row.
        Robolectric.setupContentProvider(Gallery.class, "test.gallery");
        Uri uri = Uri.parse("content://test.gallery/images/1");
        // Gallery opens no files itself, so the resolver's stream for the URI comes from this
        // supplier, as a new stream on each open; a missing file becomes an AssertionError because
        // the lambda can't throw the checked exception.
        shadowOf(browser.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new java.io.FileInputStream(Gallery.picture);
            } catch (java.io.FileNotFoundException e) {
                throw new AssertionError(e);
            }
        });
        // Item 1 of the chooser is the gallery; the camera step clicks item 0.
        shadowOf(chooser).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(browser).getNextStartedActivityForResult();
        // The pick must be ACTION_PICK with the code the caller expects: 41 for photoup: links and
        // 33 for acosys:. The code does not follow the link's number: photoup:501 also expects 41.
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(requestCode, pick.requestCode);
        // Delivers RESULT_OK with the content URI as data, as the gallery app would; editor() then
        // idles and finds the layout this result adds.
        shadowOf(browser).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        return editor(browser);
    }

    /**
     * Idles first so work posted by the result runs. It then checks only the direct children of
     * top_container and returns the first PhotoEditLayout, or null when none is attached, which
     * tests use to confirm that the editor was removed.
     */
    static PhotoEditLayout editor(BrowserActivity browser) {
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup top = browser.findViewById(R.id.top_container);
        for (int i = 0; i < top.getChildCount(); i++) {
            if (top.getChildAt(i) instanceof PhotoEditLayout) return (PhotoEditLayout) top.getChildAt(i);
        }
        return null;
    }

    /** Taps the editor's upload button and confirms, then waits for the result toast. */
    static String upload(PhotoEditLayout editor) {
        // Cleared so the wait below ends on this upload's toast and not on one from an earlier
        // step.
        ShadowToast.reset();
        editor.findViewById(R.id.uploadbtn).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView(); // shown
        // The positive button confirms the upload; the toast that follows carries the text the
        // tests compare.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void photoUpSyncsStampsAndOpensTheEditorFromGalleryAndCamera() throws Exception {
        BackendServer server = BackendServer.start();
        BrowserActivity browser = startBrowser();
        ImageStorage store = new ImageStorage(browser);
        // The server keeps every request, so the JSON and image request counts are read before the
        // link and compared as differences later.
        int asked0 = server.received(StampEndpoints.JSON_PATH).size();
        int[] images0 = {0};
        for (String path : StampEndpoints.IMAGES.keySet()) images0[0] += server.received(path).size();

        PhotoEditLayout fromGallery = pickFromGallery(browser, follow(browser, "photoup:41&toast=true&reload=true"), 41);
        assertNotNull(fromGallery);
        // The WebView is hidden while the editor is shown.
        assertEquals(View.GONE, browser.findViewById(R.id.webview).getVisibility());
        // the stamp data synced on the way: the JSON is stored and every image it names is fetched
        until(() -> store.hasFile("stp_l_", "2", "01.png"));
        // The wait ends on one file only; the loop then loads each listed prefix, id and name
        // without waiting, so all of them must already be stored as bitmaps.
        for (String[] f : new String[][] {{"stamp_", "1", "01.png"}, {"stamp_", "1", "02.png"}, {"stamp_", "2", "01.png"},
                {"stp_l_", "1", "02.png"}, {"light_", "1", "thum.png"}, {"light_", "1", "1.png"},
                {"frame_", "1", "thum.png"}, {"frame_", "1", "top"}, {"frame_", "1", "bottom"}, {"frame_", "1", "side"}}) {
            assertNotNull(String.join("/", f), store.loadBitmap(f[0], f[1], f[2]));
        }
        int imagesFetched = 0;
        for (String path : StampEndpoints.IMAGES.keySet()) imagesFetched += server.received(path).size();
        // The new image requests must add up to the number of image paths: with 10 paths, for
        // example, exactly 10 new image requests in total.
        assertEquals(StampEndpoints.IMAGES.size(), imagesFetched - images0[0]);
        String json = new SecurePrefs(browser).getValue("stamp");
        // The stamp JSON is stored under "stamp" in SecurePrefs and must start with "{"; the text
        // is kept to compare after the second sync.
        assertTrue(json.startsWith("{"));

        // the camera: a second photoup (after the 2 s guard) asks again with If-Modified-Since, gets 304
        fromGallery.removeSelf();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        android.content.ComponentName camera = new android.content.ComponentName("com.example.camera", "com.example.camera.Shoot");
        // Registers a camera activity whose filter takes ACTION_IMAGE_CAPTURE with the default
        // category, so the capture intent has something to resolve to.
        shadowOf(browser.getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(browser.getPackageManager()).addIntentFilterForActivity(camera, filter(MediaStore.ACTION_IMAGE_CAPTURE));
        AlertDialog chooser = follow(browser, "photoup:42&toast=true&reload=true");
        shadowOf(chooser).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        org.robolectric.shadows.ShadowActivity.IntentForResult shoot = shadowOf(browser).getNextStartedActivityForResult();
        // The capture uses request code 80, not the link's 42.
        assertEquals(80, shoot.requestCode);
        Uri out = shoot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output is a content URI under the app's FileProvider authority. The test writes the
        // shot to the file that the URI's last path segment names in the app's external Pictures
        // folder, as a camera writing through that URI would.
        assertEquals("com.elverio.asobo.browser4.fileprovider", out.getAuthority());
        File shot = new File(browser.getExternalFilesDir(Environment.DIRECTORY_PICTURES), out.getLastPathSegment());
        writeJpeg(shot, 90, 160);
        // The camera result carries no data intent, so the picture has to come from the output
        // file.
        shadowOf(browser).receiveResult(shoot.intent, Activity.RESULT_OK, null);
        PhotoEditLayout fromCamera = editor(browser);
        assertNotNull(fromCamera);

        List<BackendServer.Request> asked = server.received(StampEndpoints.JSON_PATH);
        // Only the JSON requests made after the baseline count: exactly 2, one for each photoup
        // link.
        asked = asked.subList(asked0, asked.size());
        assertEquals(2, asked.size());
        // The first sync sends an If-Modified-Since header with an empty value; getFirst gives
        // null for an absent header, so this checks that the header is present and empty.
        assertEquals("", asked.get(0).header("If-Modified-Since"));
        // The second sync carries the server's MODIFIED time in RFC 1123 form, and the stored JSON
        // is unchanged after the 304.
        assertEquals(StampEndpoints.MODIFIED.format(DateTimeFormatter.RFC_1123_DATE_TIME), asked.get(1).header("If-Modified-Since"));
        assertEquals(json, new SecurePrefs(browser).getValue("stamp"));
    }

    /**
     * An implicit intent passed to startActivity carries CATEGORY_DEFAULT, so a filter without
     * that category would not match the capture intent.
     */
    static IntentFilter filter(String action) {
        IntentFilter f = new IntentFilter(action);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        return f;
    }

    @Test
    public void photoUploadShowsTheBackendsAnswerAndReloadsThePage() throws Exception {
        BrowserActivity browser = startBrowser();
        WebView webView = browser.findViewById(R.id.webview);
        // Uri.encode escapes the colon and slashes so the URL stays one &-separated parameter of
        // the link; the reload is later checked to load it.
        String box = "https://service.example/app/box.php";
        PhotoEditLayout editor = pickFromGallery(browser, follow(browser, "photoup:501&url=" + Uri.encode(box) + "&toast=true&reload=true"), 41);
        assertEquals("送信完了", upload(editor));
        // start() returns the running server; get(0) is the first request recorded on the photo
        // path.
        BackendServer.Request sent = BackendServer.start().received(PhotoEndpoints.PHOTO_PATH).get(0);
        assertEquals("photos", sent.header("data_type"));
        // The link's id travels in the data_id header, with data_type set to photos.
        assertEquals("501", sent.header("data_id"));
        assertTrue(PhotoEndpoints.PHOTOS.containsKey("501"));
        // After a successful upload the editor is removed and the url parameter is loaded.
        assertNull(editor(browser));
        assertEquals(box, shadowOf(webView).getLastLoadedUrl());

        // the same id again: already registered; past its deadline: the deadline text; the editor stays
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The same id, 501, is sent again after the guard; this link carries no url parameter.
        editor = pickFromGallery(browser, follow(browser, "photoup:501&toast=true&reload=true"), 41);
        assertEquals("既に写真が登録済みです。", upload(editor));
        // The deadline for 502 is set 60 s before the real clock, which idleFor does not move.
        PhotoEndpoints.DEADLINES.put("502", Instant.now().minusSeconds(60));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // A failed upload leaves its editor attached, so the editor is removed before the next
        // pick.
        editor.removeSelf();
        editor = pickFromGallery(browser, follow(browser, "photoup:502&toast=true&reload=true"), 41);
        assertEquals("写真登録期限が過ぎています。", upload(editor));
        // The editor stays after a failed upload, and the last loaded URL is still the one from
        // the first upload.
        assertTrue(editor.getParent() != null);
        assertEquals(box, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void anEmptyUploadAnswerShowsTheInterruptionAndKeepsTheEditor() throws Exception {
        BrowserActivity browser = startBrowser();
        BackendServer server = BackendServer.start();
        // Replaces the photo route with one that answers 200 with an empty text body. route
        // returns the previous handler, which finally puts back so later tests on the shared
        // server get the normal endpoint.
        BackendServer.Route photo = server.route(PhotoEndpoints.PHOTO_PATH, req -> req.reply(200, "text/plain", ""));
        try {
            PhotoEditLayout editor = pickFromGallery(browser, follow(browser, "photoup:503&toast=true&reload=true"), 41);
            // With the empty answer the toast shows the interruption text with nothing after its
            // last colon.
            assertEquals("送信を中断しました。 / 理由:", upload(editor));
            assertTrue(editor.getParent() != null);
        } finally {
            server.route(PhotoEndpoints.PHOTO_PATH, photo);
        }
    }

    @Test
    public void acosysUploadsTheEditedPictureAsMultipartAndReloadsTheCurrentPage() throws Exception {
        BrowserActivity browser = startBrowser();
        WebView webView = browser.findViewById(R.id.webview);
        // Waits for the first page's URL, then calls onPageFinished by hand, since Robolectric's
        // WebView runs no client callbacks of its own; this way the page has finished before the
        // acosys: link arrives.
        until(() -> webView.getUrl() != null);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, webView.getUrl());
        String page = webView.getUrl();
        // The acosys: link carries the document id after the colon; its pick uses request code 33.
        PhotoEditLayout editor = pickFromGallery(browser, follow(browser, "acosys:D-7781"), 33);
        webView.loadUrl("about:blank"); // the reload must come from the page held at acosys:
        assertEquals("送信完了", upload(editor));
        // The id arrives in the docupaid header, and the multipart form carries a plain field
        // named filename with the value test.jpg.
        BackendServer.Request sent = BackendServer.start().received(PhotoEndpoints.ACOSYS_PATH).get(0);
        assertEquals("D-7781", sent.header("docupaid"));
        assertEquals("test.jpg", sent.fields.get("filename"));
        assertTrue(PhotoEndpoints.DOCUMENTS.containsKey("D-7781"));
        assertNull(editor(browser));
        // The reload went to the page held when the link was followed, not to about:blank.
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());
    }
}
