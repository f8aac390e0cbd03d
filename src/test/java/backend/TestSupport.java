/*
 * Polls a condition for up to twenty seconds, idling the Robolectric main looper between checks so
 * callbacks posted by background work can run; fails the test at the deadline.
 */
package backend;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Waits for the app's background work: runs the main looper until the condition holds. */
public class TestSupport {

    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // Runs callbacks posted just as the condition turned true.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
