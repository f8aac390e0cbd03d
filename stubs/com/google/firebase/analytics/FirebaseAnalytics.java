/*
 * Stand-in for Firebase Analytics, which is not served from the reachable registries. No
 * analytics service is rebuilt: logEvent writes the event to the Android log (tag
 * "FirebaseAnalytics"), where a run or a test can see it.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {

    public static FirebaseAnalytics getInstance(Context context) {
        return new FirebaseAnalytics();
    }

    public void logEvent(String name, Bundle params) {
        Log.i("FirebaseAnalytics", "logEvent " + name + " " + params);
    }
}
