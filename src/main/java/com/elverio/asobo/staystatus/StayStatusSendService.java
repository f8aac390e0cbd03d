/*
 * Runs stay-status network work as an IntentService, so each queued intent is handled off the main
 * thread, one at a time. The "exec_mode" extra chooses between fetching a user ID and reporting a
 * status. Both are delegated to one lazily created StayStatusSender that is kept for the service's
 * life. On Android 8.0 and later, onStartCommand first registers a notification channel and moves
 * the service to the foreground before the intent is queued.
 */
package com.elverio.asobo.staystatus;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.elverio.util.LogWrapper;

public class StayStatusSendService extends IntentService {

    /**
     * Created on first use by onHandleIntent and reused for later intents while this service
     * instance lives, so entries the sender adds to its post data carry over between intents.
     */
    StayStatusSender sender = null;


    public StayStatusSendService() {
        super("StayStatusSendService");
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        LogWrapper.logDebug("----- Destroy -----");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Mode "1" requests an ID, and mode "2" also needs a non-empty "status" extra; a missing,
        // empty or other mode makes the intent a no-op.
        String mode = intent.getStringExtra("exec_mode");

        if (mode == null) return;

        if (mode.length() < 1) return;

        LogWrapper.logDebug("----- IntentService処理: " + mode);

        if (mode.equals("1")) {

            if(sender == null) sender = new StayStatusSender(this);

            sender.requestId();

        } else if (mode.equals("2")) {

            String state_str = intent.getStringExtra("status");

            if (state_str == null) return;

            if (state_str.length() < 1) return;

            LogWrapper.logDebug("--- CALLED - MODE: " + mode + " / STATUS: " + state_str);

            if(sender == null) sender = new StayStatusSender(this);

            sender.handleStatus(state_str);

        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Below API 26 no channel or foreground notification is made, and the same happens if the
        // manager is null; the base call still queues the intent for onHandleIntent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            LogWrapper.logDebug("@%%@ statusChange 3");

            NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

            // NotificationChannel の生成。
            NotificationChannel notificationChannel = new NotificationChannel(
                    "service",          // 通知チャンネルID。
                    "サービス",         // ユーザーに表示されるチャンネル名。
                    NotificationManager.IMPORTANCE_DEFAULT);    // 通知の重要度。

            if (null != notificationManager) {

                LogWrapper.logDebug("@%%@ statusChange 4");

                // 通知チャンネルの登録。
                notificationManager.createNotificationChannel(notificationChannel);

                Notification notification = new Notification.Builder(getApplicationContext(), "service")
                        .setContentText("service start")
                        .build();

                startForeground(1, notification);
            }
        }

        return super.onStartCommand(intent, flags, startId);

    }




}
