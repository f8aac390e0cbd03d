/*
 * Handles Firebase push events. Each incoming message is dropped unless notifications are allowed;
 * otherwise it is turned into an Intent and either handed to GCMIntentService or processed
 * directly by a PushActionManager. Each new token is sent to the server through PushRegistManager.
 */
package com.elverio.asobo.push;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.elverio.util.LogWrapper;

public class PushMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        LogWrapper.logDebug("$$ onMessage Received START $$");

		try {
            if (!PushUtil.isNotificationAllowed()) {
                return;
            }

            // This flag chooses the path, and both paths get the same extras from
            // message.toIntent().
            if (PushActionManager.isPushAlertDialogByIntentService()) {
                LogWrapper.logDebug("$$ isPushAlertDialogByIntentService true");

				Intent intent = new Intent(this, GCMIntentService.class);
				intent.putExtras(message.toIntent());

				startService(intent);
			} else {
                LogWrapper.logDebug("$$ isPushAlertDialogByIntentService false");

				PushActionManager actionManager = new PushActionManager(this, null);
				actionManager.receiveMessage(message.toIntent());
			}
		} catch (Throwable e) {
			// Any Throwable from either path is only logged, so the callback still returns
			// normally.
			LogWrapper.logError("$$ 通知データ処理で例外発生", e);
		}
	}

    @Override
    public void onNewToken(String s) {
        LogWrapper.logDebug("$$ onNewToken START $$");
        LogWrapper.logDebug("$$ token: " + s);
        PushRegistManager pushRegistManager = new PushRegistManager(this);
        pushRegistManager.requestRegistTokenToASOBO(s);
    }
}
