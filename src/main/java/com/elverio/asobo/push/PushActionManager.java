/*
 * Turns an incoming push intent into a PushData and decides how to surface it. receiveMessage
 * reads the "app_status" preference that pushActionPossible and pushActionImpossible write. A
 * value of "2" means the app is in front, so it vibrates or sounds and opens BrowserActivity at
 * once; any other value posts a notification and, with overlay permission, also a dialog via
 * PushAlertActivity or GCMDropAlert. The Activity constructor serves the helpers that read push
 * extras back from the launching intent, and the Context constructor serves receiving and
 * notifying; each constructor leaves the other's field null.
 */
package com.elverio.asobo.push;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.elverio.asobo.browser4.Def;
import com.elverio.asobo.browser4.PermissionActivity;
import com.elverio.asobo.browser4.R;
import com.elverio.util.BitmapDownloader;
import com.elverio.util.DeviceFunction;
import com.elverio.util.LogWrapper;
import com.elverio.util.SharedPrefUtil;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

// Intent にセットする key を一括管理
public class PushActionManager {

	// ************************* Data Members  ************************** //
	private Context mContext = null;
	/**
	 * When set, receiveMessage shows the dialog through GCMDropAlert on this handler's thread
	 * instead of starting PushAlertActivity; GCMIntentService passes one created on the main
	 * thread.
	 */
	private Handler m_pUiHandler = null;
	/**
	 * Set only by the Activity constructor; the no-argument isNotification, getUrlLink and
	 * getPostId read its launching intent.
	 */
	private Activity mActivity = null;
	private SharedPrefUtil mSharedPrefUtil= null;
	private DeviceFunction mDeviceFunction = null;

	// プッシュ受信データのキー
	static final String KEY_TITLE = "title";
	static final String KEY_BODY = "body";
	static final String KEY_SOUND = "sound";
	/**
	 * Values of the "app_status" preference; receiveMessage tests only for APP_STATUS_FORWARD, so
	 * "1", "3" or any other stored value takes the background path.
	 */
	static final String APP_STATUS_FORWARD = "2";
	static final String APP_STATUS_BACK = "1";
	static final String APP_STATUS_FINISH = "3";

	/**
	 * Extra keys shared by the launch intents built here, in GCMDropAlert and in
	 * PushAlertActivity.
	 */
	public final static String KEY_POST_ID = "post_id";
	public final static String KEY_PUSH_URL = "push_url";
	public final static String KEY_URL_BACK = "url";  // 背景画像URL
	public final static String KEY_URL_ICON = "url_iconimg";  // アイコン画像URL
	public final static String KEY_QUE_KEY = "que_key";
	public final static String KEY_PUSH_NOTIFICATION = "push_notification";
	public final static String KEY_PUSH_DATA = "push_data";	// PushData独自のキー


	/**
	 * Leaves mContext and m_pUiHandler null, so receiveMessage and the notification methods need
	 * the other constructor.
	 */
	public PushActionManager(Activity activity) {
		LogWrapper.logDebug("$$ PushActionManager() V2");
		LogWrapper.logDebug("$$    activity : " + activity);
		mActivity = activity;
		mSharedPrefUtil = null;
		mSharedPrefUtil = new SharedPrefUtil(mActivity);
		mDeviceFunction = null;
		mDeviceFunction = new DeviceFunction(mActivity);
	}

	/**
	 * Leaves mActivity null, so the no-argument intent readers need the Activity constructor.
	 */
	public PushActionManager(Context context, Handler pHandler) {
		LogWrapper.logDebug("PushActionManager() V1");
		LogWrapper.logDebug("    context : " + context);
		LogWrapper.logDebug("    pHandler: " + pHandler);
		mContext = context;
		m_pUiHandler = pHandler;
		mSharedPrefUtil = null;
		mSharedPrefUtil = new SharedPrefUtil(mContext);
		mDeviceFunction = null;
		mDeviceFunction = new DeviceFunction(mContext);
	}

	/**
	  * サービスの稼働状態を
	  * Pushができない状態にしておく
	  */
	public void pushActionImpossible(){

		// From here on, receiveMessage treats every push as arriving in the background.
		if (mSharedPrefUtil != null) {
			mSharedPrefUtil.setDataByString("app_status", APP_STATUS_FINISH);
		}

	}

	/**
	  * サービスの稼働状態を
	  * Pushができる状態にしておく
	  */
	public void pushActionPossible(){
		if (mSharedPrefUtil != null) {
			mSharedPrefUtil.setDataByString("app_status", APP_STATUS_FORWARD);
		}

	}

	public static boolean isNotification(final Intent iIntent) {
		// Only launches built from a notification tap or a dialog OK carry true; the foreground
		// path in receiveMessage stores false.
		return iIntent.getBooleanExtra(KEY_PUSH_NOTIFICATION, false);
	}

	public boolean isNotification() {
		return isNotification(mActivity.getIntent());
	}


	public static String getUrlLink(final Intent iIntent) {
		return iIntent.getStringExtra(KEY_QUE_KEY);
	}

	public String getUrlLink() {
		return getUrlLink(mActivity.getIntent());
	}

	public static int getPostId(final Intent iIntent) {
		// Returns -1 when the extra is absent, unlike the 0 that the launch intents store for a
		// push without a post id.
		return iIntent.getIntExtra(KEY_POST_ID, -1);
	}

	public int getPostId() {
		return getPostId(mActivity.getIntent());
	}

	/**
	 * Activityの有効なパラメータをIntentへ移す
	 * @param intent 入力用Intent
	 */
	public void copyActivityPushDataToIntent(Intent intent) {
		LogWrapper.logDebug("START");
		// 通知からの起動の有無を渡す
		LogWrapper.logDebug("isNotification: " + isNotification());
		LogWrapper.logDebug("getUrlLink: " + getUrlLink());
		LogWrapper.logDebug("getPostId: " + getPostId());
		// The flag is always copied, but the queue key, post id and ACTION_SEND only when it is
		// true.
		intent.putExtra(KEY_PUSH_NOTIFICATION, isNotification());
		if (isNotification()) {
			intent.putExtra(KEY_QUE_KEY, getUrlLink());
			intent.putExtra(KEY_POST_ID, getPostId());
			intent.setAction(Intent.ACTION_SEND);
		}
	}

	public static boolean isPushAlertDialogByIntentService() {
		// Fixed to false, so hidePopupDialog below always closes the PushAlertActivity dialog and
		// never the GCMDropAlert one.
		return false;
	}

	public static void hidePopupDialog() {
		if (isPushAlertDialogByIntentService()) {
			GCMDropAlert.hidePopupDialog();
		} else {
			PushAlertActivity.hidePopupDialog();
		}
	}

	public PushData receivePushParam(Intent intent) {
		// Every value is read as a String, including post_id, which the notification and dialog
		// code parse to an int later; missing keys leave null fields.
		Bundle bundle = intent.getExtras();
		PushData pData = new PushData();

		// title / body
		pData.setTitle(bundle.getString(KEY_TITLE));
		pData.setMessage(bundle.getString(KEY_BODY));
		// urllink ---> KEY_QUE_KEY
		pData.setQueId(bundle.getString(KEY_QUE_KEY));
		// sound ---> KEY_SOUND
		pData.setSound(bundle.getString(KEY_SOUND));
		// post_id ---> KEY_POST_ID
		pData.setPostId(bundle.getString(KEY_POST_ID));

		// url_iconimg ---> KEY_URL_ICON
		pData.setUrlIconImg(bundle.getString(KEY_URL_ICON));
		// url ---> KEY_URL_BACK
		pData.setUrlBackImg(bundle.getString(KEY_URL_BACK));

		if (new Def().isDebug()) {
			pData.dump();
		}
		return pData;
	}





	public void receiveMessage(Intent intent) {

		LogWrapper.logDebug("$$ receive Message START $$");
		// Re-created from mContext, so this instance must come from the Context constructor.
		if (mSharedPrefUtil == null) {
			mSharedPrefUtil = new SharedPrefUtil(mContext);
		}

		// Push送受信パラメータを取り出してPushData型に格納
		PushData pData = receivePushParam(intent);

		LogWrapper.logDebug("$$ === アプリ状態: --> ダイアログ表示処理開始 status = " + mSharedPrefUtil.getDataByString("app_status"));
		if(mSharedPrefUtil.getDataByString("app_status").equals(APP_STATUS_FORWARD)){
			//フォアグランドのActivity表示中の場合（アプリ上でアクティブな場合）

			LogWrapper.logDebug("$$ === アプリ状態:表示中 --> ダイアログ表示処理開始");
			if (mDeviceFunction == null) {
				mDeviceFunction = new DeviceFunction(mContext);
			}


			// プッシュ通知の効果音を鳴らす
			switch (((AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE)).getRingerMode()) {
			case AudioManager.RINGER_MODE_SILENT:
				//何もしない
				break;
			case AudioManager.RINGER_MODE_VIBRATE:
				//バイブのみ
				mDeviceFunction.driveVibration();
				break;
			case AudioManager.RINGER_MODE_NORMAL:
			default:
				mDeviceFunction.driveVibration();
				mDeviceFunction.makeSounds(pData);
				break;
			}

			/**
			 * ポップアップは表示せずに
			 * 即座にBrowserActivityを表示する
			 */
			Intent browserIntent = new Intent();

			browserIntent.setClassName(mContext.getPackageName(), "com.elverio.asobo.browser4.BrowserActivity");
			browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			// BrowserActivity gets the whole PushData, and false marks that this launch did not
			// come from tapping a notification.
			browserIntent.putExtra(KEY_PUSH_DATA, pData);

			browserIntent.putExtra(KEY_PUSH_NOTIFICATION, false);

			mContext.startActivity(browserIntent);

		} else {
			//バックグランドの場合、Notification
			LogWrapper.logDebug("$$ === アプリ状態:非表示 --> Notification発生処理開始");

			// The notification is posted first, so it stays in the shade even when no dialog can
			// be shown.
			showNotification2(pData);

			// Both dialog variants draw over other apps, so neither is tried without the overlay
			// permission and the notification alone remains.
			if (PermissionActivity.isDrawOverlayPermitted()) {
				// UIハンドラが無い場合はActivityでダイアログを表示
				if (m_pUiHandler == null) {
					// With no handler there is no thread here to build a dialog on, so an activity
					// hosts it instead.
					Intent popupDialogIntent = new Intent(mContext, PushAlertActivity.class);
					popupDialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					popupDialogIntent.putExtra(KEY_PUSH_DATA, pData);
					LogWrapper.logDebug("PushAlertActivity 表示");
					mContext.startActivity(popupDialogIntent);
				} else {
					// UIハンドラ経由でダイアログを表示
					m_pUiHandler.post(new Runnable() {

						@Override
						public void run() {
							LogWrapper.logDebug("GCMDropAlert 表示");
							// Runs on the handler's thread, because GCMDropAlert creates and shows
							// its dialog directly.
							GCMDropAlert.ReceiveNotification(mContext, pData);
						}
					});
				}
			}
		}

	}


	/**
	 * Builds a notification whose tap opens BrowserActivity with the queue key, the notification
	 * flag and the parsed post id, waits for the image downloads, then posts it under that id.
	 */
	public void showNotification(PushData pData) {
		LogWrapper.logDebug("START");

		Intent cIntent = new Intent(Intent.ACTION_SEND);

		// Notification にタッチした際のIntent起動クラスを指定
		cIntent.setClassName(mContext.getPackageName(), "com.elverio.asobo.browser4.BrowserActivity");

		// 起動クラスに渡す情報
		cIntent.putExtra(KEY_QUE_KEY, pData.getQueId());
		cIntent.putExtra(KEY_PUSH_NOTIFICATION, true);

		LogWrapper.logDebug("POST ID ---> " + pData.getPostId());

		// postIdが無い場合は0とする
		int postId = 0;
		String strPostId = pData.getPostId();
		if (strPostId != null && strPostId.length() > 0) {
			postId = Integer.valueOf(strPostId);
		}
		cIntent.putExtra(KEY_POST_ID, postId);

		// The post id is the request code, so pushes with the same id share one pending intent and
		// FLAG_UPDATE_CURRENT replaces its extras; for example, two pushes without a post id both
		// use 0, and the later queue key wins.
		PendingIntent pendingIntent = PendingIntent.getActivity(mContext, postId, cIntent,
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
						? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
						: PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext.getApplicationContext(), mContext.getResources().getString(R.string.notification_channel_id));
		builder.setContentIntent(pendingIntent);
		builder.setTicker(pData.getTitle());
		builder.setContentTitle(pData.getTitle());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// for AndroidL
			builder.setSmallIcon(R.drawable.icon_notify);
			builder.setColor(0xFF99CCFF);
		} else {
			// for AndroidK
			builder.setSmallIcon(R.drawable.icon);
		}
		builder.setContentText(pData.getMessage());

		builder.setWhen(System.currentTimeMillis());
		builder.setAutoCancel(true);
		builder.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS);
		builder.setPriority(NotificationCompat.PRIORITY_MAX);

		LogWrapper.logDebug("call loadNotificationImages()");
		// 画像読み込み処理
		loadNotificationImages(builder, pData);
		LogWrapper.logDebug("return loadNotificationImages()");

		// notification通知
		showNotification(builder, postId);
	}

	/**
	 * Variant used by receiveMessage: it downloads only the background image, synchronously on the
	 * calling thread, and uses it as both large icon and big picture; the icon URL is ignored.
	 */
	public void showNotification2(PushData pData) {
		LogWrapper.logDebug("$$ showNotification2 $$");
		LogWrapper.logDebug("$$ " + pData);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, mContext.getResources().getString(R.string.notification_channel_id));
		builder.setSmallIcon(R.drawable.icon_notify);
		builder.setColor(0xFF99CCFF);
		builder.setContentTitle(pData.getTitle());
		builder.setContentText(pData.getMessage());
		builder.setWhen(System.currentTimeMillis());
		builder.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS);
		builder.setAutoCancel(true);

		try {
			// Push通知に大判画像を付ける
			String strUrlBack = pData.getUrlBackImg();
			// A null URL skips the picture; a failure while opening or decoding is caught below,
			// and the notification is still posted without it.
			if (strUrlBack != null) {
				URL imageUrl = new URL(strUrlBack);
				InputStream is = imageUrl.openStream();
				Bitmap backBitmap = BitmapFactory.decodeStream(is);
				NotificationCompat.BigPictureStyle bigPicture = new NotificationCompat.BigPictureStyle(builder);
				builder.setLargeIcon(backBitmap);
				bigPicture.bigPicture(backBitmap);
				builder.setStyle(bigPicture);
				is.close();
			}

		} catch (Exception e) {
			LogWrapper.logDebug(e.getMessage());
		}



		// Per-notification priority counts only up to N_MR1; from O, the importance of the channel
		// set in createNotificationChannel decides instead.
		if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1){
			builder.setPriority(NotificationCompat.PRIORITY_MAX);
		}


		Intent cIntent = new Intent(Intent.ACTION_SEND);
		// Notification にタッチした際のIntent起動クラスを指定
		cIntent.setClassName(mContext.getPackageName(), "com.elverio.asobo.browser4.BrowserActivity");

		// 起動クラスに渡す情報
		cIntent.putExtra(KEY_QUE_KEY, pData.getQueId());
		cIntent.putExtra(KEY_PUSH_NOTIFICATION, true);

		// postIdが無い場合は0とする
		int postId_i = 0;
		String postId_string = pData.getPostId();

		LogWrapper.logDebug("postId = " + postId_string);
		// Example: "7" gives notification id 7, while null or "" gives 0, so each push without a
		// post id replaces the previous one; a non-numeric value makes parseInt throw
		// NumberFormatException.
		if (postId_string != null && postId_string.length() > 0) {
			postId_i = Integer.parseInt(pData.getPostId());
		}
		LogWrapper.logDebug("iPostId = " + postId_i);
		cIntent.putExtra(KEY_POST_ID, postId_i);

		// REFERENCE 「 PendingIntent.FLAG_UPDATE_CURRENT」
		//  Flag indicating that if the described PendingIntent already exists,
		//  then keep it but replace its extra data with what is in this new
		//  Intent.  （情報を上書きします）
		PendingIntent pendingIntent = null;
		// Above M (API 24 and later) the pending intent is created immutable. Every version
		// replaces the extras of an existing pending intent with the same request code.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
			// Request code and notification id are both postId_i, which ties each notification to
			// its own pending intent.
			pendingIntent = PendingIntent.getActivity(mContext, postId_i, cIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		} else {
			pendingIntent = PendingIntent.getActivity(mContext, postId_i, cIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		}
		if (pendingIntent != null) {
			builder.setContentIntent(pendingIntent);

			//++ 通知の発生
			NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
			// Reusing an id that is still shown replaces that notification instead of adding one.
			notificationManager.notify(postId_i, builder.build());
			//++
		}
	}


	/**
	 * PUSHに大判画像を付ける
	 */
	private void loadNotificationImages(final NotificationCompat.Builder builder,
	                                    final PushData pushData) {
		// Starts both downloads in parallel and waits on a latch sized to the number of non-empty
		// URLs, so each listener must count down exactly once, on success or failure.
		String strUrlIcon;
		String strUrlBack;

		strUrlIcon = pushData.getUrlIconImg();
		strUrlBack = pushData.getUrlBackImg();

		LogWrapper.logDebug("strUrlIcon: " + strUrlIcon);
		LogWrapper.logDebug("strUrlBack: " + strUrlBack);

		int iResourceCount = 0;
		if (!TextUtils.isEmpty(strUrlIcon)) ++iResourceCount;
		if (!TextUtils.isEmpty(strUrlBack)) ++iResourceCount;

		// With no URLs the latch would start at zero, so the method returns at once and the
		// builder gets no images.
		if (iResourceCount == 0) {
			LogWrapper.logDebug("画像読み込み処理は行いません");
			return;
		}

		CountDownLatch countDownLatch = new CountDownLatch(iResourceCount);

		if (!TextUtils.isEmpty(strUrlIcon)) {
			BitmapDownloader iconLoader = new BitmapDownloader();
			iconLoader.setListener(new BitmapDownloader.BitmapDownloadListener() {

				@Override
				public void onSuccess(final Bitmap iconBitmap) {
					LogWrapper.logDebug("IconLoader::onSuccess");
					builder.setLargeIcon(iconBitmap);
					countDownLatch.countDown();
				}

				@Override
				public void onFailed() {
					LogWrapper.logDebug("IconLoader::onFailed");
					countDownLatch.countDown();
				}
			});

			LogWrapper.logDebug("アイコン画像読み込み開始");
			iconLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, strUrlIcon);
		}

		if (!TextUtils.isEmpty(strUrlBack)) {
			BitmapDownloader backLoader = new BitmapDownloader();
			backLoader.setListener(new BitmapDownloader.BitmapDownloadListener() {

				@Override
				public void onSuccess(final Bitmap backBitmap) {
					LogWrapper.logDebug("BackLoader::onSuccess");
					// Passing the builder to the constructor attaches the style to it, so the
					// local is not kept.
					final NotificationCompat.BigPictureStyle bigPicture = new NotificationCompat.BigPictureStyle(builder);
					bigPicture.bigPicture(backBitmap);
					bigPicture.setBigContentTitle(pushData.getTitle());
					bigPicture.setSummaryText(pushData.getMessage());
					countDownLatch.countDown();
				}

				@Override
				public void onFailed() {
					LogWrapper.logDebug("BackLoader::onFailed");
					countDownLatch.countDown();
				}
			});

			LogWrapper.logDebug("背景画像読み込み開始");
			backLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, strUrlBack);
		}

		try {
			LogWrapper.logDebug("画像読み込み処理完了の待ち合わせ▼▼▼▼");
			// The wait ends after 12 seconds even if downloads are still running; the result is
			// ignored, so the notification is posted with whatever images have arrived.
			countDownLatch.await(12, TimeUnit.SECONDS);
			LogWrapper.logDebug("画像読み込み処理完了の待ち合わせ▲▲▲▲");
		} catch (InterruptedException e) {
			// An interrupt is only logged, and the caller still posts the notification.
			LogWrapper.logError("通知バー画像読み込み処理の同期待ちでエラー", e);
		}
	}

	private void showNotification(final NotificationCompat.Builder builder, final int postId) {

		NotificationManager notificationManager =
				(NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(postId, builder.build());
	}

	public void createNotificationChannel(Context context) {
		LogWrapper.logDebug("$$ START");
		// 以下android oreo対応のコード
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			LogWrapper.logDebug("$$ 通知チャンネル作成");
			// Create the NotificationChannel
			CharSequence name = context.getString(R.string.notification_channel_name);
			// From O, a notification posted to a channel that does not exist is not shown; the
			// builders use this same channel id, so this must run before the first push is
			// notified.
			int importance = NotificationManager.IMPORTANCE_HIGH;

			NotificationChannel mChannel = new NotificationChannel(context.getString(R.string.notification_channel_id), name, importance);

			NotificationManager nm = context.getSystemService(NotificationManager.class);
			nm.createNotificationChannel(mChannel);
		}
	}
}
