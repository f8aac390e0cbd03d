/*
 * Robolectric tests of the image cache and the per-screen loader singleton; each builds a real
 * activity to give the code a context.
 */
package app.imagecache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The stamp sync itself runs from the page: see browser4.PhotoJobsTest (photoup:). */
@RunWith(RobolectricTestRunner.class)
public class StampSyncTest {

    @Test
    public void cacheReadsBackFromDiskOnceMemoryIsTrimmed() {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        ImageCache cache = ImageCache.getInstance();
        // 4 << 20 is 4 MiB; the put with true is expected to reach disk, so after trimMemory the 7
        // by 5 bitmap must come back with width 7.
        cache.init(act, 4 << 20);
        cache.put("stamp_1/01.png", Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888), true);
        cache.trimMemory(true);
        Bitmap back = cache.getBitmap("stamp_1/01.png");
        assertNotNull(back);
        assertEquals(7, back.getWidth());
    }

    @Test
    public void aNewScreenGetsALoaderOfItsOwn() {
        Activity first = Robolectric.buildActivity(Activity.class).setup().get();
        // Stores an empty JSON object under stamp so that each loader has stored data to load.
        new SecurePrefs(first).putValue("stamp", "{}");
        ImageLoader.getInstance(first, loaded(first));
        Activity second = Robolectric.buildActivity(Activity.class).setup().get();
        // A getInstance call from a second activity must return a loader bound to that activity,
        // not to the first one.
        assertSame(second, ImageLoader.getInstance(second, loaded(second)).context);
    }

    /** A loader holding the stored stamp data, as BrowserActivity hands it on. */
    private static StampImageLoader loaded(Activity act) {
        StampImageLoader loader = new StampImageLoader(act);
        loader.loadStampData();
        return loader;
    }
}
