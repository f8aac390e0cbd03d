package backend;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The test device has Google Play services, as the app's users' phones do (Robolectric has none,
 * so every resume would show Play's update dialog and the FCM token would never be registered).
 * Set for all tests in robolectric.properties, so that all share one sandbox and one stand-in.
 */
@Implements(GoogleApiAvailability.class)
public class PlayServicesPresent {

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
