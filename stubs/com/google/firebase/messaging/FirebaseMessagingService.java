/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService, which is not served from the
 * reachable registries. No push service is rebuilt: this only lets the app's service class run;
 * a message or a new token reaches it by calling onMessageReceived / onNewToken.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
