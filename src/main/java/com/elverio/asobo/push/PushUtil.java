/*
 * Decides whether pushes may be shown. isNotificationAllowed takes the app context from AppGlobal
 * and requires both the app-level notification switch and the app's own channel, whose id comes
 * from a string resource. Because the checks are joined with &&, the channel lookup is skipped
 * when app notifications are off.
 */
package com.elverio.asobo.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

import com.elverio.asobo.acosys.AppGlobal;
import com.elverio.asobo.browser4.R;
import com.elverio.util.LogWrapper;

public class PushUtil {

    /**
     * 通知の許可状態のチェック
     *
     * @param context Context
     * @return 通知の許可状態
     */
    private static boolean areNotificationsEnabled(Context context) {
        LogWrapper.logDebug("@-@ START");
        // This queries the system twice, so the logged value and the returned value come from
        // separate calls.
        LogWrapper.logDebug("@-@ areNotificationsEnabled : " + NotificationManagerCompat.from(context).areNotificationsEnabled());
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * チャンネルの許可状態のチェック
     *
     * @param context Context
     * @param channelId アプリ内のチャンネルID
     * @return チャンネルの許可状態
     */
    private static boolean isChannelEnabled(Context context, String channelId) {
        LogWrapper.logDebug("@-@ START");
        // Before Android O there are no channels, so only the app-level switch decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
            // A channel that was never created returns null and counts as blocked. Otherwise only
            // IMPORTANCE_NONE blocks.
            if (channel != null) {
                LogWrapper.logDebug("@-@ Importance : " + channel.getImportance());
                return channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * アプリの通知状態のチェック
     *
     * @return アプリの通知状態
     */
    public static boolean isNotificationAllowed() {
        LogWrapper.logDebug("@-@ START");
        Context context = AppGlobal.getAppContext();
        return areNotificationsEnabled(context)
                && isChannelEnabled(context, context.getString(R.string.notification_channel_id));
    }
}
