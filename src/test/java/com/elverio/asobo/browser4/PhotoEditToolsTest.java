package com.elverio.asobo.browser4;

import static backend.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import app.imagecache.ImageStorage;
import app.imagecache.StampImageLoader;
import com.elverio.photoedit.view.DrawView;
import com.elverio.photoedit.view.EffectMenuView;
import com.elverio.photoedit.view.PhotoEditLayout;
import com.elverio.photoedit.view.StampView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import java.io.File;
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
    private ImageStorage store;

    @Before
    public void openEditor() throws Exception {
        new PhotoJobsTest().freshProcess();
        browser = PhotoJobsTest.startBrowser();
        editor = PhotoJobsTest.pickFromGallery(browser, PhotoJobsTest.follow(browser, "photoup:71&toast=true&reload=true"), 41);
        store = new ImageStorage(browser);
        until(() -> store.hasFile("stp_l_", "2", "01.png")); // the stamp data's prefetch has ended
        ConfigurationInfo device = new ConfigurationInfo();
        device.reqGlEsVersion = 0x20000; // the phone has OpenGL ES 2 (GPUImage asks; its renderer does not run here)
        shadowOf((ActivityManager) browser.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(device);
    }

    @Test
    public void rotateDrawEffectsCropAdjustAndReset() throws Exception {
        Bitmap original = edit();
        // rotate: the picture turned a quarter, then cancel: the picture as it was
        tool(0);
        tap(row(0).getChildAt(0));
        assertEquals(90 + "x" + 120, edit().getWidth() + "x" + edit().getHeight());
        assertEquals("[rotate 90.0]", shadowOf(shadowOf(edit()).getCreatedFromMatrix()).getPostOperations().toString());
        tap(editor.findViewById(R.id.cancel));
        assertTrue(edit().sameAs(original));
        // draw: a red stroke on the left, a black one on the right; undo both, redo the red: it alone is drawn, and OK bakes it in
        tool(2);
        DrawView canvas = find(DrawView.class);
        tap(row(0).getChildAt(3)); // PALETTE_COLORS[2]
        stroke(canvas, .1f, .4f);
        tap(row(0).getChildAt(2)); // black
        stroke(canvas, .6f, .9f);
        for (int id : new int[] {R.id.undo, R.id.undo, R.id.redo}) tap(editor.findViewById(id));
        ShadowCanvas strokes = shadowOf((Canvas) field(canvas, "bufferCanvas"));
        assertEquals(1, strokes.getPathPaintHistoryCount());
        assertEquals(EffectMenuView.PALETTE_COLORS[2], strokes.getDrawnPathPaint(0).getColor());
        tap(editor.findViewById(R.id.ok));
        assertTrue(baked().contains("Path " + shadowOf(strokes.getDrawnPath(0)).getPoints()));
        // mirror, OK: the drawn picture flipped left to right is kept as it is
        Bitmap drawn = edit();
        tool(0);
        tap(row(0).getChildAt(1));
        assertSame(drawn, shadowOf(edit()).getCreatedFromBitmap());
        tap(editor.findViewById(R.id.ok));
        assertEquals("[scale -1.0 1.0]", shadowOf(shadowOf(edit()).getCreatedFromMatrix()).getPreOperations().toString());
        // effects: black and white filters a copy of the snapshot; cancel restores the snapshot; again, OK keeps it
        Bitmap shown = edit();
        tool(3);
        assertEquals(16, row(0).getChildCount());
        float[] m = ((ColorMatrix) row(0).getChildAt(2).getTag()).getArray(); // grey: red, green and blue made alike
        assertTrue(m[0] == m[5] && m[5] == m[10] && m[1] == m[6] && m[6] == m[11] && m[2] == m[7] && m[7] == m[12]);
        tap(row(0).getChildAt(2));
        assertSame(field(editor, "savedBitmap"), shadowOf(edit()).getCreatedFromBitmap());
        tap(editor.findViewById(R.id.cancel));
        assertSame(shown, shadowOf(edit()).getCreatedFromBitmap());
        tool(3);
        tap(row(0).getChildAt(2));
        tap(editor.findViewById(R.id.ok));
        assertEquals(" with ColorMatrixColorFilter", shadowOf(edit()).getDescription());
        // circle crop: a square of half the side, its round mask drawn first and the picture's cut over it
        tool(1);
        tap(row(0).getChildAt(2));
        tap(editor.findViewById(R.id.ok));
        assertEquals(shown.getWidth() / 2, edit().getWidth(), shown.getWidth() / 20);
        String mask = "Bitmap (" + edit().getWidth() + " x " + edit().getWidth() + ")\n";
        assertTrue(shadowOf(edit()).getDescription().startsWith(mask + mask + " with ColorMatrixColorFilter at ("));
        // brightness/contrast/saturation: the bars set the filters, reset sets them back; cancel keeps the picture
        Bitmap cropped = edit();
        tool(7);
        SeekBar brightness = editor.findViewById(R.id.sb_brightness);
        brightness.setProgress(75);
        GPUImageBrightnessFilter filter = field(editor, "brightnessFilter");
        assertEquals(.3f, (float) field(filter, "mBrightness"), 1e-4);
        ViewGroup bar = (ViewGroup) editor.findViewById(R.id.ok).getParent();
        tap(bar.getChildAt(bar.getChildCount() - 1)); // its reset button
        assertEquals(0f, (float) field(filter, "mBrightness"), 1e-4);
        assertEquals(25, ((SeekBar) editor.findViewById(R.id.sb_contrast)).getProgress());
        assertEquals(50, ((SeekBar) editor.findViewById(R.id.sb_Saturation)).getProgress());
        tap(editor.findViewById(R.id.cancel));
        assertSame(cropped, edit());
        // reset, confirmed: the picture as it came
        tool(8);
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(edit().sameAs(original));
    }

    @Test
    public void stampsFramesAndLightFromTheStandIn() throws Exception {
        // stamps: the first category's thumbnails, then the second's; each tap on the picture places one, ten at most
        tool(4);
        assertEquals("2 categories, 2 stamps", row(1).getChildCount() + " categories, " + row(0).getChildCount() + " stamps");
        tap(row(1).getChildAt(1));
        assertEquals(1, row(0).getChildCount());
        StampView stamps = find(StampView.class);
        View layer = field(editor, "touchLayer"); // over the stamps
        for (int i = 0; i < 11; i++) {
            tap(row(0).getChildAt(0));
            until(() -> layer.getVisibility() == View.VISIBLE);
            touch(layer, MotionEvent.ACTION_DOWN, .5f, .5f);
            touch(layer, MotionEvent.ACTION_UP, .5f, .5f);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            assertEquals(Math.min(i + 1, 10), stamps.getStampNum());
        }
        assertEquals("これ以上スタンプを貼り付けることはできません", ShadowToast.getTextOfLatestToast());
        Bitmap stamp = field(editor, "stampBitmap");
        assertTrue(stamp.sameAs(store.loadBitmap("stp_l_", "2", "01.png")));
        RelativeLayout.LayoutParams at = (RelativeLayout.LayoutParams) stamps.getChildAt(0).getLayoutParams();
        assertEquals(stamps.getWidth() / 2, at.leftMargin + at.width / 2, 1); // centred on the tap
        tap(editor.findViewById(R.id.ok));
        assertEquals(10, baked().split(java.util.regex.Pattern.quote(shadowOf(stamp).getDescription()), -1).length - 1);
        // frames: their top and bottom parts drawn across the picture at its head and at its foot; light: stretched over it
        assertTrue(pick(5).contains(across("frame_", "top", "head") + "\n" + across("frame_", "bottom", "foot")));
        assertTrue(pick(6).contains(across("light_", "1.png", "over")));
    }

    @Test
    public void pictureTouchedWithAStampPickedButNotPlaced() throws Exception {
        tool(4);
        tap(row(0).getChildAt(0));
        View layer = field(editor, "touchLayer");
        until(() -> layer.getVisibility() == View.VISIBLE);
        tap(row(1).getChildAt(1)); // another category: the tap layer goes, the stamp layer stays
        StampView stamps = find(StampView.class);
        stroke(stamps, .4f, .6f);
        assertEquals(0, stamps.getStampNum());
    }

    @Test
    public void lightCancelledBeforeItsImageIsRead() throws Exception {
        until(() -> store.hasFile("light_", "1", "1.png"));
        tool(6);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the stored light is read at once; it answers through the main looper
        row(0).getChildAt(0).performClick();
        tap(editor.findViewById(R.id.cancel));
        assertEquals(0, ((ViewGroup) field(editor, "filterContainer")).getChildCount());
    }

    @Test
    public void lightDownloadedWhenPickedReportsSuccess() throws Exception {
        until(() -> store.hasFile("light_", "1", "1.png"));
        assertTrue(new File(browser.getDir("light_1", Context.MODE_PRIVATE), "1.png").delete());
        Boolean[] failed = {null};
        ((StampImageLoader) field(editor, "dataStore")).loadLightImage("1", (f, bitmap) -> failed[0] = f || bitmap == null);
        until(() -> failed[0] != null);
        assertFalse(failed[0]);
    }

    /** Opens a frame or light tool, picks its first item, waits until it shows and OKs it: what that baked in. */
    private String pick(int tool) throws Exception {
        tool(tool);
        tap(row(0).getChildAt(0));
        until(() -> ((ViewGroup) row(0).getChildAt(0)).getChildCount() == 2); // checked once it shows
        tap(editor.findViewById(R.id.ok));
        return baked();
    }

    /** How legacy graphics records a part (of item 1) drawn whole across the picture: scaled to its width at its head or foot, or over it all. */
    private String across(String prefix, String name, String where) throws Exception {
        Bitmap part = store.loadBitmap(prefix, "1", name);
        int w = edit().getWidth(), h = where.equals("over") ? edit().getHeight() : w * part.getHeight() / part.getWidth();
        return shadowOf(part).getDescription() + " at (0," + (where.equals("foot") ? edit().getHeight() - h : 0) + ") with height=" + h
                + " and width=" + w + " taken from " + new Rect(0, 0, part.getWidth(), part.getHeight());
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

    /** What the last OK drew into the picture: it is a copy of a capture of the image area. */
    private String baked() throws Exception {
        return shadowOf(shadowOf(edit()).getCreatedFromBitmap()).getDescription();
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(o);
    }
}
