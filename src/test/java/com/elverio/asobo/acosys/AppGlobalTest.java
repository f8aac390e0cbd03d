/*
 * Checks that the application's loading overlay is held per tag: with an activity and container
 * attached, it raises the overlay under two tags and confirms the single ProgressOverlay child
 * stays until both tags are released.
 */
package com.elverio.asobo.acosys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.RelativeLayout;

import com.elverio.asobo.acosys.view.ProgressOverlay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppGlobalTest {

    @Test
    public void overlayStaysWhileAnyTagHoldsIt() {
        AppGlobal app = (AppGlobal) RuntimeEnvironment.getApplication();
        RelativeLayout container = new RelativeLayout(app);
        app.attachActivity(Robolectric.buildActivity(Activity.class).setup().get(), container);

        app.showLoading("a");
        assertTrue(app.showProgress("b") != null);
        // Two tags still add only one overlay child.
        assertEquals(1, container.getChildCount());
        assertTrue(container.getChildAt(0) instanceof ProgressOverlay);
        app.hideLoading("a");
        // Tag b still holds the overlay, so releasing a alone leaves it in place.
        assertEquals(1, container.getChildCount());
        app.hideLoading("b");
        assertEquals(0, container.getChildCount());
    }
}
