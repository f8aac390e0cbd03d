/*
 * Tests BitmapUtil and FileManager on real pixels, using Robolectric's native graphics mode.
 * Base64 round trips must keep colour and alpha, photoProcess must change a bitmap in place by
 * filter id, and saved stamp and filter files must be listed and read back per set. Each bitmap is
 * a 4 by 4 fill with a transparent corner, so lost alpha would show.
 */
package com.elverio.asobo.acosys.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The saved edit ("base64" pref), the stamp and filter stores and the edit filters rest on these. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AcosysImageFilesTest {

    /**
     * Corner (0,0) checks alpha, while (3,3) and (2,2) check the fill colour.
     */
    private static Bitmap bitmap(int color) {
        Bitmap b = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        b.setPixel(0, 0, Color.TRANSPARENT); // the corner a circle capture leaves
        return b;
    }

    @Test
    public void base64KeepsPixelsAndTransparencyAndRejectsNonBase64() throws IOException {
        BitmapUtil util = new BitmapUtil();
        Bitmap back = util.getBitmapFromBase64String(util.getBase64StringFromBitmap(bitmap(0xFF336699)));
        assertEquals(0xFF336699, back.getPixel(3, 3));
        assertEquals(0, Color.alpha(back.getPixel(0, 0)));
        assertNull(util.getBitmapFromBase64String("")); // no saved edit
        // Text that isn't base64 must throw IOException rather than return null.
        try {
            util.getBitmapFromBase64String("not base64 !");
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void photoProcessFiltersInPlaceByFilterId() {
        BitmapUtil util = new BitmapUtil();
        Bitmap sepia = bitmap(Color.rgb(40, 120, 200)), mono = bitmap(Color.rgb(40, 120, 200));
        Bitmap nega = bitmap(Color.rgb(40, 120, 200)), other = bitmap(Color.rgb(40, 120, 200));
        // Filter ids 1, 2, 3 and 0 go to identical copies; the checks below expect red over green
        // over blue, equal channels, inverted channels and no change.
        util.photoProcess(sepia, 1);
        util.photoProcess(mono, 2);
        util.photoProcess(nega, 3);
        util.photoProcess(other, 0);
        int s = sepia.getPixel(2, 2), m = mono.getPixel(2, 2);
        assertTrue(Color.red(s) > Color.green(s) && Color.green(s) > Color.blue(s));
        assertTrue(Color.red(m) == Color.green(m) && Color.green(m) == Color.blue(m));
        // Inversion takes 255 minus each channel, so (40,120,200) becomes (215,135,55).
        assertEquals(Color.rgb(215, 135, 55), nega.getPixel(2, 2));
        assertEquals(Color.rgb(40, 120, 200), other.getPixel(2, 2));
    }

    @Test
    public void stampSetsAreListedByNameAndTheirFilesReadBack() {
        Context ctx = RuntimeEnvironment.getApplication();
        FileManager fm = new FileManager(ctx);
        fm.saveBase64File("set2", bitmap(0xFFCC0000), "b.png.txt", FileManager.KEY_STAMP_DIR);
        fm.saveBase64File("set1", bitmap(0xFF00CC00), "a.png.txt", FileManager.KEY_STAMP_DIR);
        // KEY_TAB is saved in set1, yet it is not listed among the set's stamp files below.
        fm.saveBase64File("set1", bitmap(0xFF00CC00), FileManager.KEY_TAB, FileManager.KEY_STAMP_DIR);
        fm.saveBase64File("deco", bitmap(0xFF0000CC), "d.png.txt", FileManager.KEY_FILTER_DIR);

        // Sets come back sorted by name, set1 before set2, although set2 was saved first.
        assertEquals(Arrays.asList("set1", "set2"), fm.getStampDirs(FileManager.KEY_STAMP_DIR));
        assertEquals(Arrays.asList("deco"), fm.getStampDirs(FileManager.KEY_FILTER_DIR));
        assertEquals(Arrays.asList("a.png.txt"), fm.getStampFiles("set1", FileManager.KEY_STAMP_DIR_REP));
        assertEquals(0xFFCC0000, fm.loadBase64File("set2", "b.png.txt", FileManager.KEY_STAMP_DIR).getPixel(1, 1));
        assertTrue(fm.isFileExists("d.png.txt", FileManager.KEY_FILTER_DIR + "deco"));
        // A stamp set is a directory named app_stamp_ plus the set name, beside the files
        // directory.
        assertTrue(new File(ctx.getFilesDir().getParent(), "app_stamp_set1").isDirectory());
    }
}
