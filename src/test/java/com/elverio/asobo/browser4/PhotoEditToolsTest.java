package com.elverio.asobo.browser4;

import static backend.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import app.imagecache.ImageStorage;
import com.elverio.photoedit.view.DrawView;
import com.elverio.photoedit.view.EffectMenuView;
import com.elverio.photoedit.view.PhotoEditLayout;
import com.elverio.photoedit.view.StampView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import jp.co.cyberagent.android.gpuimage.GPUImageBrightnessFilter;

/** The editor's tools on a gallery picture, opened over the page by photoup: as PhotoJobsTest does. */
@RunWith(RobolectricTestRunner.class)
public class PhotoEditToolsTest {
    private BrowserActivity browser;
    private PhotoEditLayout editor;

    @Before
    public void openEditor() throws Exception {
        new PhotoJobsTest().freshProcess();
        browser = PhotoJobsTest.startBrowser();
        editor = PhotoJobsTest.pickFromGallery(browser, PhotoJobsTest.follow(browser, "photoup:71&toast=true&reload=true"), 41);
        ImageStorage store = new ImageStorage(browser);
        until(() -> store.hasFile("stp_l_", "2", "01.png")); // the stamp data's prefetch has ended
        ConfigurationInfo device = new ConfigurationInfo();
        device.reqGlEsVersion = 0x20000; // the phone has OpenGL ES 2 (GPUImage asks; its renderer does not run here)
        shadowOf((ActivityManager) browser.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(device);
    }

    @Test
    public void rotateDrawEffectsCropAdjustAndReset() throws Exception {
        Bitmap original = edit();
        // rotate, then cancel: the picture as it was
        tool(0);
        tap(row(0).getChildAt(0));
        assertEquals(90 + "x" + 120, edit().getWidth() + "x" + edit().getHeight());
        tap(editor.findViewById(R.id.cancel));
        assertTrue(edit().sameAs(original));

        // draw: a red stroke on the left, a black one on the right; undo both, redo the red; OK keeps it
        tool(2);
        DrawView canvas = find(DrawView.class);
        tap(row(0).getChildAt(3)); // PALETTE_COLORS[2]
        stroke(canvas, .1f, .4f);
        tap(row(0).getChildAt(2)); // black
        stroke(canvas, .6f, .9f);
        tap(editor.findViewById(R.id.undo));
        tap(editor.findViewById(R.id.undo));
        tap(editor.findViewById(R.id.redo));
        tap(editor.findViewById(R.id.ok));
        int red = EffectMenuView.PALETTE_COLORS[2];
        assertColor(red, at(.25f, .5f));
        assertColor(Color.rgb(40, 120, 200), at(.75f, .5f));

        // mirror, OK: the stroke is on the right
        tool(0);
        tap(row(0).getChildAt(1));
        tap(editor.findViewById(R.id.ok));
        assertColor(red, at(.75f, .5f));
        assertColor(Color.rgb(40, 120, 200), at(.25f, .5f));

        // effects: black and white, cancel restores; again, OK keeps it
        tool(3);
        assertEquals(16, row(0).getChildCount());
        tap(row(0).getChildAt(2));
        int grey = at(.75f, .5f);
        assertTrue(Color.red(grey) == Color.green(grey) && Color.green(grey) == Color.blue(grey));
        tap(editor.findViewById(R.id.cancel));
        assertColor(red, at(.75f, .5f));
        tool(3);
        tap(row(0).getChildAt(2));
        tap(editor.findViewById(R.id.ok));
        assertColor(grey, at(.75f, .5f));

        // circle crop: half the side, round
        int side = edit().getWidth();
        tool(1);
        tap(row(0).getChildAt(2));
        tap(editor.findViewById(R.id.ok));
        assertEquals(edit().getWidth(), edit().getHeight());
        assertEquals(side / 2, edit().getWidth(), side / 20);
        assertEquals(0, Color.alpha(edit().getPixel(1, 1)));
        assertEquals(255, Color.alpha(at(.5f, .5f)));

        // brightness/contrast/saturation: the bars set the filters, reset sets them back; cancel keeps the picture
        Bitmap cropped = edit();
        tool(7);
        SeekBar brightness = editor.findViewById(R.id.sb_brightness);
        brightness.setProgress(75);
        GPUImageBrightnessFilter filter = field(editor, "brightnessFilter");
        assertEquals(.3f, (float) field(filter, "mBrightness"), 1e-4);
        ViewGroup bar = (ViewGroup) editor.findViewById(R.id.ok).getParent();
        tap(bar.getChildAt(bar.getChildCount() - 1)); // its reset button
        assertEquals(50, brightness.getProgress());
        assertEquals(0f, (float) field(filter, "mBrightness"), 1e-4);
        assertEquals(25, ((SeekBar) editor.findViewById(R.id.sb_contrast)).getProgress());
        assertEquals(50, ((SeekBar) editor.findViewById(R.id.sb_Saturation)).getProgress());
        tap(editor.findViewById(R.id.cancel));
        assertTrue(edit() == cropped);

        // reset, confirmed: the picture as it came
        tool(8);
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(edit().sameAs(original));
    }

    @Test
    public void stampsFramesAndLightFromTheStandIn() throws Exception {
        ImageStorage store = new ImageStorage(browser);
        // stamps: the first category's thumbnails, then the second's; each tap on the picture places one, ten at most
        tool(4);
        assertEquals(2, row(1).getChildCount());
        assertEquals(2, row(0).getChildCount());
        tap(row(1).getChildAt(1));
        assertEquals(1, row(0).getChildCount());
        StampView stamps = find(StampView.class);
        ViewGroup area = (ViewGroup) stamps.getParent();
        View layer = area.getChildAt(area.getChildCount() - 1); // the tap layer over the stamps
        ShadowToast.reset();
        for (int i = 0; i < 11; i++) {
            tap(row(0).getChildAt(0));
            until(() -> layer.getVisibility() == View.VISIBLE);
            touch(layer, MotionEvent.ACTION_DOWN, .5f, .5f);
            touch(layer, MotionEvent.ACTION_UP, .5f, .5f);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            assertEquals(Math.min(i + 1, 10), stamps.getStampNum());
        }
        assertEquals("これ以上スタンプを貼り付けることはできません", ShadowToast.getTextOfLatestToast());
        tap(editor.findViewById(R.id.ok));
        assertColor(store.loadBitmap("stp_l_", "2", "01.png").getPixel(0, 0), at(.5f, .5f));
        assertColor(Color.rgb(40, 120, 200), at(.1f, .5f));

        // frames: the frame's parts drawn over the picture
        tool(5);
        tap(row(0).getChildAt(0));
        tap(editor.findViewById(R.id.ok));
        Bitmap bottom = store.loadBitmap("frame_", "1", "bottom");
        assertColor(bottom.getPixel(0, bottom.getHeight() - 1), edit().getPixel(1, edit().getHeight() - 2));

        // light: stretched over the picture
        tool(6);
        tap(row(0).getChildAt(0));
        until(() -> ((ViewGroup) row(0).getChildAt(0)).getChildCount() == 2); // checked once it shows
        tap(editor.findViewById(R.id.ok));
        assertColor(store.loadBitmap("light_", "1", "1.png").getPixel(0, 0), at(.5f, .5f));
    }

    /** Taps the main menu's tool, which opens its panel. */
    private void tool(int index) {
        tap(row(0).getChildAt(index));
        if (index != 8) assertNotNull(editor.findViewById(R.id.ok));
    }

    /** Taps, and lets the menus' delays and the double-tap guards pass. */
    private static void tap(View v) {
        v.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /** A finger on the screen at a point of v (fractions of its size), through the window. */
    private static void touch(View v, int action, float fx, float fy) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, at[0] + fx * v.getWidth(), at[1] + fy * v.getHeight(), 0);
        v.getRootView().dispatchTouchEvent(e);
        e.recycle();
    }

    private static void stroke(View v, float x0, float x1) {
        touch(v, MotionEvent.ACTION_DOWN, x0, .5f);
        touch(v, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, .5f);
        touch(v, MotionEvent.ACTION_UP, x1, .5f);
    }

    /** The rows of cells of the open panel (or the main menu), top first. */
    private LinearLayout row(int index) {
        return (LinearLayout) views(editor, new ArrayList<>()).stream().filter(v -> v.getId() == R.id.item_container).skip(index).findFirst().get();
    }

    private <T> T find(Class<T> type) {
        return type.cast(views(editor, new ArrayList<>()).stream().filter(type::isInstance).findFirst().get());
    }

    private static List<View> views(View v, List<View> out) {
        out.add(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    /** The editor's picture: what the upload sends. */
    private Bitmap edit() throws Exception {
        return field(editor, "editBitmap");
    }

    private int at(float fx, float fy) throws Exception {
        Bitmap b = edit();
        return b.getPixel((int) (fx * b.getWidth()), (int) (fy * b.getHeight()));
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(o);
    }

    private static void assertColor(int expected, int actual) {
        assertTrue(Integer.toHexString(expected) + " vs " + Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) <= 12
                && Math.abs(Color.green(expected) - Color.green(actual)) <= 12 && Math.abs(Color.blue(expected) - Color.blue(actual)) <= 12);
    }
}
