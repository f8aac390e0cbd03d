/*
 * Drives MenuActivity end to end in Robolectric against the BackendServer: the access check, the
 * help panel and finish dialog, picking a gallery picture, drawing with undo, redo, eraser and
 * clear, the preview, and the send that must reach the upload endpoint and finish the activity
 * with result 1. A second test checks the undo history around a cancelled touch. The static
 * helpers find views by type, advance the main looper's clock so timed steps such as slides
 * finish, and feed synthetic strokes.
 */
package com.elverio.asobo.acosys.activity;

import static backend.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import backend.BackendServer;
import backend.PhotoEndpoints;

import com.elverio.asobo.acosys.view.DrawingView;
import com.elverio.asobo.acosys.view.PhotoEditView;
import com.elverio.asobo.acosys.view.PhotoResultView;
import com.elverio.asobo.browser4.PhotoJobsTest;
import com.elverio.asobo.browser4.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {

    /**
     * Depth-first search that returns the first view of the given type, the root included, or null
     * when there is none; used to reach the edit and result views inside the container.
     */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Advances the main looper's clock by ms, which runs timed callbacks that a plain idle would
     * leave pending.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Sends down, move and up events that draw one short line starting at height y, with event
     * times 10 ms apart from the current uptime.
     */
    static void stroke(View v, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 60, y + 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 60, y + 5, 0));
    }

    @Test
    public void acosysScreensEditAPictureAndSendItToTheUploader() throws Exception {
        BackendServer server = BackendServer.start();
        // The access requests already logged are counted first, so only requests made by this
        // activity are checked.
        int asked = server.received(PhotoEndpoints.ACCESS_PATH).size();
        Intent start = new Intent().putExtra("header", "D-9001").putExtra("ui_type", 2); // as BrowserActivity starts it
        ActivityController<MenuActivity> controller = Robolectric.buildActivity(MenuActivity.class, start).setup();
        MenuActivity menu = controller.get();
        shadowOf(menu.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        idle(1500); // the menu slides in, then asks access.php
        until(() -> server.received(PhotoEndpoints.ACCESS_PATH).size() > asked);
        // The port is stripped so that only the host name of the access request is compared.
        assertEquals("mobile.host.example", server.received(PhotoEndpoints.ACCESS_PATH).get(asked).header("Host").replaceAll(":\\d+$", ""));
        until(() -> menu.findViewById(R.id.close) != null);
        menu.findViewById(R.id.close).performClick(); // access granted: the help panel showed; close it
        idle(1000);
        menu.onBackPressed(); // the finish dialog; its cancel button stays
        AlertDialog finish = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(menu.getString(R.string.dlg_body_finish_acosys), shadowOf(finish).getMessage());
        finish.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(!menu.isFinishing());

        // the gallery: the picked picture opens the drawing screen
        File picture = new File(menu.getCacheDir(), "pick.jpg");
        // Writes a 120 by 160 JPEG that both the gallery provider and the registered stream serve
        // for the picked uri.
        PhotoJobsTest.writeJpeg(picture, 120, 160);
        PhotoJobsTest.Gallery.picture = picture;
        Robolectric.setupContentProvider(PhotoJobsTest.Gallery.class, "test.gallery");
        Uri uri = Uri.parse("content://test.gallery/images/2");
        // Each time the uri is opened, the content resolver gives a fresh stream of the written
        // file, so the app can read it more than once.
        shadowOf(menu.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new java.io.FileInputStream(picture);
            } catch (java.io.FileNotFoundException e) {
                throw new AssertionError(e);
            }
        });
        menu.findViewById(R.id.menu_gallery).performClick();
        idle(100);
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(menu).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // Answers the pick request as the gallery would, with RESULT_OK and the picture's uri.
        shadowOf(menu).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        idle(1000);
        PhotoEditView edit = find(menu.findViewById(R.id.view_container), PhotoEditView.class);
        assertTrue(edit != null);

        // pen, two strokes, undo and redo; eraser; colour panel; clear all
        DrawingView draw = find(edit, DrawingView.class);
        menu.findViewById(R.id.edit_write).performClick();
        stroke(draw, 20);
        stroke(draw, 60);
        idle(100);
        // Two strokes give the undo history something to take; after one undo, the redo button
        // must be enabled.
        assertTrue(menu.findViewById(R.id.edit_undo).isEnabled());
        menu.findViewById(R.id.edit_undo).performClick();
        idle(100);
        assertTrue(menu.findViewById(R.id.edit_redo).isEnabled());
        menu.findViewById(R.id.edit_redo).performClick();
        menu.findViewById(R.id.edit_erase).performClick();
        stroke(draw, 40);
        menu.findViewById(R.id.edit_color).performClick();
        idle(1000);
        menu.onBackPressed(); // closes the colour panel
        idle(1000);
        menu.findViewById(R.id.edit_all).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // OK
        idle(1000);
        // With nothing left drawn, the clear-all button is disabled.
        assertTrue(!menu.findViewById(R.id.edit_all).isEnabled());

        // preview, decide: the result screen asks access.php on its host and sends to image_put.php
        menu.findViewById(R.id.edit_preview).performClick();
        idle(600);
        menu.findViewById(R.id.edit_rightbtn).performClick();
        idle(1500);
        PhotoResultView result = find(menu.findViewById(R.id.view_container), PhotoResultView.class);
        assertTrue(result != null);
        // Reads the private saveReady flag by reflection to wait for the capture's background save
        // before pressing send.
        java.lang.reflect.Field saved = PhotoResultView.class.getDeclaredField("saveReady");
        saved.setAccessible(true);
        until(() -> { // send waits for the capture's save in the background
            try {
                return saved.getBoolean(result);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        idle(1000);
        menu.findViewById(R.id.send).performClick();
        // The upload shows up as a document stored under the header extra D-9001 given at start.
        until(() -> PhotoEndpoints.DOCUMENTS.containsKey("D-9001"));
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The result screen's access request goes to its own host, not to the menu's.
        assertEquals("mobile.docs.example", server.received(PhotoEndpoints.ACCESS_PATH).get(1).header("Host").replaceAll(":\\d+$", ""));
        // Reads the first request logged on the second image upload path.
        BackendServer.Request put = server.received(PhotoEndpoints.IMAGE_PUT_PATHS[1]).get(0);
        assertEquals(0, ((com.elverio.asobo.acosys.AppGlobal) menu.getApplication()).getChildCount()); // the loading overlay left
        assertTrue(put.fields.containsKey("app_ver"));
        // Dismissing the completion dialog finishes the menu with result code 1.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(100);
        assertTrue(menu.isFinishing());
        assertEquals(1, shadowOf(menu).getResultCode());
    }

    @Test
    public void redoAfterACancelledStroke() throws Exception {
        BackendServer.start();
        Intent start = new Intent().putExtra("header", "D-9002").putExtra("ui_type", 2);
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, start).setup().get();
        // Opens the edit view directly with a blank 120 by 160 bitmap, skipping the gallery.
        menu.showEditView(android.graphics.Bitmap.createBitmap(120, 160, android.graphics.Bitmap.Config.ARGB_8888), false); // as a picked picture opens it
        idle(1000);
        DrawingView draw = find(menu.findViewById(R.id.view_container), DrawingView.class);
        menu.findViewById(R.id.edit_write).performClick();
        stroke(draw, 20);
        stroke(draw, 60);
        idle(100);
        menu.findViewById(R.id.edit_undo).performClick();
        idle(100);
        // A touch that is begun and then cancelled; the test expects the redo entry left by the
        // earlier undo to survive it.
        long t = SystemClock.uptimeMillis();
        draw.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 40, 0));
        draw.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_CANCEL, 10, 40, 0)); // the system takes the touch
        menu.findViewById(R.id.edit_redo).performClick();
        idle(100);
        menu.findViewById(R.id.edit_undo).performClick(); // takes the redone stroke; the first stays
        idle(100);
        // After the redo and one more undo, the first stroke is still there to undo.
        assertTrue(draw.canUndo());
    }
}
