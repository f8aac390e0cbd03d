package app.imagecache;

import static backend.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;

import backend.BackendServer;
import backend.StampEndpoints;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StampSyncTest {

    /** Runs the sync the way BrowserActivity.syncStampData does, and hands back what the fetch gave. */
    private static String sync(Activity act) {
        String[] got = new String[1];
        new StampFetcher(act).fetchStamp(res -> got[0] = res);
        until(() -> got[0] != null);
        SecurePrefs prefs = new SecurePrefs(act);
        if (!got[0].equals("304")) {
            try {
                assertTrue(new StampInfoValidator(new JSONObject(got[0])).validate());
            } catch (org.json.JSONException e) {
                throw new AssertionError(e);
            }
            prefs.putValue("stamp", got[0]);
        }
        StampImageLoader loader = new StampImageLoader(act);
        assertTrue(loader.loadStampData());
        loader.suppressIndicator();
        ImageLoader.getInstance(act, loader).startLoading();
        return got[0];
    }

    @Test
    public void stampDataSyncsImagesAndAnswers304WhenCurrent() throws Exception {
        BackendServer server = BackendServer.start();
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        ImageCache.getInstance().init(act, 4 << 20); // as BrowserActivity's start does
        ImageStorage store = new ImageStorage(act);

        String json = sync(act);
        assertTrue(json.startsWith("{"));
        // the prefetch chain runs light thumbs to stamp images; the last step leaves state 2
        until(() -> ImageLoader.getInstance(act, null).state == 2 && store.hasFile("stp_l_", "2", "01.png"));
        for (String[] f : new String[][] {{"stamp_", "1", "01.png"}, {"stamp_", "1", "02.png"}, {"stamp_", "2", "01.png"},
                {"stp_l_", "1", "02.png"}, {"light_", "1", "thum.png"}, {"light_", "1", "1.png"},
                {"frame_", "1", "thum.png"}, {"frame_", "1", "top"}, {"frame_", "1", "bottom"}, {"frame_", "1", "side"}}) {
            assertTrue(String.join("/", f), store.hasFile(f[0], f[1], f[2]));
            assertNotNull(String.join("/", f), store.loadBitmap(f[0], f[1], f[2]));
        }
        int imagesFetched = 0;
        for (String path : StampEndpoints.IMAGES.keySet()) imagesFetched += server.received(path).size();
        assertEquals(StampEndpoints.IMAGES.size(), imagesFetched);

        assertEquals("304", sync(act));
        List<BackendServer.Request> asked = server.received(StampEndpoints.JSON_PATH);
        assertEquals("", asked.get(0).header("If-Modified-Since"));
        assertEquals(asked.get(1).header("If-Modified-Since"),
                StampEndpoints.MODIFIED.format(java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME));
        assertEquals(json, new SecurePrefs(act).getValue("stamp"));
    }

    @Test
    public void cacheReadsBackFromDiskOnceMemoryIsTrimmed() {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        ImageCache cache = ImageCache.getInstance();
        cache.init(act, 4 << 20);
        cache.put("stamp_1/01.png", Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888), true);
        cache.trimMemory(true);
        Bitmap back = cache.getBitmap("stamp_1/01.png");
        assertNotNull(back);
        assertEquals(7, back.getWidth());
    }
}
