/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging, which is not served from the
 * reachable registries: getInstance().getToken() answers a finished gms Task with this install's
 * registration token (made once per process here, since there is no push service to ask).
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;
    private final String token = "standin-fcm-" + UUID.randomUUID();

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) instance = new FirebaseMessaging();
        return instance;
    }

    public Task<String> getToken() {
        return Tasks.forResult(token);
    }
}
