/*
 * Hosts the service's web pages in one WebView and turns custom URL schemes clicked in those pages
 * into native actions: mail, dialing, settings screens, sharing, video playback, photo capture and
 * upload, and in-app billing. Before the first page loads, buildCookieMap writes device and app
 * details as cookies for cookieUrl and copies them into cookieHeaders. Camera, gallery,
 * file-chooser, media-upload and purchase screens return through onActivityResult, which tells
 * them apart by request code. A captured or picked image opens as a PhotoEditLayout over the
 * hidden WebView. The legacy billing chain shares hasPendingPurchase, pendingSku and the
 * "sequence", "productid" and "f_id" preferences across several server round trips.
 */
package com.elverio.asobo.browser4;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.elverio.asobo.acosys.AppGlobal;
import com.elverio.asobo.acosys.http.ApiCall;
import com.elverio.asobo.acosys.http.HttpRequest;
import com.elverio.asobo.acosys.activity.MenuActivity;
import com.elverio.asobo.acosys.util.CommonEvents;
import com.elverio.asobo.billing.BillingManager;
import com.elverio.asobo.billing.IABCommon;
import com.elverio.asobo.billing.IabException;
import com.elverio.asobo.billing.IabHelper;
import com.elverio.asobo.billing.IabResult;
import com.elverio.asobo.billing.Inventory;
import com.elverio.asobo.billing.PkeyManager;
import com.elverio.asobo.billing.Purchase;
import com.elverio.asobo.push.PushActionManager;
import com.elverio.asobo.push.PushData;
import com.elverio.asobo.push.PushRegistManager;
import com.elverio.asobo.staystatus.StayStatusSendService;
import com.elverio.photoedit.view.BaseDialog;
import com.elverio.photoedit.view.PhotoEditDialogs;
import com.elverio.photoedit.view.PhotoEditLayout;
import com.elverio.util.DeviceInformation;
import com.elverio.util.DialogUtil;
import com.elverio.util.EncryptByOrigin;
import com.elverio.util.GooglePlayServiceUtil;
import com.elverio.util.LogWrapper;
import com.elverio.util.PlayInstallReferrer;
import com.elverio.util.SharedPrefUtil;

import app.camera.CameraView;
import app.imagecache.BitmapUtils;
import app.imagecache.ImageCache;
import app.imagecache.ImageLoader;
import app.imagecache.ImageStorage;
import app.imagecache.PhotoUploader;
import app.imagecache.SecurePrefs;
import app.imagecache.StampFetcher;
import app.imagecache.StampImageLoader;
import app.imagecache.StampInfoValidator;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * WebViewでサービス画面を表示するメインActivityクラスです。
 */
public class BrowserActivity extends PermissionActivity implements DialogUtil.DialogListener {

    /** 共通機能クラスへのグローバル参照変数 */
    private AppGlobal appGlobal = null;

    /** スタンプローダ */
    private StampImageLoader stampLoader = null;

    /** 画像キャッシュ */
    private ImageCache imageCache;

    /** PUSHから受け取った遷移URLを格納用変数 */
    private String pendingPushUrl;

	/** このActivity */
	Activity hostActivity;
	/** アプリケーションのコンテキスト */
	Context appContext;

	/** アプリのデフォルト値を保持するオブジェクト */
	private static Def appConfig;
	/** 開始画面URL */
	private String startUrl;
	/** 現在表示されているURL記憶 */
	private String currentUrl;
	/** ユーザー特定情報SED */
	private String userSed;
	/** WEBVIEWオブジェクト */
	private WebView webView;

	/** 撮影・ギャラリー選択ダイアログ */
	PhotoEditDialogs photoSourceDialog = null;

	/** クッキーヘッダー */
	private HashMap<String, String> cookieHeaders;
	/** クッキードメイン */
	static String  cookieDomain;
	/** クッキーURL */
	static String  cookieUrl;
	/** 共有設定の汎用クラス */
	SharedPrefUtil prefUtil;
	/** ポップアップダイアログ */
	DialogUtil dialogUtil;
	/** dialog instance */
	Dialog dialog;
	/** PUSH関連の操作を行うマネージャクラス */
	private PushActionManager pushActionManager;
	/** PUSH登録用トークン取得を行うクラス */
	private PushRegistManager pushRegistManager;

	/** 通知権限の要求 */
	private ActivityResultLauncher<String> permissionLauncher;

	/** 課金システムを実装するオブジェクト */
	private IabHelper iabHelper;
	/** ProductID控え*/
	private String pendingSku;
	/** 課金状態に未処理の項目があるかを認識するフラグ */
	private boolean hasPendingPurchase;

	/** 課金システムのブリッジオブジェクト */
	private BillingManager billingManager;
	/** ログ表示オブジェクト */
	private EditText logView;
	/** Firebaseアナリティクス */
	private FirebaseAnalytics firebaseAnalytics;


	/** acosys関連 ここから **/
	/** 撮影の一時保存ファイルパス */
	private String photoFilePath;
	/** アップロード対象のID */
	private String photoUpId;
	/** アップロード要求時に表示していたURL */
	private String photoUpReturnUrl;
	/** アップロード完了時のURL */
	private String photoUpUrl;
	/** アップロード完了時にTOASTを表示するかどうかのフラグ */
	private String toastFlag;
	/** アップロード完了時に画面のリロードを行うかどうかのフラグ */
	private String reloadFlag;
	/** acosysスキームから渡されたパラメータ */
	private String acosysParam = null;
	/** ファイル選択結果を受け取るコールバック（Lollipop未満） */
	private ValueCallback<Uri> uploadCallback;
	/** ファイル選択結果を受け取るコールバック */
	private ValueCallback<Uri[]> filePathCallback;

	/** acosys関連 ここまで **/

	/** スタンプ更新処理の多重実行防止フラグ */
	private boolean isReloading = false;

	/** 起動スキームから取得した遷移パス */
	private String schemePart;



	/**
	 * appConfig is static, so each new instance replaces it with a fresh Def. It must be set
	 * before onCreate, because initCore and the WebView setup read URLs, cookie settings and mode
	 * values from it.
	 */
	public BrowserActivity() {
		super();
		appConfig = new Def();
	}

	/**
	 * PUSHマネージャの初期化
	 */
	private void initPushFromIntent() {
		LogWrapper.logDebug("START");
		pushRegistManager = new PushRegistManager(this);
		pushActionManager = new PushActionManager(this);
		//　Android 8.0: 通知チャンネルの作成
		pushActionManager.createNotificationChannel(this);

		Intent intent = this.getIntent();
		String action = intent.getAction();
		LogWrapper.logDebug("action: " + action);
		// Cleared first so a target from an earlier intent is not reused; any action other than
		// ACTION_SEND leaves it null.
		pendingPushUrl = null;

		if (Intent.ACTION_SEND.equals(action)) { //--- PUSHから遷移
		    pendingPushUrl = startUrl + "?" + pushActionManager.getUrlLink();
		    LogWrapper.logDebug("@ url_from_push: " + pendingPushUrl);

			// Once the push URL is taken, the popup and the notification that launched the
			// activity are removed so they are not acted on twice.
			cancelPushNotification(intent);
		}
	}

	/** stringデータをJSONオブジェクトとして解析する */
	private JSONObject parseJson(String data) {
		// Returns null instead of throwing when the text is not a JSON object, so syncStampData
		// can treat malformed stamp data with a single null check.
		JSONObject json = null;
		try {
			json = new JSONObject(data);
		} catch (JSONException e) {
			json = null;
		}
		return json;
	}

	/** 媒体アップロードサービスがアクティブか調べる */
	private boolean isUploadServiceRunning() {
		// Walks every running service (Integer.MAX_VALUE as the limit) and compares class names
		// with MediaUploadService. confirmDestroyApp, the videoup: scheme and onDestroy use the
		// answer so that no second upload starts and none is left running.
		String serviceName = MediaUploadService.class.getCanonicalName();
		ActivityManager manager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
		for (ActivityManager.RunningServiceInfo info : services) {
			String infoname = info.service.getClassName();
			if (serviceName.equals(infoname)) return true;
		}
		return false;
	}

	/** 画像編集・カメラ表示中かどうかを判定する */
	private boolean hasOverlayViews() {
		// True when either container holds a child. top_container holds photo editors and
		// camera_container holds the legacy CameraView. dispatchKeyEvent uses this to send the
		// back key to the overlay instead of the WebView.
		boolean b = false;
		RelativeLayout topContainer = findViewById(R.id.top_container);
		b = topContainer.getChildCount() > 0;
		if (b) return b;
		RelativeLayout cameraContainer = findViewById(R.id.camera_container);
		b = cameraContainer.getChildCount() > 0;
		return b;
	}

	/** 【メディア】ビデオ再生の実行 */
	private boolean playVideoUrl(String videoUrl) {
		LogWrapper.logDebug("===== [moviePlyer] 再生情報URL -> " + videoUrl);
		// The empty check must come before the substring(0, 1) call below, which would throw on an
		// empty string.
		if (videoUrl.length() <= 0) {
			LogWrapper.logError("===== [moviePlyer] 再生メディアのURLが無い");
			return false;
		}

		// 先頭1文字: "1"は縦向き、"h"はURLそのまま横向き、それ以外は先頭を除いて横向き
		int orientation = Configuration.ORIENTATION_LANDSCAPE;
		String playUrl = videoUrl;
		String type = videoUrl.substring(0, 1);
		if (type.equals("1")) {
			orientation = Configuration.ORIENTATION_PORTRAIT;
			playUrl = videoUrl.substring(1);
		} else if (type.equals("2") || !type.equals("h")) {
			playUrl = videoUrl.substring(1);
		}

		// The chosen URL and orientation travel as "VIDEOURL" and "ORIENT" extras. Returning true
		// tells shouldOverrideUrlLoading that the WebView must not load the videoto: URL itself.
		Intent intent_hr = new Intent(getApplicationContext(), VideoViewActivity.class);
		intent_hr.putExtra("VIDEOURL", playUrl);
		intent_hr.putExtra("ORIENT", orientation);
		startActivity(intent_hr);
		return true;
	}

	/** FCMトークンを取得し、サーバーへ登録する */
	private void registerFcmToken() {
		// Runs on every onStart. When Google Play services are unavailable it returns before
		// asking Firebase. The token arrives asynchronously and goes to PushRegistManager for
		// server registration. A failure is only logged, so the next onStart tries again.
		LogWrapper.logDebug("@@ push @@ START");
		/// --- GooglePlayが使えない場合、実行しない
		if (!GooglePlayServiceUtil.isAvailable(appContext)) {
			LogWrapper.logDebug("@@ 中断");
			return;
		}
		// Copied into a final local so the anonymous listener keeps using the manager that existed
		// when the token was requested.
		final PushRegistManager registManager = pushRegistManager;
		FirebaseMessaging.getInstance().getToken()
				.addOnCompleteListener(new OnCompleteListener<String>() {

					@Override
					public void onComplete(Task<String> task) {
						if (task.isSuccessful()) {
							String token = task.getResult();
							LogWrapper.logDebug("@@ FCM token received");
							registManager.requestRegistTokenToASOBO(token);

						} else {
							LogWrapper.logDebug("@@ Tokenの取得に失敗しました");
						}
					}
				});
	}

	/** 通知権限を取得する */
	private void requestNotificationPermission() {
		// Launches the system prompt only while POST_NOTIFICATIONS is not granted. The launcher's
		// callback in initCore only logs the answer, so a denial changes nothing else here.
		// permissionLauncher must already be registered, which initCore does before calling this.
		int iRequestCode = ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS);
		if (iRequestCode != PackageManager.PERMISSION_GRANTED) {
			permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
		}
	}



	/** スタンプ関連の保存値を初期化し、データストアを掃除する */
	private SecurePrefs initStampStore() {
		// Resets every stamp key to a placeholder ("nodata" for the JSON, "zzz" for thumbnails and
		// images) before syncStampData stores new stamp JSON, so image references from the old
		// data set do not mix with the new one. If the later parse or validation fails, these
		// placeholders remain.
		SecurePrefs securePrefs = new SecurePrefs(this.getApplicationContext());
		securePrefs.putValue("stamp", "nodata");
		securePrefs.putValue("stamp_thumb", "zzz");//初期値にzzz入れる
		securePrefs.putValue("light_thumb", "zzz");
		securePrefs.putValue("frame_thumb", "zzz");
		securePrefs.putValue("stamp_image", "zzz");
		securePrefs.putValue("light_image", "zzz");
		securePrefs.putValue("frame_image", "zzz");
		// Removing stale image directories and trimming the memory cache is best effort; any
		// exception is swallowed so the stamp refresh continues.
		try {
			ImageStorage storage = new ImageStorage(appContext);
			storage.clearStaleDirs();
			imageCache.trimMemory(true);
		} catch (Exception e) {
			/* Nop */
		}
		return securePrefs;
	}

	/** アンロック結果をサーバーへ送信する */
	private void sendUnlockResult(String sequenceID, String lockToken, int isSuccess, int responseCode, String errorMsg) {
		// Reports one consume outcome to the unlock URL of the current IAB mode. An empty sequence
		// ID becomes null so no empty string is sent. Each map entry becomes a request header and
		// f_id becomes a parameter. consumeMultiFinishedListener calls this once per purchase, and
		// the response is only logged.
		if (sequenceID == null || sequenceID.length() <= 0) {
			sequenceID = null;
		}

		String urlPrefix = new IABCommon(appConfig.getModeIAB()).getURLforSendUnlock();

		HttpRequest request = new ApiCall(appGlobal, 529);

		//f_id 項目
		request.addParam("f_id", prefUtil.getDataByString("f_id"));

		Map<String, String> headersMap = new HashMap<>();
		headersMap.put(String.valueOf(IABCommon.BODY_KEY_EVENT), String.valueOf(IABCommon.EVENT_VAL_UNLOCK_RESULT));
		headersMap.put(String.valueOf(IABCommon.BODY_KEY_SEQUENCE_ID), sequenceID);
		headersMap.put(String.valueOf(IABCommon.BODY_KEY_LOCK_TOKEN), lockToken);
		headersMap.put(String.valueOf(IABCommon.BODY_KEY_LOCK_STATUS), String.valueOf(isSuccess));
		headersMap.put(String.valueOf(IABCommon.BODY_KEY_ERROR_CODE), String.valueOf(responseCode));
		// The error message entry is added only when a message exists; the other five entries are
		// always sent.
		if (errorMsg != null)
			headersMap.put(String.valueOf(IABCommon.BODY_KEY_ERROR_MSG), String.valueOf(errorMsg));
		for (Map.Entry<String, String> m : headersMap.entrySet()) {
			LogWrapper.logDebug("POST --- BODY - KEY:" + (String)m.getKey() + " / VAL:" + (String)m.getValue());
			request.addHeader((String) m.getKey(), (String) m.getValue());
		}

		request.getJson(urlPrefix, new HttpRequest.ResponseListener() {
			@Override
			public void onEvent(HttpRequest.HttpResult result) {
				if (result == null) {
					return;
				}

				LogWrapper.logDebug(">>>>> iab_unlocked.php Response: " + result.getText());
			}
		});
	}

	/** acosys向けの撮影 */
	private void takeAcosysPhoto(){
		dispatchTakeAcosysIntent();
	}

	/** acosys向けの撮影・ギャラリー選択ダイアログを表示する */
	private void showAcosysPhotoSourceDialog() {
		// Lets the user choose camera (code 0) or gallery (code 1) for the acosys: scheme. Both
		// choices first ask for a permission. Their results return on request codes 32 and 33,
		// which open the PhotoEditLayout with its flag true. The dialog is kept in
		// photoSourceDialog so closeOverlayViews can dismiss it.
		photoSourceDialog = new PhotoEditDialogs(hostActivity);
		photoSourceDialog.showSourceChoice(new BaseDialog.ChoiceListener() {
			/** 選択に応じて処理を行う（0:カメラ、1:ギャラリー） */
			@Override public void onEvent(int code) {
				if (code == 0) {
					checkCameraPermissionForAcosys();
				} else if (code == 1) {
					checkStoragePermissionForGallery();
				}
			}
		});
	}

	/** ギャラリー起動（acosys向け） */
	private void openGalleryPicker() {

		// ACTION_PICK for any image type. The result returns under request code 33, the acosys
		// gallery branch of onActivityResult, while openGalleryPickerWithCode uses 41 for the
		// ordinary flow.
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_PICK);
		hostActivity.startActivityForResult(intent, 33);

	}

	/** カメラView表示 */
	private void showLegacyCameraView() {
		// Camera path for devices below Lollipop. It hides the action bar, then after 300 ms
		// builds a CameraView inside camera_container, sized with the container's height as read
		// at that moment. When the callback delivers a non-null object the camera closes. Unless
		// the code is -1, that object is cast to a Bitmap and opened in a PhotoEditLayout in
		// top_container.
		LogWrapper.logDebug("@@- v2 showCameraView");
		ActionBar bar = getActionBar();
		if (bar != null) {
			bar.hide();
		}
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			@Override public void run() {
				RelativeLayout container = (RelativeLayout)findViewById(R.id.camera_container);
				final CameraView cameraView = new CameraView(hostActivity);
				cameraView.open(container, container.getHeight(), 0, new CommonEvents.CommonEventListener() {

					@Override public void onEvent(int code, Object obj) {
						LogWrapper.logDebug("@@- v2 カメライベント" + code + "パラメータ" + obj);
						if (obj != null) {
							LogWrapper.logDebug("@@- v2 カメラを閉じます。");
							cameraView.closeImmediately();
							if (code != -1) {

								RelativeLayout topContainer = findViewById(R.id.top_container);
								topContainer.addView(new PhotoEditLayout(hostActivity, (Bitmap)obj, false));
							}
						}
					}
				});
			}
		}, 300);
	}

	/**
	 * デバッグ時のログ出力
	 */
	private void appendLog(String msg) {
		// Writes to the on-screen log only when getModeStatus() returns 100 and the logtracker
		// EditText was found; in every other case the call does nothing.
		if (appConfig.getModeStatus() != 100) return;
		if (logView != null) {
			logView.append("\n" + msg);
		}
	}

	/** ギャラリー起動 */
	private void openGalleryPickerWithCode() {
		// Same picker as openGalleryPicker, but with request code 41, so onActivityResult opens
		// the editor with its flag false.
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_PICK);
		hostActivity.startActivityForResult(intent, 41);
	}

	/** カメラで撮影する */
	private void takePhotoWithCamera() {
		dispatchCaptureIntent();
	}

	/** 外部起動スキームの処理 */
	private boolean handleSchemeIntent(Intent intent) {

		// Accepts only a non-null ACTION_VIEW intent whose data URI has a scheme-specific part
		// longer than three characters; anything else returns false, and callers fall back to push
		// or start-URL handling. The extracted path is stored in schemePart, which buildCookieMap
		// sends as the scheme_q cookie. The first page is then loaded so that cookie accompanies
		// the request.
		LogWrapper.logDebug("callFromScheme START");
		if (intent == null) {
			LogWrapper.logError(">>>>>>>>>>>>>>>> Intent: NULL");
			return false;
		}
		String action = intent.getAction();
		LogWrapper.logDebug("action: " + action);
		if (action == null) {
			LogWrapper.logError(">>>>>>>>>>>>>>>> action: NULL");
			return false;
		}
		if (action.length() <= 0) return false;

		if (Intent.ACTION_VIEW.equals(action) == false) return false;
		Uri mUri = intent.getData();
		LogWrapper.logDebug("mUri: " + mUri);
		if (mUri == null) return false;
		String scheme_pure = mUri.getSchemeSpecificPart();
		LogWrapper.logDebug("scheme_pure: " + scheme_pure);
		if (scheme_pure == null) return false;
		if (scheme_pure.length() <= 0) return false;
		LogWrapper.logDebug(">>>>>>>>>>>>>>>> スキーム起動依頼 - 発生: " + scheme_pure);

		/// 先頭の'//'と "appstartscheme/" を取り除く
		int pureLen = scheme_pure.length();
		if (pureLen > 3) {
			String scheme_part = null;
			scheme_part = scheme_pure.substring(2, pureLen);
			if (scheme_part.contains("appstartscheme")) {
				LogWrapper.logDebug("@@@@ scheme_part = " + scheme_part);
				scheme_part = scheme_part.replace("appstartscheme/", "");
				LogWrapper.logDebug("@@@@ scheme_part = " + scheme_part);
			}
			schemePart = scheme_part;
			// Cookies are rebuilt here so the new scheme_q value is present for the page loaded
			// next; below API 17 this rebuild is skipped.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				buildCookieMap();
			}

			String firsturl = appConfig.getAxsFirstURL();
			loadWebUrl(firsturl);
			return true;
		}
		return false;
	}

	/** acosys向けのカメラ権限確認 */
	private void checkCameraPermissionForAcosys(){
		// Once the camera permission is granted, it hides the WebView and action bar. From
		// Lollipop on it fires the camera intent (request 32); older devices get the in-app
		// CameraView. Only onGranted is supplied, so a denial leaves the WebView as it is.
		LogWrapper.logDebug("$$ checkPermissionAcosysCamera");
		String permission = Manifest.permission.CAMERA;
		super.requestPermissionIfNeeded(permission, new PermissionGrantCallback() {

			@Override public void onGranted() {
				LogWrapper.logDebug("$$ hoge");
				setWebViewVisibility(View.GONE);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					LogWrapper.logDebug("$$ showAcosysCamera");
					takeAcosysPhoto();
				} else {

					LogWrapper.logDebug("$$ showCameraView");
					showLegacyCameraView();
				}
			}
		});
	}


	/** acosys向けのストレージ権限確認 */
	private void checkStoragePermissionForGallery() {

		// Chooses READ_MEDIA_IMAGES from Android 13 (TIRAMISU) on and READ_EXTERNAL_STORAGE before
		// it, matching the platform's split of storage permissions.
		PermissionGrantCallback callback = new PermissionGrantCallback() {

			@Override public void onGranted() {

				setWebViewVisibility(View.GONE);
				openGalleryPicker();
			}
		};
		String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ?
				Manifest.permission.READ_MEDIA_IMAGES :
				Manifest.permission.READ_EXTERNAL_STORAGE;
		super.requestPermissionIfNeeded(permission, callback);
	}


	/** カメラ権限確認 */
	private void checkCameraPermissionForCapture() {
		// Non-acosys counterpart of checkCameraPermissionForAcosys: from Lollipop on the capture
		// uses request 80, whose result opens the editor with its flag false.
		PermissionGrantCallback callback = new PermissionGrantCallback() {

			@Override public void onGranted() {
				setWebViewVisibility(View.GONE);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

					takePhotoWithCamera();
				} else {

					showLegacyCameraView();
				}
			}
		};
		String permission = Manifest.permission.CAMERA;
		super.requestPermissionIfNeeded(permission, callback);
	}

	/** ストレージ権限確認 */
	private void checkStoragePermissionForPick() {
		// Non-acosys gallery path: after a grant the picker returns on request 41.
		PermissionGrantCallback callback = new PermissionGrantCallback() {

			@Override public void onGranted() {
				setWebViewVisibility(View.GONE);
				openGalleryPickerWithCode();
			}
		};
		String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ?
				Manifest.permission.READ_MEDIA_IMAGES :
				Manifest.permission.READ_EXTERNAL_STORAGE;
		super.requestPermissionIfNeeded(permission, callback);
	}

	/** アプリ終了の確認 */
	private void confirmDestroyApp() {
		// While MediaUploadService is running, it asks before quitting. OK cancels notification 1
		// and ends the process with System.exit(-1); Cancel does nothing.
		LogWrapper.logDebug("START");
		if (isUploadServiceRunning()) {
			String titleStr = (String) getText(R.string.alt_still_mediaup_title);
			String msgStr   = (String) getText(R.string.alt_still_mediaup_msg);
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(hostActivity);
			dialogBuilder.setTitle(titleStr);
			dialogBuilder.setMessage(msgStr);
			dialogBuilder.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {

						@Override public void onClick(DialogInterface dlg_if, int bt_which) {
							NotificationManager notice_manager = (NotificationManager) getSystemService(Activity.NOTIFICATION_SERVICE);
							notice_manager.cancel(1);
							System.exit(-1);
						}
					});
			dialogBuilder.setNegativeButton("キャンセル",
					new DialogInterface.OnClickListener() {

						@Override public void onClick(DialogInterface dlg_if, int bt_which) {
						}
					})
					.create().show();
		} else {
			// With no upload running, push actions are disabled and the activity finishes.
			// Clearing SplashActivity's allowed flag means a later notification launch is routed
			// through SplashActivity again, because onCreate checks isAllowed().
			pushActionManager.pushActionImpossible();
			LogWrapper.logDebug("finish()");
			finish();
			SplashActivity.clearAllowedFlag();
		}
	}

	/** 【メディア】撮影画像の一時ファイルを作成 */
	private File createImageFile() throws IOException {
		// The name follows the pattern "JPEG_" plus yyyyMMdd_HHmmss plus "_". createTempFile
		// appends a unique part and ".jpg" inside the app-specific Pictures directory. The path is
		// kept in photoFilePath, which onActivityResult decodes for request codes 32 and 80.
		// Starting a second capture before the first result arrives overwrites it.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = "JPEG_" + timeStamp + "_";
		File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		File image = File.createTempFile(imageFileName, ".jpg", storageDir);
		photoFilePath = image.getAbsolutePath();

		return image;
	}

	/** SplashActivity から起動し直す */
	private void restartFromSplash() {
		LogWrapper.logDebug("START");
		// onCreate calls this when a notification launches the activity before SplashActivity has
		// run. Push extras are copied onto the new intent so the splash screen can pass them on,
		// and this instance finishes at once.
		Intent intent_again = new Intent();
		intent_again.setClass(getApplicationContext(), SplashActivity.class);

		PushActionManager manager = new PushActionManager(this);
		manager.copyActivityPushDataToIntent(intent_again);
		startActivity(intent_again);
		finish();
	}
	/** 【メディア】撮影Intent呼び出し（acosys向け） */
	private void dispatchTakeAcosysIntent() {
		LogWrapper.logDebug("$$ dispatchTakeAcosysIntent");
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		LogWrapper.logDebug("$$ " + this.getPackageManager().toString());
		// Continues only when some app can handle ACTION_IMAGE_CAPTURE. The camera writes the
		// full-size image to a content URI from FileProvider, whose authority string must match
		// the provider declared in the manifest. The result returns on request 32.
		if (takePictureIntent.resolveActivity(this.getPackageManager()) != null) {
			LogWrapper.logDebug("$$ takePictureIntent");
			File photoFile = null;
			try {
				photoFile = createImageFile();
			} catch (IOException ex) {
				LogWrapper.logDebug("$$ エラーが発生しました");
				LogWrapper.logDebug(ex.toString());

			}
			// Continue only if the File was successfully created
			if (photoFile != null) {
				takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
						FileProvider.getUriForFile(this,
								"com.elverio.asobo.browser4.fileprovider",
								photoFile));
				this.startActivityForResult(takePictureIntent, 32);
			}
		} else {
			LogWrapper.logDebug("$$ else");
		}
	}

	/** 【メディア】撮影Intent呼び出し */
	private void dispatchCaptureIntent() {
		// Same capture flow as dispatchTakeAcosysIntent, but with request code 80, so the editor
		// opens with its flag false.
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		if (takePictureIntent.resolveActivity(getPackageManager()) != null) {

			File photoFile = null;
			try {
				photoFile = createImageFile();
			} catch (IOException ex) {
				LogWrapper.logDebug(ex.toString());
			}
			// Continue only if the File was successfully created
			if (photoFile != null) {
				takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
						FileProvider.getUriForFile(this,
								"com.elverio.asobo.browser4.fileprovider",
								photoFile));
				startActivityForResult(takePictureIntent, 80);
			}
		}
	}
	/** IABHelperの終了 */
	private void disposeIabHelper() {
		// Nulling the field matters: initIabHelper returns early while iabHelper is non-null, so
		// disposing without clearing it would block any new setup.
		if (iabHelper != null) {
			iabHelper.dispose();
			iabHelper = null;
		}
	}

	private void consumePendingPurchases() {
		// Run for the consumepurchase: scheme. When the "pkey" preference equals "zzz", no query
		// is made; otherwise the billing client's purchase history is requested with an empty type
		// string, and the listener ignores the answer.
		if (prefUtil.getDataByString("pkey").equals("zzz")){
			LogWrapper.logDebug("&& p_keyがない");
		} else {
			LogWrapper.logDebug("&& 通常通りに進む");
			billingManager.mBillingClient.queryPurchaseHistoryAsync("", new PurchaseHistoryResponseListener() {
				@Override
				public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> list) {
					// 結果は使用しない
				}
			});
		}
	}

	/** EXIFの向き情報から回転用のMatrixを作る */
	private Matrix getExifRotationMatrix(String path) {
		// Starts from the identity matrix and adds a rotation only for EXIF orientation 90, 180 or
		// 270. For example, ROTATE_90 yields a 90-degree turn, so a sideways-stored portrait shot
		// comes out upright. Other values and any IOException leave the identity, so the bitmap is
		// used as decoded.
		LogWrapper.logDebug("@@ photoPath = " + path);
		ExifInterface exifInterface;
		int orientation = 0;
		Matrix rotationMatrix = new Matrix();
		rotationMatrix.reset();
		try {
			exifInterface = new ExifInterface(path);
			orientation =
					exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
			switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					rotationMatrix.postRotate(90);
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					rotationMatrix.postRotate(180);
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					rotationMatrix.postRotate(270);
					break;
			}
		} catch (IOException e) {
			LogWrapper.logDebug("exifInterface error");
			LogWrapper.logDebug(e.toString());
		}
		return rotationMatrix;
	}

	/** 表示中の画像編集・カメラのViewを返す（カメラを優先） */
	private View getCurrentOverlayView() {
		// Looks only at the first child of each container. A camera view replaces an editor found
		// in top_container, so the camera wins when both exist. The result is null when both
		// containers are empty.
		View photoLayout = null;
		RelativeLayout topContainer = findViewById(R.id.top_container);
		if (topContainer != null && topContainer.getChildCount() > 0) {
			View frame = topContainer.getChildAt(0);
			photoLayout = frame;
		}
		RelativeLayout cameraContainer = findViewById(R.id.camera_container);
		if (cameraContainer.getChildCount() > 0) {
			photoLayout = cameraContainer.getChildAt(0);
		}

		return photoLayout;
	}

	/**
	 * PUSHのポップアップを閉じ、Intentで指定された通知を消去する
	 */
	private void cancelPushNotification(Intent intent) {
		// The notification ID comes from the "post_id" extra; an intent without it cancels ID -1.
		LogWrapper.logDebug("START");
		PushActionManager.hidePopupDialog();
		NotificationManager manager  = (NotificationManager)
				appContext.getSystemService(Context.NOTIFICATION_SERVICE);
		int postId = intent.getIntExtra("post_id", -1);
		LogWrapper.logDebug("postId: " + postId);
		manager.cancel(postId);
	}
	/** 課金処理の初期化 */
	private void initBilling() {

		// Clears pending-purchase state and sets "productid", "sequence" and "play_enable" to
		// "zzz", a value that startPurchaseSequence and sendReceipt treat as unset. This keeps a
		// purchase from an earlier run from being resumed. The BillingManager created here serves
		// billingto:, purchase-check:, force-consume: and onResume.
		LogWrapper.logDebug(">>> 課金処理: 初期化");
		hasPendingPurchase = false;
		pendingSku = null;
		prefUtil.setDataByString("productid", "zzz");
		prefUtil.setDataByString("sequence", "zzz");
		prefUtil.setDataByString("play_enable", "zzz");

		billingManager = new BillingManager(this);
	}

	/** 画面構築前の初期化 */
	private void initCore() {
		// The order matters. The static cookie fields come first because buildCookieMap reads
		// them. The permission launcher is registered during onCreate, since androidx accepts
		// registration only before the activity starts. startUrl is set before initPushFromIntent,
		// which appends to it. prefUtil must exist before initBilling writes preferences.
		cookieUrl = appConfig.getCookieURL();
		cookieDomain = appConfig.getCookieDomain();
		appConfig.getHelpURL();
		permissionLauncher =
				registerForActivityResult(new ActivityResultContracts.RequestPermission(),
						isGranted -> LogWrapper.logDebug("isGranted : " + String.valueOf(isGranted)));

		hostActivity = null;
		hostActivity = this;
		appContext = null;
		appContext = this.getApplicationContext();
		userSed = null;
		webView = null;
		HashMap<String, String> hashMap = new HashMap<>();
		cookieHeaders = hashMap;
		startUrl = appConfig.getAxsFirstURL();
		currentUrl = null;
		userSed = null;
		dialogUtil = null;
		dialog = null;

		dialogUtil = new DialogUtil(this);
		prefUtil = null;
		prefUtil = new SharedPrefUtil(this);

		initBilling();

		initPushFromIntent();


		/* --===　ここから画像キャッシュ初期化 -------------------------------------===*/
		ActivityManager mgr =
				(ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// Sizes the image cache to one eighth of the app's memory class. For example, a memory
		// class of 256 gives 256 × 1048576 = 268435456 bytes and a threshold of 33554432 bytes.
		int memoryClass = mgr.getMemoryClass();
		int memBytes = 1048576 * memoryClass;
		int threshold = memBytes / 8;

		// ImageCache is a shared instance, so this init affects every user of the cache, not only
		// this activity.
		imageCache = ImageCache.getInstance();
		imageCache.init(this, threshold);
		stampLoader = null;
		stampLoader = new StampImageLoader(hostActivity);
		/** POST通知権限の要求 */
		requestNotificationPermission();
		/* --===　ここまで画像キャッシュ初期化 -------------------------------------===*/
		LogWrapper.logDebug(prefUtil.getDataByString("regid"));
	}

	/* --===　ここから課金システム受信処理 ---------------------------------------===*/

	/** 購入処理終了ハンドラ */
	IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener =	new IabHelper.OnIabPurchaseFinishedListener() {
				@Override
				public void onIabPurchaseFinished(IabResult result, Purchase info) {

					// Receives the outcome of launchPurchaseFlow. A failure with response 7 is
					// passed to requestLockToken, which fetches lock data from the server and
					// consumes it. Other failures clear pending state and dispose the helper. On
					// success only logs are written; receipt handling happens in
					// handlePurchaseResult through onActivityResult request 10001.
					LogWrapper.logDebug(">>> 課金処理終了通知リスナー - RESULT: " + result + " / PURCHASE: " + info);
					LogWrapper.logDebug(">>> 課金結果詳細 --- response code:" + result.getResponse() + " / response msg:" + result.getMessage());
					appendLog(">>> 課金結果詳細 --- response code:" + result.getResponse() + " / response msg:" + result.getMessage());
					if (result.isFailure()) {

						if (result.getResponse() == 7) {

							LogWrapper.logDebug(">>> 既にアイテムは購入済みでロックされているのでサーバーから解除に必要な情報を取得する");
							requestLockToken();
							return;
						}

						LogWrapper.logDebug("課金失敗 - 課金前ログをクリアする");
						pendingSku = null;
						hasPendingPurchase = false;

						if (iabHelper != null) {
							iabHelper.dispose();
							iabHelper = null;
						}
						return;
					}

					LogWrapper.logDebug("課金処理終了通知リスナー - 課金自体は成功 --> DBへ課金情報ストア: 開始");
					LogWrapper.logDebug("Playストアへ消費完了通知");
				}
			};

	/** 消費処理終了ハンドラ */
	IabHelper.OnConsumeFinishedListener consumeFinishedListener =
			new IabHelper.OnConsumeFinishedListener() {
				@Override
				public void onConsumeFinished(Purchase purchase, IabResult result) {

					// Called after iabHelper.consumeAsync finishes. It turns the result into a
					// lock status and error code and posts both, with the stored sequence ID and
					// the purchase token, to the unlock URL.
					LogWrapper.logDebug("消費通知が終了した - Purchase: " + purchase + ", result: " + result);
					hasPendingPurchase = false;
					pendingSku = null;

					String sequenceID = null;
					int isSuccess = IABCommon.PLAY_STATUS_UNKNOWN;
					int errorCode = 0;
					int responseCode = result.getResponse();

					appendLog("消費通知が終了した - Purchase: " + purchase + ", result: " + result + "responseCode:" + responseCode);
					// On success the consumed product becomes pending again: hasPendingPurchase
					// and pendingSku are set from the purchase, so once the server answers,
					// startPurchaseSequence begins a new purchase of the same product ID.
					if (result.isSuccess()) {
						LogWrapper.logDebug("PLAYへの消費完了通知処理:成功 --- ProductID:" + purchase.getSku());
						isSuccess = IABCommon.PLAY_STATUS_UNLOCK;
						String work = purchase.getSku();
						if (work != null && work.length() > 0) {
							hasPendingPurchase = true;
							pendingSku = purchase.getSku();
						}
						errorCode = responseCode;

					} else if (responseCode == 9) {

						// Response 9 disposes the helper and still reports the purchase as
						// unlocked, with error code 0.
						disposeIabHelper();
						LogWrapper.logDebug("PLAYへの消費完了通知処理:成功（ポイント追加後） --- ProductID:" + purchase.getSku());
						appendLog("PLAYへの消費完了通知処理:成功（ポイント追加後）---ProductID:" + purchase.getSku());
						isSuccess = IABCommon.PLAY_STATUS_UNLOCK;
					} else {

						// Any other failure reports the item as still locked, with the Play
						// response code as the error code.
						LogWrapper.logError(">>>>>> Playストアの消費完了通知処理:失敗 ---> 理由:" + result.getMessage());
						isSuccess = IABCommon.PLAY_STATUS_LOCK;
						errorCode = responseCode;
					}

					// The sequence ID comes from the preference written by startPurchaseSequence;
					// an empty value is sent as null.
					String sequences = prefUtil.getDataByString("sequence");
					if (sequences != null && sequences.length() > 0) {
						sequenceID = sequences;
						sequences = null;
					} else {
						sequenceID = null;
						sequences = null;

					}
					String urlPrefix = "";
					urlPrefix = new IABCommon(appConfig.getModeIAB()).getURLforSendUnlock();
					HttpRequest request = new ApiCall(appGlobal, 529);
					//f_id 項目
					request.addParam("f_id", prefUtil.getDataByString("f_id"));
					Map<String, String> headersMap = new HashMap<>();
					headersMap.put(String.valueOf(IABCommon.BODY_KEY_EVENT), String.valueOf(IABCommon.EVENT_VAL_UNLOCK_RESULT));
					headersMap.put(String.valueOf(IABCommon.BODY_KEY_SEQUENCE_ID), sequenceID);
					headersMap.put(String.valueOf(IABCommon.BODY_KEY_LOCK_TOKEN), purchase.getToken());
					headersMap.put(String.valueOf(IABCommon.BODY_KEY_LOCK_STATUS), String.valueOf(isSuccess));
					headersMap.put(String.valueOf(IABCommon.BODY_KEY_ERROR_CODE), String.valueOf(errorCode));
					if (result.getMessage() != null)
						headersMap.put(String.valueOf(IABCommon.BODY_KEY_ERROR_MSG), String.valueOf(result.getMessage()));
					for (Map.Entry<String, String> m : headersMap.entrySet()) {
						LogWrapper.logDebug("POST --- BODY - KEY:" + (String)m.getKey() + " / VAL:" + (String)m.getValue());
						request.addHeader((String) m.getKey(), (String) m.getValue());
					}
					request.getJson(urlPrefix, new HttpRequest.ResponseListener() {
						@Override
						public void onEvent(HttpRequest.HttpResult result) {
							if (result == null) {
								return;
							}

							LogWrapper.logDebug(">>>>> iab_unlocked.php Response: " + result.getText());
							// Only reached when the server answered. A purchase marked pending
							// above resumes here, so a new purchase waits until the unlock report
							// has completed.
							if (hasPendingPurchase && pendingSku.length() > 0) {

								LogWrapper.logDebug(">>>>> 消費処理:完了 --> 新規課金: 開始");
								startPurchaseSequence(); //--- 待機中の新規購入を開始

							}
						}
					});
				}

			};
	/** 複数消費処理終了ハンドラ */
	IabHelper.OnConsumeMultiFinishedListener consumeMultiFinishedListener =
			new IabHelper.OnConsumeMultiFinishedListener() {

				@Override
				public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {

					// Pairs each purchase with the result at the same index. Response 0 counts as
					// unlocked and anything else as locked. Each item is reported separately
					// through sendUnlockResult, with its own sequence ID and token.
					LogWrapper.logDebug("消費通知が終了した（複数処理） - Purchase: " + purchases + ", result: " + results);
					appendLog("消費通知が終了した（複数処理） - Purchase: " + purchases + ", result: " + results);
					hasPendingPurchase = false;
					pendingSku = null;

					if (purchases == null) return;
					if (results == null) return;
					int all = purchases.size();
					for (int i = 0; i < all; i++) {

						Purchase purchase = purchases.get(i);
						String sku = purchase.getSku();
						String token = purchase.getToken();
						String seqID = purchase.getSeqId();
						IabResult ir = results.get(i);
						int responseCode = ir.getResponse();
						String message = ir.getMessage();
						int isSuccess = IABCommon.PLAY_STATUS_LOCK;
						if (responseCode == 0) isSuccess = IABCommon.PLAY_STATUS_UNLOCK;
						LogWrapper.logDebug("token:" + token);
						LogWrapper.logDebug("productId:" + sku);
						LogWrapper.logDebug("seqId:" + seqID);
						LogWrapper.logDebug("responseCode:" + responseCode);
						LogWrapper.logDebug("message:" + message);
						LogWrapper.logDebug("result_try:" + isSuccess);
						sendUnlockResult(seqID, token, isSuccess, responseCode, message);
					}
				}

			};

	/* --===　ここまで課金システム受信処理 ---------------------------------------===*/
	/* --===　ここから課金システム送信処理 ---------------------------------------===*/

	/**
	 * シーケンスIDを取得し、新規課金の購入フローを開始する
	 */
	public void startPurchaseSequence() {

		// Starts only when hasPendingPurchase is set. With no pendingSku, it falls back to the
		// "productid" preference and stops if that is empty or "zzz". It then asks the server for
		// a sequence ID for the product and, in the response, hands the ID to startPurchase.
		LogWrapper.logDebug("新規課金購入シーケンス開始 --> ProductID:" + pendingSku);
		if (!hasPendingPurchase) return;
		String pSKU = pendingSku;
		if (pSKU == null || pSKU.length() <= 0) {

			pSKU = prefUtil.getDataByString("productid");
			if (pSKU == null || pSKU.length() <= 0 || pSKU.equals("zzz")) {
				return;
			}
			pendingSku = pSKU;
		}
		String urlPrefix = "";
		urlPrefix = new IABCommon(appConfig.getModeIAB()).getURLforGetSequenceID();
		HttpRequest request = new ApiCall(appGlobal, 529);
		request.addParam("f_id", prefUtil.getDataByString("f_id"));
		Map<String, String> headersMap = new HashMap<>();
		headersMap.put(String.valueOf(IABCommon.BODY_KEY_EVENT), String.valueOf(IABCommon.EVENT_VAL_NEWPURCHASE));
		headersMap.put(String.valueOf(IABCommon.BODY_KEY_PRODEUCT_ID), pendingSku);
		for (Map.Entry<String, String> m : headersMap.entrySet()) {
			LogWrapper.logDebug("POST --- BODY - KEY:" + (String)m.getKey() + " / VAL:" + (String)m.getValue());
			request.addHeader((String) m.getKey(), (String) m.getValue());
		}
		request.cancelOnLegacy();
		request.getJson(urlPrefix, new HttpRequest.ResponseListener() {

			@Override public void onEvent(HttpRequest.HttpResult result) {
				if (result == null) {
					return;
				}
				LogWrapper.logDebug(">>>>> getSequenceID Response: " + result.getText());
				appendLog(">>>>> getSequenceID Response: " + result.getText());

				String resultJSON = result.getText();
				if (resultJSON == null) return;

				try {
					JSONObject jobj = new JSONObject(resultJSON);
					String sequence = jobj.getString(IABCommon.JSON_KEY_SEQUENCE_ID);
					// When the returned sequence is empty or "zzz", the purchase still goes ahead
					// only if the result code equals RESPONSE_CODE_COMPLETE; any other code stops
					// here. A missing JSON key throws and is logged.
					if (sequence == null || sequence.length() <= 0 || sequence.equals("zzz")) {
						String errorCode = jobj.getString(IABCommon.JSON_KEY_RESULT_CODE);
						if (!errorCode.equals(String.valueOf(IABCommon.RESPONSE_CODE_COMPLETE))) {
							LogWrapper.logError(">>> サーバー処理エラー - CODE:" + errorCode);
							return;
						}
					}
					String errorMsg = jobj.getString(IABCommon.JSON_KEY_ERROR);
					// Saved so handlePurchaseResult and sendReceipt can attach the same sequence
					// ID when the purchase result comes back.
					prefUtil.setDataByString("sequence", sequence);
					startPurchase(sequence, errorMsg); //--- 新規課金のリクエストへ移行する
				} catch (JSONException e) {
					LogWrapper.logError(">>> JSONパース例外", e);
				}
			}
		});
	}

	/**
	 * 課金購入リクエスト
	 *
	 * @param sequence   課金シーケンスID
	 * @param errorMsg   サーバーから受け取ったエラー項目
	 */
	public void startPurchase(String sequence, String errorMsg) {
		// Uses request code 10001, which onActivityResult routes to handlePurchaseResult.
		// iabHelper must already have been created by initIabHelper.
		iabHelper.launchPurchaseFlow(BrowserActivity.this,
									pendingSku,
									10001,
									purchaseFinishedListener,
									sequence, errorMsg);
	}

	/**
	 * サーバーから取得したロック情報で購入を消費し、ロックを解除する
	 *
	 * @param lockInfo アンロック情報
	 */
	public void consumeLockedPurchase(String lockInfo) {

		// Builds an "inapp" Purchase from the lock JSON returned by requestLockToken and consumes
		// it with consumeFinishedListener. Empty input or unparseable JSON returns without action.
		int i_key = 0;
		Purchase purchase = null;
		if (lockInfo == null || lockInfo.length() <= 0) return;

		try {
			purchase = new Purchase("inapp", lockInfo);
		} catch (JSONException e) {
			LogWrapper.logError("!!! Lock解除用にPurchase生成してたら例外", e);
			return;
		}
		String work = purchase.toString();
		if (work != null && work.length() > 0) {

			try {
				// An IllegalStateException from consumeAsync is caught: the helper is disposed and
				// the consume is dropped.
				iabHelper.consumeAsync(i_key, purchase, consumeFinishedListener);
			} catch (IllegalStateException ise) {

				LogWrapper.logError("!!! 他の非同期処理が走っていたから例外", ise);

				if (iabHelper != null) {
					iabHelper.dispose();
					iabHelper = null;
				}
				return;
			}
		}
	}
	/* --===　ここまで課金システム送信処理 ---------------------------------------===*/

	/** クッキーを設定し直し、クッキーヘッダーを作り直す */
	protected void refreshCookieHeaders() {
		LogWrapper.logDebug("@-@ reCookieSetAndCreateHeader");
		// The shared map is cleared and refilled in place, so any code holding the cookieHeaders
		// reference sees the new values. Below API 17 nothing is refreshed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {

			cookieHeaders.clear();
			HashMap<String, String> hashMap = buildCookieMap();
			cookieHeaders.putAll(hashMap);
		}
	}

	/** 表示中のダイアログを閉じる **/
	public void dismissDialog() {
		LogWrapper.logDebug("START");
		if (dialog != null) {

			if (dialog.isShowing()) {
				LogWrapper.logDebug("ダイアログ閉じる");
			}
			dialog.dismiss();
			dialog = null;
		}
	}

	/** 画像編集・カメラの画面をすべて閉じてWebViewを表示する */
	public void closeOverlayViews() {

		// Stops and closes a camera overlay or dismisses and removes an editor, then restores the
		// WebView with its action bar and closes the source chooser. loadWebUrl calls this first,
		// so navigation never leaves an overlay on top of the page.
		View overlayView = getCurrentOverlayView();

		if (overlayView != null && overlayView instanceof CameraView) {
			CameraView cameraView = (CameraView)overlayView;
			cameraView.stopEditing();
			cameraView.closeImmediately();
		}
		if (overlayView != null && overlayView instanceof PhotoEditLayout) {
			PhotoEditLayout photoEditView = (PhotoEditLayout)overlayView;
			photoEditView.dismissDialog();
			photoEditView.removeSelf();
		}

		setWebViewVisibility(View.VISIBLE);
		if (photoSourceDialog != null) {
			photoSourceDialog.dismissDialog();
		}
	}

	/** 共有設定に値を保存する */
	public void setPrefFromWeb(String key, String word) {
		LogWrapper.logDebug("@@ setSharedPreferenceApi START");
		try {
			// Any exception from the preference write is logged and swallowed, so a failed write
			// does not reach the caller.
			prefUtil.setDataByString(key, word);
		} catch (Exception e) {

			LogWrapper.logDebug("setSharedPreferenceApi Error!! : " + e.getMessage());
		}
	}

	/** オーバーレイ表示権限の許可画面を開く */
	public void requestOverlayPermission() {
		// Only from Android M on. The result returns on request 61, where onActivityResult calls
		// the page's updatePermissionText() in JavaScript. A device without that settings screen
		// only logs.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			Intent iocIntent = new Intent(
					Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
					Uri.parse("package:" + getPackageName()));
			try {
				startActivityForResult(iocIntent, 61);
			} catch (ActivityNotFoundException cause) {

				LogWrapper.logError("オーバーレイ表示権限許可画面を開く Activity が存在しない端末っぽい", cause);
			}
		}
	}

	/** WebViewの表示状態とアクションバーの表示を切り替える */
	public void setWebViewVisibility(int visivle) {

		// The action bar follows the WebView: it is shown only for View.VISIBLE, and both GONE and
		// INVISIBLE hide it.
		View surfaceView = findViewById(R.id.webview);

		surfaceView.setVisibility(visivle);
		ActionBar bar = getActionBar();
		if (bar == null) return;
		if (visivle == View.VISIBLE) {
			bar.show();
		} else {
			bar.hide();
		}
	}

	/** 撮影・ギャラリー選択ダイアログを表示する */
	public void showPhotoSourceChooser() {
		// Ordinary photo-upload chooser, opened by syncStampData after the stamp fetch. Code 0
		// leads to the camera (request 80, or the legacy CameraView), and code 1 to the gallery
		// (request 41).
		photoSourceDialog = new PhotoEditDialogs(hostActivity);
		photoSourceDialog.showSourceChoice(new BaseDialog.ChoiceListener() {
			@Override public void onEvent(int code) {
				if (code == 0) {
					checkCameraPermissionForCapture();
				} else if (code == 1) {
					checkStoragePermissionForPick();
				}
			}
		});
	}

	/** Play Store のアプリ内レビューを表示する */
	public void requestAppReview() {
		LogWrapper.logDebug("@@ showReviewApi START");
		// Asks Play for rating info. When that task succeeds, the rating flow is launched on this
		// activity, and its completion is only logged. The separate failure listener on the same
		// task shows a short toast.
		final ReviewManager reviewManager = ReviewManagerFactory.create(this);

		Task<ReviewInfo> request_result = reviewManager.requestReviewFlow();
		request_result
				.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {

					  @Override
					  public void onComplete(Task<ReviewInfo> task) {

						  if (task.isSuccessful()) {

							  ReviewInfo reviewInfo = task.getResult();
							  LogWrapper.logDebug("Review = " + reviewInfo.toString());
							  Task<Void> flow_result =
									  reviewManager.launchReviewFlow(hostActivity, reviewInfo);
							  flow_result
									  .addOnCompleteListener(new OnCompleteListener<Void>() {

											 @Override
											 public void onComplete(Task<Void> task) {

												 LogWrapper.logDebug("投稿後もキャンセル後も呼ばれるらしい");
											 }
										 });
						  } else {
							  LogWrapper.logDebug("Error!");
						  }
					  }
				  });
		request_result.addOnFailureListener(new OnFailureListener() {

			  @Override public void onFailure(Exception reason) {
				  Toast.makeText(BrowserActivity.this, "In-App Request Failed",
						  Toast.LENGTH_SHORT).show();
			  }
		  });
	}
	/** 指定URLをWebViewに表示する（nullなら開始画面） */
	public void loadWebUrl(String requestUrl) {

		LogWrapper.logError("urllink: " + requestUrl);
		closeOverlayViews();
		String url = requestUrl;
		// A null argument loads startUrl. Overlays are closed first so the new page is not hidden
		// behind an editor or camera.
		if (url == null) url = startUrl;
		LogWrapper.logDebug("@ showWebView : " + url);
		webView.loadUrl(url);
	}

	/** ログイン状態を送信サービスへ通知する */
	void notifyStatusLogin() {
		// Starts StayStatusSendService with exec_mode "2" and status "1"; notifyStatusLogoff sends
		// status "2" from onStop. From Oreo on startForegroundService is used, since background
		// service starts are restricted there.
		LogWrapper.logDebug("@%%@ statusChangeLogin");
		Intent serviceIntent = new Intent(this, StayStatusSendService.class);
		serviceIntent.putExtra("exec_mode", "2");
		serviceIntent.putExtra("status", "1");
		String log = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			startForegroundService(serviceIntent);
			log = "@%%@ statusChangeLogin 1";
		} else {
			startService(serviceIntent);
			log = "@%%@ statusChangeLogin 2";
		}
		LogWrapper.logDebug(log);
	}

	/** ログオフ状態を送信サービスへ通知する */
	void notifyStatusLogoff() {
		LogWrapper.logDebug("@%%@ statusChangeLOGOFF");
		Intent serviceIntent = new Intent(this, StayStatusSendService.class);
		serviceIntent.putExtra("exec_mode", "2");
		serviceIntent.putExtra("status", "2");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			LogWrapper.logDebug("@%%@ statusChangeLOGOFF 1");
			startForegroundService(serviceIntent);
		} else {
			startService(serviceIntent);
		}
	}

	/** 端末情報をクッキーに設定し、同じ情報のHashMapを作成する */
	public HashMap<String, String> buildCookieMap() {
		// Each available value is written both as a cookie "key=value" followed by cookieDomain
		// for cookieUrl and as an entry in the returned map. A value that is null is skipped in
		// both places. After all values, cookies are flushed (API 21+) or synced through
		// CookieSyncManager.
		CookieSyncManager syncManager = null;
		String str = null;

		int sdkLevel = Build.VERSION.SDK_INT;
		LogWrapper.logDebug("@-@ BrowserActivity cookieSet");

		/** 設定されるヘッダーの保持用*/
		HashMap<String, String> headers = new HashMap<String, String>();
		/** 端末固有情報クラスの生成 */
		DeviceInformation deviceInfo = new DeviceInformation(this);

		// CookieSyncManager must exist below API 21, because the sync at the end of this method
		// calls getInstance().
		if (sdkLevel < Build.VERSION_CODES.LOLLIPOP) {

			CookieSyncManager.createInstance(this);
		}

		CookieManager cookieManager = null;

		/** アプリケーションパッケージ名 */
        str = "com.elverio.asobo.browser4";

        String cookie_str = null;
		// The package name is always sent, so the map and cookie jar hold at least app_name,
		// scheme_q and iab_ver even when every device query returns null.
		cookie_str =    "app_name=" + str +
				cookieDomain;
		cookieManager = null;
        cookieManager = CookieManager.getInstance();
        cookieManager.setCookie(cookieUrl,  cookie_str);
		headers.put("app_name", str);

		str = deviceInfo.getAndroidId();
		if (str != null) {

			cookie_str = null;
			cookie_str =
					"a_id=" +
							str +
			cookieDomain;
			cookieManager = null;
			cookieManager = CookieManager.getInstance();
			cookieManager.setCookie(cookieUrl, cookie_str);

			headers.put("a_id", str);
		}

		str = String.valueOf(deviceInfo.getSerialNumberForUser());
		if (str != null) {

			cookie_str = null;
			cookie_str =
					"s_num=" +
							str +
			cookieDomain;
			cookieManager = null;
			cookieManager = CookieManager.getInstance();
			cookieManager.setCookie(cookieUrl, cookie_str);
			headers.put("s_num", str);
		}

		/** ユーザー名 */
		str = deviceInfo.getSystemUser();
		if (str != null) {

			cookie_str = null;
			cookie_str =
					"s_user=" +
							str +
			cookieDomain;
			cookieManager = null;
			cookieManager = CookieManager.getInstance();
			cookieManager.setCookie(cookieUrl, cookie_str);
			headers.put("s_user", str);
		}

		str = deviceInfo.getMyUid();
		if (str != null) {

			cookie_str = null;
			cookie_str =
					"my_uid=" +
							str +
			cookieDomain;
			cookieManager = null;
			cookieManager = CookieManager.getInstance();
			cookieManager.setCookie(cookieUrl, cookie_str);
			headers.put("my_uid", str);
		}

		String my_imei = deviceInfo.getIMEI();
		LogWrapper.logDebug("imei = " + my_imei);
		if (my_imei != null) {

			cookie_str = null;
			cookie_str =
							"d_id=" +
							my_imei +
			cookieDomain;
			cookieManager = null;
			cookieManager = CookieManager.getInstance();
			cookieManager.setCookie(cookieUrl, cookie_str);
			headers.put("d_id", my_imei);
		}

		String my_origin = deviceInfo.getOriginalIMEI();
		LogWrapper.logDebug("originalIMEI = " + my_origin);
		if (my_origin != null) {

			cookie_str = null;
			cookie_str =
                        "d_ori=" + my_origin +
			cookieDomain;
			cookieManager = null;
			cookieManager = CookieManager.getInstance();
			cookieManager.setCookie(cookieUrl, cookie_str);
			headers.put("d_ori", my_origin);
		}

		str = deviceInfo.getBuildSerial();
		if (str != null) {

            cookie_str = null;
			cookie_str =
							"ds_id=" + str +
			cookieDomain;
			cookieManager = null;
            cookieManager = CookieManager.getInstance();
            cookieManager.setCookie(cookieUrl, cookie_str);
            headers.put("ds_id", str);
		}

		str = deviceInfo.getDateAdd();
		if (str != null) {

            cookie_str = null;
			cookie_str =
							"dateadd=" + str +
			cookieDomain;
			cookieManager = null;
            cookieManager = CookieManager.getInstance();
            cookieManager.setCookie(cookieUrl, cookie_str);
            headers.put("dateadd", str);
		}

		str = deviceInfo.getDeviceSoftVer();
		if (str != null) {

            cookie_str = null;
			cookie_str =
							"s_ver=" + str +
			cookieDomain;
			cookieManager = null;
            cookieManager = CookieManager.getInstance();
            cookieManager.setCookie(cookieUrl, cookie_str);
            headers.put("s_ver", str);
		}

		/** SIMカードのシリアルNO.*/
		str = deviceInfo.getSIMSerial();
		// This SIM value uses the same "s_num" key as the serial number above. When both are
		// present, the later cookie and map entry carry the SIM value.
		if (str != null) {

            cookie_str = null;
			cookie_str =
							"s_num=" + str +
			cookieDomain;
			cookieManager = null;
            cookieManager = CookieManager.getInstance();
            cookieManager.setCookie(cookieUrl, cookie_str);
            headers.put("s_num", str);
		}

		str = deviceInfo.getSubscriberID();
		if (str != null) {

            cookie_str = null;
			cookie_str =
							"s_id=" + str +
			cookieDomain;
			cookieManager = null;
            cookieManager = CookieManager.getInstance();
            cookieManager.setCookie(cookieUrl, cookie_str);
            headers.put("s_id", str);
		}

		/** アプリケーションのバージョン情報 */
		str =	deviceInfo.getAppVersion(false);
		if (str != null) {

			cookie_str = null;
			cookie_str =
					"version=" + str +
					cookieDomain;
			cookieManager = null;
			cookieManager = CookieManager.getInstance();
			cookieManager.setCookie(cookieUrl, cookie_str);
			headers.put("version", str);
		}

		/** システム時刻 */
		str = deviceInfo.getNowDateByString();
		if (str != null) {

			cookie_str = null;
			cookie_str =
					"t_str=" + str +
							cookieDomain;
			cookieManager = null;
			cookieManager = CookieManager.getInstance();
			cookieManager.setCookie(cookieUrl, cookie_str);
			headers.put("t_str", str);
		}


		/** システム時刻を暗号化した文字列 */
		String enc_time = EncryptByOrigin.encriptionStr(str);
		if (enc_time != null) {

			cookie_str = null;
			cookie_str =
					"t_enc=" + enc_time +
							cookieDomain;
			cookieManager = null;
			cookieManager = CookieManager.getInstance();
			cookieManager.setCookie(cookieUrl, cookie_str);
			headers.put("t_enc", enc_time);
		}

		/** 起動スキームの遷移パス */
		if (schemePart != null) {
			cookie_str = null;
			cookie_str =
					"scheme_q=" + schemePart +
							cookieDomain;
            LogWrapper.logDebug("******** scheme_q: " + cookie_str);
			cookieManager = null;
			cookieManager = CookieManager.getInstance();
			cookieManager.setCookie(cookieUrl, cookie_str);
			headers.put("scheme_q", schemePart);
		} else {
			/// スキーム起動文字列がない場合は "0" を渡す
			cookie_str = null;
			cookie_str = "scheme_q=" + "0" +
					cookieDomain;
			cookieManager = null;
			cookieManager = CookieManager.getInstance();
			cookieManager.setCookie(cookieUrl, cookie_str);
			headers.put("scheme_q", "scheme_q=0");

		}

		str = deviceInfo.getBrand();
		if (str != null) {

			cookie_str = null;
			cookie_str = "ad_brand=" + str + cookieDomain;
			cookieManager = null;
			cookieManager = CookieManager.getInstance();
			cookieManager.setCookie(cookieUrl, cookie_str);
			headers.put("ad_brand", str);

		}

		str = deviceInfo.getOsVersion(true);
		if (str != null) {

			cookie_str = null;
			cookie_str = "ad_release=" + str + cookieDomain;
			cookieManager = null;
			cookieManager = CookieManager.getInstance();
			cookieManager.setCookie(cookieUrl, cookie_str);
			headers.put("ad_release", str);

		}

		/** 端末種別 */
		str = deviceInfo.getDeviceKind();
		if (str != null) {

			cookie_str = null;
			cookie_str = "ad_kind=" + str + cookieDomain;
			cookieManager = null;
			cookieManager = CookieManager.getInstance();
			cookieManager.setCookie(cookieUrl, cookie_str);
			headers.put("ad_kind", str);

		}
		/** 端末モデル */
		str = deviceInfo.getModel();
		if (str != null) {

			cookie_str = null;
			cookie_str = "ad_model=" + str + cookieDomain;
			cookieManager = null;
			cookieManager = CookieManager.getInstance();
			cookieManager.setCookie(cookieUrl, cookie_str);
			headers.put("ad_model", str);

		}
		/** 製造元メーカー */
		str = deviceInfo.getManufacturer();
		if (str != null) {

			cookie_str = null;
			cookie_str = "ad_manufact=" + str + cookieDomain;
			cookieManager = null;
			cookieManager = CookieManager.getInstance();
			cookieManager.setCookie(cookieUrl, cookie_str);
			headers.put("ad_manufact", str);
		}

		/** Android API レベル */
		str = deviceInfo.getAPILevel();
		if (str != null) {

			cookie_str = null;
			cookie_str = "adkapi=" + str + cookieDomain;
			cookieManager = null;
			cookieManager = CookieManager.getInstance();
			cookieManager.setCookie(cookieUrl, cookie_str);
			headers.put("adkapi", str);

		}
		/** MACアドレス */
		str = deviceInfo.getMACAddress();
		if (str != null) {

			cookie_str = null;
			cookie_str = "macadrs=" + str + cookieDomain;
			cookieManager = null;
			cookieManager = CookieManager.getInstance();
			cookieManager.setCookie(cookieUrl, cookie_str);
			headers.put("macadrs", str);

		}
		str = deviceInfo.getTimeAdd();
		if (str != null) {

			cookie_str = null;
			cookie_str = "timeadd=" + str + cookieDomain;
			cookieManager = null;
			cookieManager = CookieManager.getInstance();
			cookieManager.setCookie(cookieUrl, cookie_str);
			headers.put("timeadd", str);

		}
		/** 保存済みのリファラ */
        SharedPreferences ref_sp = getSharedPreferences("SharedNameRef", Context.MODE_PRIVATE);
		str = null;
		if (ref_sp != null) {
			str = ref_sp.getString("SharedKeyRef", null);
		}
		if (str != null) {

			cookie_str = null;
			cookie_str =
					"andnb="+str +
							cookieDomain;
			cookieManager = null;
			cookieManager = CookieManager.getInstance();
			cookieManager.setCookie(cookieUrl, cookie_str);
			headers.put("andnb", str);

		}

		/** インストールリファラ */
        PlayInstallReferrer googleRefer = PlayInstallReferrer.getInstance();
        // The install referrer is added only when PlayInstallReferrer already holds details; an
        // exception while reading it is logged and skipped.
        if (googleRefer.hasReferrerDetails()) {
			try {
				str = googleRefer.getReferrerDetails().getInstallReferrer();
				if (str != null) {

					cookie_str = null;
					cookie_str =
									"andnb2="+str +
					cookieDomain;
					cookieManager = null;
					cookieManager = CookieManager.getInstance();
					cookieManager.setCookie(cookieUrl, cookie_str);
					headers.put("andnb2", str);
				}
			} catch (Exception e) {
				LogWrapper.logDebug(e.getMessage());
			}
		}

		/** iab version **/
		cookie_str = null;
		cookie_str = "iab_ver=3" + cookieDomain;
		cookieManager = null;
		cookieManager = CookieManager.getInstance();
		cookieManager.setCookie(cookieUrl, cookie_str);
		headers.put("iab_ver", "3");
		/** 端末のキャリア **/
		str = deviceInfo.getCarrierByNativeCode();

		// The carrier name is sent only when a non-empty carrier code was found, so carrier never
		// appears without carrier_code.
		if (!(str == null || str.equals(""))) {

			cookie_str = null;
			cookie_str = "carrier_code=" + str + cookieDomain;
			cookieManager = null;
			cookieManager = CookieManager.getInstance();
			cookieManager.setCookie(cookieUrl, cookie_str);
			headers.put("carrier_code", str);

			str = deviceInfo.getSimOperatorName();

			if (str != null) {

				cookie_str = null;
				cookie_str = "carrier=" + str + cookieDomain;
				cookieManager = null;
				cookieManager = CookieManager.getInstance();
				cookieManager.setCookie(cookieUrl, cookie_str);
				headers.put("carrier", str);
			}
		}
		str = deviceInfo.getThisAppStoreIs();
		if (str != null) {

			cookie_str = null;
			cookie_str = "app_from=" + str + cookieDomain;
			cookieManager = null;
			cookieManager = CookieManager.getInstance();
			cookieManager.setCookie(cookieUrl, cookie_str);
			headers.put("app_from", str);

		}

		// On API 21+ flush writes the cookies to storage before the WebView loads; older APIs use
		// the CookieSyncManager created at the top.
		if (sdkLevel >= Build.VERSION_CODES.LOLLIPOP) {
			cookieManager.flush();
		} else {
			syncManager = CookieSyncManager.getInstance();
			syncManager.sync();
		}


		/* HashMapの中身を確認 **/
		if (appConfig.getModeStatus() == 100) {
			LogWrapper.logDebug("--- 基礎情報 HashMap ---");
			for (Map.Entry<String, String> entry : headers.entrySet()) {
				LogWrapper.logDebug("KEY:" + (String)entry.getKey() + " / VAL:" + (String)entry.getValue());
			}
		}
		return headers;
	}

	/** ダイアログの選択結果 */
	@Override public void callbackDialog(int option_id, int which_ok, String url) {
		// Option 2 is the push dialog that onNewIntent creates with createDialog(2, pushData); OK
		// loads the first URL with "?" and the given query appended. Option 3 finishes the
		// activity on OK. Other buttons and options do nothing.
		LogWrapper.logDebug("dialogCode: " + option_id);
		LogWrapper.logDebug("resId     : " + which_ok);
		LogWrapper.logDebug("url       : " + url);
		if (option_id == 2) {
			if (which_ok == R.string.ok) {
				String firsturl = appConfig.getAxsFirstURL(); // トップページを表示
				firsturl = firsturl + "?" + url;
				loadWebUrl(firsturl);
			}
		} else if (option_id == 3) {
			if (which_ok == R.string.ok) {
				finish();
			}
		}
	}

	/**
	 * バックキーの処理
	 */
	@Override public boolean dispatchKeyEvent(KeyEvent event) {
		LogWrapper.logDebug("START");
		// On a back press, an open editor or camera gets the event and it is consumed. While the
		// permission overlay from PermissionActivity is shown, the event is declined. Otherwise
		// the WebView goes back when it can, any dialog is closed, and the key is consumed, so
		// back never finishes the activity.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
				case KeyEvent.KEYCODE_BACK:
					if (hasOverlayViews() == true) {

						View photoLayout = getCurrentOverlayView();
						if (photoLayout instanceof PhotoEditLayout) {

							((PhotoEditLayout)photoLayout).requestClose();
						}

						if (photoLayout instanceof CameraView) {

							((CameraView)photoLayout).exit();
						}
						return true;
					}
					if (super.isOverlayShown()) {
						LogWrapper.logDebug("パーミッションのダイアログが表示されています。");
						return false;
					}
					if (webView.canGoBack()) {
						webView.goBack();
					}
					dismissDialog();
					return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	/** acosys向けに画像をアップロードする */
	public void uploadBitmapWithEffects(Bitmap bitmap) {
		// Acosys upload: the same fields as uploadBitmap, plus acosysParam from the acosys: URL as
		// the document ID. These fields are set by shouldOverrideUrlLoading before the chooser
		// opens.
		PhotoUploader uploader = new PhotoUploader(this);
		uploader.setPhotoId(photoUpId);
		uploader.setSource(photoUpReturnUrl);
		uploader.setToastEnabled(toastFlag);
		uploader.setPageTitle(reloadFlag);
		uploader.setExtra(photoUpUrl);
		uploader.setDocumentId(acosysParam);
		uploader.uploadAcosys(bitmap);

	}

	/** 画像をアップロードする */
	public void uploadBitmap(Bitmap bitmap) {

		// The ID, return URL, toast flag, reload flag and target URL come from the last photoup:
		// URL, so a later photoup: click before upload changes what is sent.
		PhotoUploader uploader = new PhotoUploader(this);
		uploader.setPhotoId(photoUpId);
		uploader.setSource(photoUpReturnUrl);
		uploader.setToastEnabled(toastFlag);
		uploader.setPageTitle(reloadFlag);
		uploader.setExtra(photoUpUrl);
		uploader.uploadAsobo(bitmap);
	}

	/** URLが checkin の場合、SEDを保存して送信サービスを起動する */
	public void handleCheckinQuery(String url) {
		// Acts only when the URL's "func" parameter is "checkin" and its "sed" parameter is
		// non-empty. The sed is then stored in preferences and in userSed, and
		// StayStatusSendService starts with exec_mode "1". Parse errors are logged, and the URL is
		// otherwise left to the caller.
		if (url != null && url.length() > 0) {
			String query_key = null;
			try {
				query_key = Uri.parse(url).getQueryParameter("func");
				LogWrapper.logDebug("func の存在を確認 ---> query_key: " + query_key);
			} catch (Exception e) {

				LogWrapper.logError("URIパース生成時にエラー発生 - 対象文字列:" + url + " / 例外:" + e.getMessage(), e);
			}
			if (query_key != null && query_key.length() > 0 && query_key.equals("checkin")) {
				try {
					userSed = Uri.parse(url).getQueryParameter("sed");
					LogWrapper.logDebug("func の存在を確認 ---> user_sed: " + userSed);
					if (userSed == null) return;
					if (userSed.length() <= 0) return;
					prefUtil.setDataByString("sed", userSed);
				} catch (Exception e) {

					LogWrapper.logError("URIパース生成時にエラー発生 - 対象文字列:" + url + " / 例外:" + e.getMessage(), e);
				}
				if (userSed != null && userSed.length() > 0) {

					Intent statusChange = new Intent(this, StayStatusSendService.class);
					statusChange.putExtra("exec_mode", "1");
					startService(statusChange);
				}
			}
		}
	}

	/** アップロード結果に応じて画面を戻し、必要ならリロードする */
	public void reloadAfterResult(String a, String b,String c,String d) {
		if (a.equals("1") ||
				a.equals("99") ||
				a.equals("<br />")) {
			setWebViewVisibility(View.VISIBLE);
			View photoLayout = getCurrentOverlayView();
			if (photoLayout instanceof CameraView) {

				((CameraView)photoLayout).closeImmediately();
			}
			if (photoLayout instanceof PhotoEditLayout) {

				((PhotoEditLayout)photoLayout).removeSelf();
			}
			LogWrapper.logDebug("onActivityResult RELOAD_URL -> " + b + "," + c + "," + d);
			if (b != null && b.equals("true")) {

				if (!d.equals("")) {

					webView.loadUrl(d);
				} else {

					webView.loadUrl(c);
				}
			}
		}
	}


	/** Firebaseにイベントを送信する */
	public void logFirebaseEvent(String eventName) {
		// Sends the event with the device's Android ID and UID as parameters; any failure,
		// including one from DeviceInformation, is logged and swallowed.
		LogWrapper.logDebug("@@ firebaseEventApi START");
		try {
			DeviceInformation deviceInfo = new DeviceInformation(this);

			Bundle bundle = new Bundle();
			bundle.putString("a_id", deviceInfo.getAndroidId());
			bundle.putString("u_id", deviceInfo.getMyUid());
			firebaseAnalytics.logEvent(eventName, bundle);
		} catch (Exception e) {
			LogWrapper.logDebug("FirebaseEventApi Error!! : " + e.getMessage());
		}
	}


	/**
	 * Routes every returned screen by request code: 61 overlay permission, 71 Play services
	 * update, 51 file chooser, 80 and 32 camera, 11 and 12 media upload, 31 MenuActivity, 10001
	 * purchase, 41 and 33 gallery, 9999 WebView restore.
	 */
	@Override protected void onActivityResult(int requestCode, int resCode, Intent data) {
		int SDK_INT = android.os.Build.VERSION.SDK_INT;
		super.onActivityResult(requestCode, resCode, data);
		LogWrapper.logError("@-@ *******onActivityResult*******");
		LogWrapper.logDebug("RequestCode -> " + requestCode + " / resCode-> " + resCode + " / Intent -> " + data);
		if (requestCode == 61) {
			webView.loadUrl("javascript:updatePermissionText();");
			return;
		}
		if (requestCode == 71) { // GooglePlay更新画面からの戻り
			LogWrapper.logError("GooglePlaySrvice 更新ダイアログの戻り");
			return;
		}
		/** ファイル選択の結果 */
		if (requestCode == 51) {

			// From Lollipop on, the result goes to filePathCallback from onShowFileChooser. The
			// callback must receive a value, null on cancel, and then be cleared; otherwise the
			// WebView cannot open a chooser again.
			if (SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

				if (filePathCallback == null) {
					super.onActivityResult(requestCode, resCode, data);
					return;
				}
				Uri[] images = null;
				if (resCode == Activity.RESULT_OK) {

					String dataString = data.getDataString();
					if (dataString != null) {

						images = new Uri[] {Uri.parse(dataString) };
					}
				}


				filePathCallback.onReceiveValue(images);
				filePathCallback = null;

			} else {


				if (uploadCallback == null) {
					super.onActivityResult(requestCode, resCode, data);
					return;
				}
				Uri result = null;
				if (resCode == Activity.RESULT_OK && data != null) {

					result = data.getData();
				}
				uploadCallback.onReceiveValue(result);
				uploadCallback = null;

			}
		}
		// Request 80 is the ordinary camera intent. On success, the full image at photoFilePath is
		// decoded, turned upright by its EXIF matrix and opened in an editor with its flag false.
		// On cancel the WebView comes back.
		if (requestCode == 80) {
			LogWrapper.logDebug("NewカメラIntentからの戻り");
			if (resCode == Activity.RESULT_OK) {


				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					options.inJustDecodeBounds = false;
					options.inPurgeable = true;
					Bitmap b = BitmapFactory.decodeFile(photoFilePath, options);
					Matrix matrix = getExifRotationMatrix(photoFilePath);

					LogWrapper.logDebug("width = " + b.getWidth());
					LogWrapper.logDebug("height = " + b.getHeight());
					Bitmap rotatedBitmap = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
					RelativeLayout container = findViewById(R.id.top_container);
					container.addView(new PhotoEditLayout(hostActivity, rotatedBitmap, false));
				} else {


					if (data == null) {

						LogWrapper.logDebug("@@ intent null");

					}
					Bundle extras = data.getExtras();
					Bitmap imageBitmap = (Bitmap) extras.get("data");
					if (imageBitmap != null) {

						RelativeLayout container = findViewById(R.id.top_container);
						container.addView(new PhotoEditLayout(hostActivity, imageBitmap, false));
					}
				}
			} else {
				setWebViewVisibility(View.VISIBLE);
			}
		}
		// Request 32 is the acosys camera intent: same decode and rotation as 80, but the editor's
		// flag is true.
		if (requestCode == 32) {
			if (resCode == RESULT_OK) {
				/// 撮影時に指定したパスから画像を Bitmap化
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				options.inJustDecodeBounds = false;
				options.inPurgeable = true;
				Bitmap bitmap = BitmapFactory.decodeFile(photoFilePath, options);
				Matrix matrix = getExifRotationMatrix(photoFilePath);
				Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

                RelativeLayout container = findViewById(R.id.top_container);
				container.addView(new PhotoEditLayout(hostActivity, rotatedBitmap, true));
			} else {
				setWebViewVisibility(View.VISIBLE);
			}
		}


		// Result of MediaUploadActivity; 12 is sent by the videoup: scheme. The page at "LASTURL"
		// is reloaded when "RESPONSE" is "1" or "99".
		if (resCode == Activity.RESULT_OK) {
			switch (requestCode) {

				case 11:
				case 12:

					String responseTxt = data.getStringExtra("RESPONSE");
					String currentURL = data.getStringExtra("LASTURL"); // 直前URL

					if (responseTxt.equals("1") || responseTxt.equals("99")) {

						LogWrapper.logDebug("onActivityResult RELOAD_URL -> " + currentURL);
						webView.loadUrl(currentURL);
					}
					break;
			}
		}
		/** MenuActivity からの戻り */
		if (requestCode == 31) {
			((AppGlobal)this.getApplication()).busy = false;
			// Request 31 is MenuActivity, started by the acosys: scheme below Lollipop;
			// AppGlobal.busy was cleared just above for any result code.
			LogWrapper.logDebug("アコシス戻り、requestCode" + requestCode + "resCode" + resCode);

		}
		// Request 10001 is the Play purchase screen opened by startPurchase; its data goes to
		// handlePurchaseResult.
		if (requestCode == 10001) {

			LogWrapper.logDebug("課金レスポンスだったので処理: 開始");
			handlePurchaseResult(resCode, data);
		}
		/** ギャラリーからの戻り */
		if (requestCode == 41) {
			// Gallery result for request 41. A null bitmap on OK shows "画像取得エラー" and restores the
			// WebView. A picked image opens in an editor with its flag false, and a cancel
			// restores the action bar and WebView.
			Bitmap imageBitmap = new BitmapUtils(this).loadFromIntent(data);
			if (resCode == Activity.RESULT_OK) {

				if (imageBitmap == null) {
					Toast mToast = Toast.makeText(appContext, "画像取得エラー", Toast.LENGTH_SHORT);
					mToast.setGravity(Gravity.CENTER, 0, 0);
					mToast.show();
					setWebViewVisibility(View.VISIBLE);
				} else {
					/** Actionbarを消す*/
					ActionBar actionBar = getActionBar();
					if (actionBar != null) {

						actionBar.hide();
					}
					RelativeLayout conteinaer = (RelativeLayout)findViewById(R.id.top_container);
					conteinaer.addView(new PhotoEditLayout(hostActivity, imageBitmap, false));
				}
			} else {
				ActionBar actionBar = getActionBar();
				if (actionBar != null) {

					actionBar.show();
				}
				WebView surfaceView = (WebView)findViewById(R.id.webview);
				surfaceView.setVisibility(View.VISIBLE);
			}
		}

		/** ギャラリーからの戻り（acosys向け） */
		if (requestCode == 33) {

			// Acosys gallery result for request 33: the same handling as 41, except that the
			// editor opens with its flag true.
			Bitmap imageBitmap = new BitmapUtils(this).loadFromIntent(data);
			if (resCode == Activity.RESULT_OK) {

				if (imageBitmap == null) {
					Toast mToast = Toast.makeText(appContext, "画像取得エラー", Toast.LENGTH_SHORT);
					mToast.setGravity(Gravity.CENTER, 0, 0);
					mToast.show();
					setWebViewVisibility(View.VISIBLE);
				} else {
					/** Actionbarを消す*/
					ActionBar actionBar = getActionBar();
					if (actionBar != null) {

						actionBar.hide();
					}
					RelativeLayout container = findViewById(R.id.top_container);
					container.addView(new PhotoEditLayout(hostActivity, imageBitmap, true));
				}
			} else {
				ActionBar actionBar = getActionBar();
				if (actionBar != null) {

					actionBar.show();
				}
				WebView surfaceView = (WebView)findViewById(R.id.webview);
				surfaceView.setVisibility(View.VISIBLE);
			}
		}

		// Request 9999 only brings the WebView and action bar back.
		if (requestCode == 9999) {
			setWebViewVisibility(View.VISIBLE);
		}
	}


	@Override @SuppressLint("AddJavascriptInterface") @TargetApi(17)
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		LogWrapper.logDebug("START");
		// A launch from a notification before SplashActivity has run is sent back through it, and
		// onCreate returns before any layout is set.
		if (PushActionManager.isNotification(getIntent())) {
			LogWrapper.logDebug("通知からの起動シーケンスなので、アプリの起動有無を確認します");
			if (!SplashActivity.isAllowed()) {
				LogWrapper.logDebug("アプリが未起動なので SplashActivity に処理を戻します");
				restartFromSplash();
				return;
			} else {
				LogWrapper.logDebug("アプリが起動済なのでこのまま処理を続けます");
			}
		}
		requestWindowFeature(Window.FEATURE_PROGRESS);
		// The layout must be set before the findViewById calls below and before initCore, which
		// uses hostActivity and views later.
		setContentView(R.layout.browser);
		appGlobal = (AppGlobal)getApplication();
		RelativeLayout container = findViewById(R.id.top_container);
		appGlobal.attachActivity(this, container);
		if (appConfig.getModeStatus() == 100) {
			RelativeLayout logContainer = findViewById(R.id.log_container);
		}

		logView = (EditText)findViewById(R.id.logtracker);


		firebaseAnalytics = FirebaseAnalytics.getInstance(this);

		// initCore must come before the WebView setup: it creates cookieHeaders, prefUtil,
		// startUrl and the push and billing managers that the clients below use.
		initCore();
		Intent newIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		newIntent.setPackage("com.android.vending");

		/** WebViewの設定 */
		webView = (WebView)findViewById(R.id.webview);
		WebSettings webSettings = webView.getSettings();

		webSettings.setBuiltInZoomControls(true);
		webView.setScrollBarStyle(0);
		// JavaScript is needed for the AsoboAppInterface bridge and for the javascript: call made
		// on request 61.
		webView.getSettings().setJavaScriptEnabled(true); // Javascript有効
		webView.getSettings().setDomStorageEnabled(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

			// From Lollipop on, HTTP content is refused inside HTTPS pages.
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		}
		String userAgent = webView.getSettings().getUserAgentString(); // UA
		// The default user agent keeps its text and gains the suffix "_ANDROID44201".
		webView.getSettings().setUserAgentString(userAgent + "_ANDROID44201");
		if (appConfig.getModeStatus() == 100) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				// WebView remote debugging is turned on only when getModeStatus() returns 100 and
				// the API is KitKat or newer.
				WebView.setWebContentsDebuggingEnabled(true); //--- WEBVIEWのデバッグを有効化
			}
		}
		LogWrapper.logDebug("@@ V2 setWebChromeClient ago");
		/** クッキーセット後、cookieHeaders生成 */
		cookieHeaders.clear();
		cookieHeaders.putAll(buildCookieMap());
		webView.setWebChromeClient(new WebChromeClient() {
			/** 進捗表示 */
			@Override public void onProgressChanged(WebView view, int progress) {
				// Page progress 0–100 is scaled to the window's 0–10000 range; for example, 45
				// becomes 4500. The bar is hidden at 100.
				hostActivity.setProgress(progress * 100);
				if (progress == 100) {
					hostActivity.setProgressBarVisibility(false);
				}
			}
			/** ページのファイル選択: 選択画面を開き、結果は requestCode 51 で返す */
			@Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
				// The callback is held until request 51 returns; returning true tells the WebView
				// the app owns the chooser.
				filePathCallback = callback;
				startActivityForResult(params.createIntent(), 51);
				return true;
			}
		});


		webView.setWebViewClient(new WebViewClient() {

			/** ページ読み込み終了時 タイトル表示とSEDの取得 */
			@Override public void onPageFinished(WebView view, String url) {
				LogWrapper.logDebug("url: " + url);
				super.onPageFinished(view, url);
				// After each load the title bar shows the page title and currentUrl is updated.
				// photoup:, acosys: and videoup: later use currentUrl as the page to return to.
				setTitle(webView.getTitle());
				currentUrl = webView.getUrl();
				if (currentUrl != null && currentUrl.contains("sed=")) {
					String[] spa = null;
					String[] spb = null;
					spa = currentUrl.split("\\?");
					for (String a : spa) {
						if (a.contains("sed=")) {
							spb = a.split("\\&");
							for (String b : spb) {
								if (b.startsWith("sed=") && b.length() > 4) {
									userSed = null;
									userSed = b.substring(4);
								}
							}
						}
					}
				}

			}

			/**
			 * ページ読み込み開始時「Now Loading...」
			 */
			@Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
				LogWrapper.logDebug("url: " + url);
				super.onPageStarted(view, url, favicon);
				setTitle("Now Loading...");
				hostActivity.setProgressBarVisibility(true);
			}

			/** エラー処理 */
			@Override public void onReceivedError(WebView view, int errorCode, String description, final String failingUrl) {
				// Older-API error callback. A non-cancelable dialog offers OK, which retries the
				// failing URL when a connected network exists and NetworkChecker allows access,
				// and otherwise goes back.
				LogWrapper.logDebug("url: " + failingUrl);
				LogWrapper.logDebug("description: " + description);
				String titleStr = (String) getText(R.string.cannot_sended_title);
				String msgStr   = (String) getText(R.string.cannot_sended_msg);
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(view.getContext());
				dialogBuilder.setTitle(titleStr);
				dialogBuilder.setMessage(msgStr);
				dialogBuilder.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {

							@Override public void onClick(DialogInterface dlg_if, int bt_which) {
								ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
								NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
								NetworkChecker networkChecker = new NetworkChecker(BrowserActivity.this);
								boolean isPermissionFree = networkChecker.checkNetworkAccess();
								if (activeNetworkInfo != null && activeNetworkInfo.isConnected() && isPermissionFree) {
									webView.loadUrl(failingUrl);
								} else {

									webView.goBack();
								}
							}
						});
						dialogBuilder.setCancelable(false).create().show();
			}


			/** ブラウザエラー */
			@Override @TargetApi(android.os.Build.VERSION_CODES.M) public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				// The request, code and description are logged only when isDebug() is true.
				if (appConfig.isDebug()) {

					Uri url = request.getUrl();
					if (url != null) {
						LogWrapper.logDebug("url: " + url.toString());
					}
					if (error != null) {
						LogWrapper.logDebug("errorCode: " + error.getErrorCode());
					}
					if (error != null) {
						LogWrapper.logDebug("description: " + error.getDescription());
					}
				}

				// From API 23 on, this overload receives errors, and it shows the retry dialog
				// only for the main frame, so failed images or scripts raise no dialog.
				if (request.isForMainFrame()) {

					LogWrapper.logDebug("%%% onRecivedError");
					final String failingUrl = request.getUrl().toString();
					LogWrapper.logDebug("%%% URL = " + failingUrl);
					String titleStr = (String) getText(R.string.cannot_sended_title);
					String msgStr   = (String) getText(R.string.cannot_sended_msg);
					AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(view.getContext());
					dialogBuilder.setTitle(titleStr);
					dialogBuilder.setMessage(msgStr);
					dialogBuilder.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {

								@Override public void onClick(DialogInterface dlg_if, int bt_which) {
									ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
									NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
									NetworkChecker networkChecker = new NetworkChecker(BrowserActivity.this);
									boolean isPermissionFree = networkChecker.checkNetworkAccess();
									if (activeNetworkInfo != null && activeNetworkInfo.isConnected() && isPermissionFree) {
										webView.loadUrl(failingUrl);
									} else {

										webView.goBack();
									}
								}
							});

					dialogBuilder.setCancelable(false).create().show();
				}
			}

			/**
			 * URL中のスキームに応じて処理を振り分ける
			 */
			@Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
				int android_os_build_verson_sdk_int = android.os.Build.VERSION.SDK_INT;
				LogWrapper.logDebug("[shouldOverrideUrlLoading] CALLED - URL: " + url);
				// Checked for every URL before scheme routing, so a checkin link both stores the
				// sed and still loads normally when no scheme matches.
				handleCheckinQuery(url);
				if (url.startsWith("browserto:")) {

					String filterReplaced = url.substring(10);
					Uri parsedUrl = Uri.parse(filterReplaced);
					Intent startIntent = new Intent(Intent.ACTION_VIEW, parsedUrl);
					startActivity(startIntent);
					return true;
				} else if (url.startsWith("mailto:")) { // メーラーで新規メール作成画面へ

					Uri parsedUrl = Uri.parse(url);
					Intent startIntent = new Intent(Intent.ACTION_SENDTO, parsedUrl);
					startActivity(startIntent);
					return true;
				} else if (url.startsWith("tel:")) { // 電話アプリダイヤル画面へ

					Uri parsedUrl = null;
					parsedUrl = Uri.parse(url);
					Intent startIntent = new Intent();
					startIntent.setAction(Intent.ACTION_DIAL);
					startIntent.setData(parsedUrl);
					startActivity(startIntent);
					return true;
				} else if (url.startsWith("acosys:")) {


					// Each acosys: click resets the upload settings to an empty target URL and to
					// toast and reload enabled.
					photoUpUrl = "";
					toastFlag = "true";
					reloadFlag = "true";

					if (android_os_build_verson_sdk_int >= Build.VERSION_CODES.LOLLIPOP) {
						// Seven characters remove "acosys:". The rest becomes acosysParam for
						// uploadBitmapWithEffects, and the current page becomes the return URL.
						acosysParam = url.substring(7);
						photoUpReturnUrl = currentUrl;
						showAcosysPhotoSourceDialog();
					} else {

						// Below Lollipop the parameters go to MenuActivity as "header" with
						// ui_type 2, and the result returns on request 31.
						String headers = url.substring(7);
						Intent menuactivity = new Intent(BrowserActivity.this, MenuActivity.class);
						menuactivity.putExtra("header", headers);
						menuactivity.putExtra("ui_type", 2);
						startActivityForResult(menuactivity, 31);
					}

					return true;
				} else if (url.startsWith("billingto:")) {

					String sku, userID;
					// Example: "billingto:item=p100&user_id=42" becomes "item=p100&user_id=42",
					// giving sku "p100" and user ID "42". The user ID is saved as "f_id", which
					// every billing server call sends.
					url = url.replace("billingto:", "");
					String[] params = url.split("&");
					int l = 0;
					String work = params[l];
					sku = work.replace("item=", "");
					work = null;
					l++;
					work = params[l];
					userID = work.replace("user_id=", "");
					work = null;

					prefUtil.setDataByString("f_id", userID);
					billingManager.purchaseFlow(sku);
					return true;
				} else if (url.startsWith("photoup:")) {


					LogWrapper.logDebug("[photoup] PHOTO_ID -> " + url.substring(8) + " / 現在のURL --> " + currentUrl);
					photoUpUrl = "";
					toastFlag = "true";
					reloadFlag = "true";
					// photoupスキーム内容を & で区切ってString配列に変換
					String[] paramList = url.split("&");
					for (String s : paramList) {
						if (s.contains("photoup:")) {
							photoUpId = s.replaceAll("photoup:", "");
						} else if (s.contains("url=")) {
							// url=URLを取得し、URLデコード
							try {
								photoUpUrl = URLDecoder.decode(s.replaceAll("url=", ""), "UTF-8");
							} catch (UnsupportedEncodingException e) {
								/* Nop */
							}
						} else if (s.contains("toast=")) {
							toastFlag = s.replaceAll("toast=", "");
						} else if (s.contains("reload=")) {
							reloadFlag = s.replaceAll("reload=", "");
						}
					}

					LogWrapper.logDebug("フォトアップmReloadUrl" + photoUpUrl + " ,mToastFlag" + toastFlag + " ,mReloadFlag" + reloadFlag + " ,URL" + url);
					photoUpReturnUrl = currentUrl;
					// The upload does not start here: syncStampData refreshes stamp data, then
					// opens the camera-or-gallery chooser.
					syncStampData();
					return true;
				} else if (url.startsWith("videoup:")) {


					LogWrapper.logDebug("[videoup] VIDEO_ID -> " + url.substring(8) + " / 現在のURL --> " + currentUrl);
					// Only one background upload at a time. While the service runs, a toast asks
					// the user to wait. Otherwise MediaUploadActivity starts with the ID after
					// "videoup:", and its result returns on request 12.
					if (isUploadServiceRunning()) {
						Toast.makeText(getApplicationContext(),
								"バックグラウンドでアップロード中です。\nアップロードが終わるまでお待ち下さい。",
								Toast.LENGTH_LONG).show();
					} else {

						Intent intent_mediaup = new Intent(getApplicationContext(), MediaUploadActivity.class);
						intent_mediaup.putExtra("MEDIA_ID", url.substring(8));
						intent_mediaup.putExtra("SELECTER", 0);
						intent_mediaup.putExtra("TYPE", 2);
						intent_mediaup.putExtra("LASTURL", currentUrl);

						startActivityForResult(intent_mediaup, 12);
					}
					return true;
				} else if (url.startsWith("videoto:")) {

					LogWrapper.logDebug("===== [videoto] SCHEME ---> " + url);
					// Eight characters remove "videoto:", and playVideoUrl's return value decides
					// whether the WebView still handles the URL.
					String videoUrl = url.substring(8); // スキーム"videoto:"を取り除く
					return playVideoUrl(videoUrl);
				} else if (url.startsWith("consumepurchase:")) {

					LogWrapper.logDebug("scheme : consumepurchase");
					consumePendingPurchases();
					return true;
				} else if (url.startsWith("app-prefs:")) {

					// An empty remainder means this app's own package; the details screen opens
					// only if some activity can handle the intent.
					String packageName = url.replace("app-prefs:", "");
					if (packageName.isEmpty()) packageName = appContext.getPackageName();
					Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					intent.setData(Uri.parse("package:" + packageName));
					if (intent.resolveActivity(getPackageManager()) != null) {
						startActivity(intent);
					}
					return true;
				} else if (url.startsWith("app-prefs-notification:")) {


					String packageName = url.replace("app-prefs-notification:", "");
					if (packageName.isEmpty()) {

						packageName = appContext.getPackageName();
					}
					Intent intent = new Intent();
					// Above N_MR1 (API 26+) the platform's app-notification screen takes
					// EXTRA_APP_PACKAGE. API 21–25 uses the "app_package" and "app_uid" extras,
					// and older APIs use the app details screen.
					if (android_os_build_verson_sdk_int > Build.VERSION_CODES.N_MR1) {

						intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
						intent.putExtra(Settings.EXTRA_APP_PACKAGE, packageName);
					} else {

						if (android_os_build_verson_sdk_int >= Build.VERSION_CODES.LOLLIPOP) {

							intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
							intent.putExtra("app_package", packageName);
							int uuid = 0;
							if (android_os_build_verson_sdk_int >= Build.VERSION_CODES.N) {

								try {
									// The UID is looked up for the named package; an unknown name
									// falls back to this app's own UID.
									uuid = appContext.getPackageManager().getPackageUid(packageName, 0);
								} catch (PackageManager.NameNotFoundException e) {

									uuid = appContext.getApplicationInfo().uid;
								}
							} else {


								uuid = appContext.getApplicationInfo().uid;
							}
							intent.putExtra("app_uid", uuid);
						} else {


							intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							intent.setData(Uri.parse("package:" + packageName));
						}
					}
					if (intent.resolveActivity(getPackageManager()) != null) {
						startActivity(intent);
					}
					return true;
				} else if (url.startsWith("geo:")) {

					Uri parsedUrl = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW, parsedUrl);
					if (intent.resolveActivity(getPackageManager()) != null) {
						startActivity(intent);
					}
					return true;
				} else if (url.startsWith("share-text:")) {

					String separator = System.getProperty("line.separator");
					String message = null;
					try {
						// The two characters "\n" are turned into the platform line separator,
						// then the text is URL-decoded; if decoding throws, the undecoded text is
						// shared.
						message = URLDecoder.decode(url.replace("share-text:", "").replace("\\n", separator), "UTF-8");
					} catch (UnsupportedEncodingException e) {
						message = url.replace("share-text:", "").replace("\\n", separator);
					}
					Intent intent = new Intent(android.content.Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, message);
					if (intent.resolveActivity(getPackageManager()) != null) {
						startActivity(intent);
					}
					return true;
				} else if (url.startsWith("purchase-check:")) {

					LogWrapper.logDebug("&& purchase-check");
					// purchase-check: and force-consume: go straight to BillingManager and do not
					// use the IabHelper chain.
					billingManager.queryPurchasesAsync();
					return true;
				} else if (url.startsWith("force-consume:")) {
					LogWrapper.logDebug("&& force-consume");
					billingManager.forceConsume();
					return true;
				}


				// Any URL with no recognized prefix is loaded by the WebView itself.
				return false;
			}
		});


		// Pages reach native code through the "AsoboAppInterface" object, which gets the
		// application context, the WebView and this activity.
		webView.addJavascriptInterface(new BrowserJsBridge(appContext, webView, this), "AsoboAppInterface");
		// Load priority: a scheme launch, then a push URL, then the start page. The scheme path
		// has already loaded its page inside handleSchemeIntent.
		if (handleSchemeIntent(getIntent())) {
			LogWrapper.logDebug("スキーム指定の起動なので、画面遷移処理を行いました");
			return;
		} else if (pendingPushUrl == null) {
			webView.loadUrl(startUrl);
		} else {
			webView.loadUrl(pendingPushUrl);
		}
	}



	/** メニューの作成 */
	@Override public boolean onCreateOptionsMenu(Menu menu) {
		LogWrapper.logDebug("START");
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}

	/**
	 * 終了時、媒体アップロードサービスが動いていれば停止する
	 */
	@Override protected void onDestroy() {

		// When the activity is destroyed, a running MediaUploadService is stopped, so an upload
		// does not outlive this activity.
		super.onDestroy();
		LogWrapper.logError("*******onDestroy*******");

		if (isUploadServiceRunning()) {
			stopService(new Intent(getBaseContext(), MediaUploadService.class));
		}
	}

	/** 新しいIntentを受け取った（スキーム起動・通知バー・PUSHダイアログ） */
	@Override protected void onNewIntent(Intent intent) {

		super.onNewIntent(intent);
		LogWrapper.logDebug(">>>>>>>>>> CALLED");
		// Same priority as onCreate: a scheme link wins, then a tapped notification, then a
		// push_data popup.
		if (handleSchemeIntent(intent)) {

			return;
		}
		if (PushActionManager.isNotification(intent)) //--- 通知バーから通知押されたケース
		{
			LogWrapper.logDebug("=== CALLED: 通知バーから");
			dismissDialog();

			// A tapped notification loads the first URL with the intent's link as query, then
			// clears that notification.
			String url = appConfig.getAxsFirstURL() + "?" + PushActionManager.getUrlLink(intent);
			LogWrapper.logDebug("=== アクセスURL: " + url);
			loadWebUrl(url);

			cancelPushNotification(intent);
			return;
		}
		// 既存のダイアログが表示中の場合は２重に表示しない
		LogWrapper.logDebug("mDialog: " + dialog);
		// A dialog that is still showing blocks a new one, so a burst of pushes produces a single
		// popup.
		if (dialog != null) {
			if (dialog.isShowing()) {
				LogWrapper.logDebug("通知ダイアログがすでに表示中");
				return;
			}
		}
		PushData pushData = (PushData)intent.getSerializableExtra("push_data");
		LogWrapper.logDebug("mPushData: " + pushData);
		if (pushData != null) {
			if (appConfig.isDebug()) pushData.dump();

			// Dialog type 2 returns through callbackDialog, which loads the push link when OK is
			// pressed.
			dialog = dialogUtil.createDialog(2, pushData);
		}
	}

	/** オプションメニューの選択 */
	@Override public boolean onOptionsItemSelected(MenuItem item) {
		LogWrapper.logDebug("START");
		switch(item.getItemId()) {
			case R.id.menu_reload: //--- ページをリロード
				if (currentUrl != null)
					webView.reload();
				return true;
			case R.id.menu_top: //--- トップへ移動
				String url = null;
				// Without a known sed, "top" loads the start page. With one, it loads the IAB
				// error-jump URL with "?sed=" and the sed appended.
				if (userSed == null) {

					url = startUrl;
				} else {


					if (appConfig == null) {

						url = "https://member.example/member_top.php?sed=" + userSed;
					} else {


						url = appConfig.getIABErrorJampURL() + "?sed=" + userSed;
					}
				}
				webView.loadUrl(url);
				return true;
			case R.id.menu_back: //--- 「戻る」ボタン
				if (webView.canGoBack()) {

					webView.goBack();
				}
				return true;
			case R.id.menu_forward: //--- 「次へ」ボタン
				// Forward navigation is disabled when getModeStatus() returns 100.
				if (appConfig.getModeStatus() == 100) return true;
				if (webView.canGoForward()) {
					webView.goForward();
				}
				return true;
			case R.id.menu_destroy: //--- 「アプリ終了」
				confirmDestroyApp();
				return true;
			default:
				return false;
		}
	}

	@Override protected void onPause() {
		super.onPause();
		LogWrapper.logError("*******onPause*******");
		// Push actions are turned off while the activity is in the background and back on in
		// onResume.
		pushActionManager.pushActionImpossible();
	}

	@Override protected void onRestart() {
		super.onRestart();
		LogWrapper.logError("*******onRestart*******");
		LogWrapper.logDebug("*******onRestart*******");
	}

	@Override protected void onResume() {
		super.onResume();
		LogWrapper.logError("*******onResume*******");
		/** プッシュ通知可 */
		pushActionManager.pushActionPossible();

		/** GooglePlayサービス確認 **/
		if (!GooglePlayServiceUtil.isAvailable(appContext)) {

			// Missing or outdated Play services shows the update dialog, whose return is request
			// 71.
			GooglePlayServiceUtil.showServiceUpdateDialog(this);
		}

		/** 未消費の購入を問い合わせる */
		billingManager.queryPurchasesAsync();
		notifyStatusLogin();
	}

	@Override protected void onStart() {
		super.onStart();
		LogWrapper.logError("*******onStart*******");
		// The token is requested on every start, so a changed token is sent to the server again.
		registerFcmToken();
	}



	@Override protected void onStop() {
		super.onStop();
		LogWrapper.logError("*******onStop*******");
		// Logoff status is reported on every stop, and a running CameraView is told to exit so the
		// camera is not held in the background.
		notifyStatusLogoff();
		View photoLayout = getCurrentOverlayView();
		if (photoLayout instanceof CameraView) {

			((CameraView)photoLayout).exit();
		}
	}

	@Override protected void onUserLeaveHint() {

		super.onUserLeaveHint();
		LogWrapper.logDebug("端末ハードキー: HOME");
	}

	/**
	 * 購入済みでロックされた商品の解除情報をサーバーから取得し、消費処理へ進める
	 */
	public void requestLockToken() {
		// Sends the stored sequence ID, f_id and product ID to the lock-token URL. The response
		// body is passed unchanged to consumeLockedPurchase, which consumes it as a Purchase. A
		// null result stops the chain.
		String sequenceID =
				prefUtil.getDataByString("sequence");
		String f_id =
				prefUtil.getDataByString("f_id");
		String productID =
				prefUtil.getDataByString("productid");
		LogWrapper.logDebug(">>> SeqID:" + sequenceID + " / f_id:" + f_id + " / pID:" + productID);
		String urlPrefix = new IABCommon(appConfig.getModeIAB()).getURLforGetLockToken();
		LogWrapper.logDebug("@@TD getConsumeAsyncToken");
		HttpRequest request = new ApiCall(appGlobal, 529);
		request.addParam("f_id", f_id);
		Map<String, String> headersMap = new HashMap<>();
		headersMap.put(String.valueOf(IABCommon.BODY_KEY_EVENT), String.valueOf(IABCommon.EVENT_VAL_LOCK_TOKEN));
		headersMap.put(String.valueOf(IABCommon.BODY_KEY_SEQUENCE_ID), sequenceID);
		headersMap.put(String.valueOf(IABCommon.BODY_KEY_PRODEUCT_ID), productID);

		for (Map.Entry<String, String> m : headersMap.entrySet()) {
			LogWrapper.logDebug("POST --- BODY - KEY:" + (String)m.getKey() + " / VAL:" + (String)m.getValue());
			request.addHeader((String) m.getKey(), (String) m.getValue());
		}
		request.getJson(urlPrefix, new HttpRequest.ResponseListener() {
			@Override
			public void onEvent(HttpRequest.HttpResult result) {
				if (result == null) {
					return;
				}
				LogWrapper.logDebug(">>>>> iab_lockdata.php Response: " + result.getText());
				/// サーバーから取得した解除用JSONで消費処理へ
				consumeLockedPurchase(result.getText());
			}
		});
	}

	/**
	 * 公開鍵を配置する。未処理の購入があれば在庫確認も行う
	 * @param prepare  true:初期化用の配置・false:通常の配置
	 */
	public void prepareBillingKey(boolean prepare) {
		LogWrapper.logDebug(">>> @@@@getPKeyForIabHelper:" + prepare);
		// With a live helper and a pending purchase, the inventory query runs before the key is
		// deployed. `prepare` chooses PkeyManager's initialize deployment or the normal one.
		if (iabHelper != null && hasPendingPurchase) {
			iabHelper.queryInventoryAsync(queryInventoryListener);
		}

		PkeyManager pkeyManager = new PkeyManager(this);
		if (prepare) {
			pkeyManager.deployPublicKeyForInitialize();
		} else {
			pkeyManager.deployPublicKey();
		}
	}
	/** 共有設定から値を読み出す */
	public void getPrefFromWeb(String a){
		LogWrapper.logDebug("@@ getSharedPreferenceApi START");
		try {
			prefUtil.getDataByString(a);
		} catch (Exception e) {

			LogWrapper.logDebug("getSharedPreferenceApi Error!! : " + e.getMessage());
		}
	}

	/** 購入済みアイテムの在庫確認ハンドラ */
	IabHelper.QueryInventoryFinishedListener queryInventoryListener =
			new IabHelper.QueryInventoryFinishedListener() {
				@Override public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

					// A failed inventory query stores the response code as "play_enable" and
					// reports it to the error URL; the server reply is only logged. A successful
					// query checks purchase history, and a result of 1 marks a purchase pending
					// and starts startPurchaseSequence.
					LogWrapper.logDebug(">>>>> Playストアに対する購入済み課金アイテムの有効性確認: 終了 ---> レスポンスに対する処理: 開始");
					if (result.isFailure()) { //--- インベントリを取得できなかった

						LogWrapper.logDebug(">>>>> Failure");
						prefUtil.setDataByString("play_enable", String.valueOf(result.getResponse()));

						/// サーバーへエラー情報を送信する
						String urlPrefix = new IABCommon(appConfig.getModeIAB()).getURLsendError();
						HttpRequest request = new ApiCall(appGlobal, 529);
						//f_id 項目
						request.addParam("f_id", prefUtil.getDataByString("f_id"));
						Map<String, String> headersMap = new HashMap<>();
						headersMap.put(String.valueOf(IABCommon.BODY_KEY_EVENT), String.valueOf(IABCommon.EVENT_VAL_CONNECT_PLAY));
						headersMap.put(String.valueOf(IABCommon.BODY_KEY_PLAY_RESULT), String.valueOf(result.getResponse()));
						if (result.getMessage() != null)
							headersMap.put(String.valueOf(IABCommon.BODY_KEY_ERROR_MSG), String.valueOf(result.getMessage()));
						for (Map.Entry<String, String> m : headersMap.entrySet()) {
							LogWrapper.logDebug("POST --- BODY - KEY:" + (String)m.getKey() + " / VAL:" + (String)m.getValue());
							request.addHeader((String) m.getKey(), (String) m.getValue());
						}
						request.getJson(urlPrefix, new HttpRequest.ResponseListener() {
							@Override
							public void onEvent(HttpRequest.HttpResult result) {
								if (result == null) {
									return;
								}

								LogWrapper.logDebug(">>>>> iab_errorlog.php Response: " + result.getText());
							}
						});

						return;
					}
					if (result.isSuccess()) {

						LogWrapper.logDebug(">>>>> Success");
						try {
							// An IabException from purchaseHistory() is logged and the pending
							// state stays unchanged.
							int verifyResult = iabHelper.purchaseHistory();
							appendLog("Playストア履歴確認時 正常処理：" + verifyResult);
							if (verifyResult == 1) {

								hasPendingPurchase = true;
								startPurchaseSequence();
							}
						} catch (IabException cause) {

							LogWrapper.logError(">>> 例外発生 - IabException <<<", cause);
						}
					}
				}
			};

	/** スタンプ情報を更新し、撮影・ギャラリー選択ダイアログを表示する */
	public void syncStampData() {
		// A 2-second guard: clicks within two seconds of the last start are ignored, because
		// isReloading is cleared only by the delayed task.
		if (isReloading) {
			return;
		}
		isReloading = true;
		Handler poseCtrl = new Handler();
		poseCtrl.postDelayed(new Runnable() {
			@Override public void run() {
				isReloading = false;
			}
		}, 2000);
		StampFetcher stampfetcher = new StampFetcher(this);
		stampfetcher.fetchStamp(new StampFetcher.LoadCallback() {
			@Override
			public void onEvent(String stampData) {
				// The chooser opens as soon as any fetch answer arrives, even on error, so the
				// user can pick a photo while stamps load or with the old set.
				showPhotoSourceChooser();
				if (stampData == null || stampData.equals("error"))
				{
					///JSON取得エラー
					LogWrapper.logDebug("xxxxJSON取得エラー");
					return;
				}
				// "304" keeps the stored stamp JSON. Any other text resets the store, parses and
				// validates, and saves the new JSON only when both succeed.
				if (stampData.equals("304")) {
					LogWrapper.logDebug("xxxxJSON更新無し");
				} else {

					SecurePrefs securePrefs = initStampStore();
					JSONObject json = parseJson(stampData); // JSON解析
					LogWrapper.logDebug("xxxxJSON更新" + json);
					if (json == null) {
						LogWrapper.logDebug("xxxxJSONパースエラー");
						return;
					}

					///取得したJSONデータの構造チェック
					StampInfoValidator validator = new StampInfoValidator(json);
					if (!validator.validate()) {
						LogWrapper.logDebug("xxxxJSON業務構造エラー");
						return;
					}

					securePrefs.putValue("stamp", stampData);
				}
				// Image loading starts only when StampImageLoader accepts the stored stamp data;
				// otherwise the chooser is the only result.
				if (!stampLoader.loadStampData()) {
					return;
				}
				stampLoader.suppressIndicator();
				ImageLoader.getInstance(hostActivity, stampLoader).startLoading();
			}
		});
	}
	/**
	 * IabHelperクラスのインスタンスを生成し、セットアップする
	 */
	public void initIabHelper(String p_key) {
		// Creates the helper once per key: a non-null helper or an empty key returns at once.
		// Setup runs asynchronously, and its listener either reports the failure to the server or
		// queries the inventory.
		if (iabHelper != null) return; //--- インスタンスがあれば生成しない
		if (p_key != null && p_key.length() > 0) {


			LogWrapper.logDebug(">>> PublicKey: " + p_key);

				iabHelper = new IabHelper(BrowserActivity.this, p_key);

				if (appConfig.getModeStatus() == 100) {
					iabHelper.enableDebugLogging(true, "DEBUG");
				} else {
					iabHelper.enableDebugLogging(false);
				}
				try {
					iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
						@Override
						public void onIabSetupFinished(IabResult result) {
							LogWrapper.logDebug("IabHelper セットアップ: 完了 ---  BILLING_RESPONSE_CODE: " + result.getResponse() + " / Message: " + result.getMessage());
							if (result.isFailure()) { // Playストア課金のセットアップに失敗

								LogWrapper.logDebug(">>> Playストア 対応確認: NG");
								// A setup failure stores the response code as "play_enable" and
								// reports it. When the server reply carries a result code other
								// than RESPONSE_CODE_COMPLETE and a non-empty dialog message, that
								// message is shown as a toast.
								prefUtil.setDataByString("play_enable", String.valueOf(result.getResponse()));

								String urlPrefix = new IABCommon(appConfig.getModeIAB()).getURLsendError();
								HttpRequest request = new ApiCall(appGlobal, 529);
								//f_id 項目
								request.addParam("f_id", prefUtil.getDataByString("f_id"));
								Map<String, String> headersMap = new HashMap<>();

								headersMap.put(String.valueOf(IABCommon.BODY_KEY_EVENT), String.valueOf(IABCommon.EVENT_VAL_CONNECT_PLAY));
								headersMap.put(String.valueOf(IABCommon.BODY_KEY_PLAY_RESULT), String.valueOf(result.getResponse()));
								if (result.getMessage() != null)
									headersMap.put(String.valueOf(IABCommon.BODY_KEY_ERROR_MSG), String.valueOf(result.getMessage()));
								for (Map.Entry<String, String> m : headersMap.entrySet()) {
									LogWrapper.logDebug("POST --- BODY - KEY:" + (String)m.getKey() + " / VAL:" + (String)m.getValue());
									request.addHeader((String) m.getKey(), (String) m.getValue());
								}
								request.getJson(urlPrefix, new HttpRequest.ResponseListener() {
									@Override
									public void onEvent(HttpRequest.HttpResult result) {
										if (result == null) {
											return;
										}
										LogWrapper.logDebug(">>>>> iab_errorlog.php Response: " + result.getText());
										String resultJSON = result.getText();
										if (resultJSON != null && resultJSON.length() > 0) {
											JSONObject jobj = null;
											int code = 0;
											String msg = null;
											try {
												jobj = new JSONObject(resultJSON);
												String work = jobj.getString(IABCommon.JSON_KEY_RESULT_CODE); //--- コードを取得
												if (work != null && work.length() > 0) {


													code = Integer.parseInt(work);
												}
												msg = jobj.getString(IABCommon.JSON_KEY_DIALOG_MSG);
											} catch (Exception cause) {

												LogWrapper.logError("!!! IabHelper生成時のJSONパースで例外", cause);
												return;
											}
											if (code != IABCommon.RESPONSE_CODE_COMPLETE && msg.length() > 0) {
												Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
											}
										}
									}
								});
								return;
							}

							LogWrapper.logDebug(">>> Playストア 対応確認: OK ---> Querying inventory へ");
							// "play_enable" set to "0" records a successful setup before the
							// inventory query starts.
							prefUtil.setDataByString("play_enable", String.valueOf(0));
							iabHelper.queryInventoryAsync(queryInventoryListener);
						}
					});
				} catch (Exception e) {
					// An exception thrown while starting setup disposes the helper, so the next
					// initIabHelper call can try again.
					disposeIabHelper();
					appendLog("ヘルパーセットアップで例外発生" + e.toString());
				}

		}
	}


	/* --===　ここから課金システム関連ロジック処理 --------------------------------===*/
	/**
	 * 購入フローの結果をサーバーへ送信する
	 * @param responseCode Activityの結果コード
	 * @param data         購入処理応答データ      */
	private void handlePurchaseResult(int responseCode, Intent data) {

		// Sends the outcome of the purchase screen to the result URL. Null data only disposes the
		// helper. A RESPONSE_CODE other than 0 (missing counts as -1) clears pending state and
		// reports the failure with the stored sequence and product. Success wraps the purchase
		// data and signature for sendReceipt.
		if (data == null) {
			disposeIabHelper();
			LogWrapper.logError(">>>>> 戻り値がカラ !!!");
			return;
		}

		int responseCode_inData = data.getIntExtra("RESPONSE_CODE", -1); // Play Storeの課金結果
		appendLog(">>> 処理結果を data から取得responseCode:" + responseCode_inData);
		if (responseCode_inData != 0) {
			disposeIabHelper();
			pendingSku = null;
			hasPendingPurchase = false;
			LogWrapper.logDebug("失敗データ送信処理: 開始");
			Map<String, String> httpRequestMap = new HashMap<>();
			httpRequestMap.put(String.valueOf(IABCommon.BODY_KEY_EVENT), String.valueOf(IABCommon.EVENT_VAL_NEWPURCHASE));
			httpRequestMap.put(String.valueOf(IABCommon.BODY_KEY_SEQUENCE_ID), String.valueOf(prefUtil.getDataByString("sequence")));
			httpRequestMap.put(String.valueOf(IABCommon.BODY_KEY_PLAY_RESULT), String.valueOf(responseCode_inData));
			httpRequestMap.put(String.valueOf(IABCommon.BODY_KEY_USER_ACTION), String.valueOf(responseCode));
			httpRequestMap.put(String.valueOf(IABCommon.BODY_KEY_ERROR_MSG), String.valueOf(data.getDataString()));
			httpRequestMap.put(String.valueOf(IABCommon.BODY_KEY_PRODEUCT_ID), prefUtil.getDataByString("productid"));
			IABCommon iab_common = new IABCommon(appConfig.getModeIAB());
			String urlForSendResult = iab_common.getURLforSendResult();
			sendReceipt(urlForSendResult, httpRequestMap);
			return;
		}

		/// 購入処理が成功してデータが取れていた場合
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		LogWrapper.logDebug("課金レスポンス - responseCode:" + responseCode_inData + " / purchaseData:" + purchaseData + " / dataSignature:" + dataSignature);
		String historyJSON = null;
		try {
			// The single receipt is shaped like a history list: a root object whose history array
			// holds one object with the receipt data and signature, the same form the history
			// upload uses.
			JSONObject rootJSON = new JSONObject();
			JSONArray historyJSONArray = new JSONArray();
			JSONObject receiptJSON = new JSONObject();
			receiptJSON.put(IABCommon.RECEIPT_JSON_RECEIPTDATA, purchaseData);
			receiptJSON.put(IABCommon.RECEIPT_JSON_SIGNATURE, dataSignature);
			historyJSONArray.put(receiptJSON);
			rootJSON.put(IABCommon.RECEIPT_JSON_HISTORY_ROOT, historyJSONArray);
			historyJSON = rootJSON.toString();
		} catch (Exception cause) {

			LogWrapper.logError(">>>>> 新規課金のデータをhistoryの形式に組み直している時に例外発生", cause);
		}

		LogWrapper.logDebug(">>>>> History JSON:" + historyJSON);
		Map<String, String> httpRequestMap = new HashMap<>();
		httpRequestMap.put(String.valueOf(IABCommon.BODY_KEY_EVENT), String.valueOf(IABCommon.EVENT_VAL_NEWPURCHASE));
		httpRequestMap.put(String.valueOf(IABCommon.BODY_KEY_SEQUENCE_ID), String.valueOf(prefUtil.getDataByString("sequence")));
		httpRequestMap.put(String.valueOf(IABCommon.BODY_KEY_PRODEUCT_ID), String.valueOf(prefUtil.getDataByString("productid")));
		httpRequestMap.put(String.valueOf(IABCommon.BODY_KEY_RECEIPT), historyJSON);
		httpRequestMap.put(String.valueOf(IABCommon.BODY_KEY_SIGNATURE), dataSignature);
		httpRequestMap.put(String.valueOf(IABCommon.BODY_KEY_PLAY_RESULT), String.valueOf(responseCode_inData));
		httpRequestMap.put(String.valueOf(IABCommon.BODY_KEY_USER_ACTION), String.valueOf(responseCode));

		IABCommon iabcommon;
		String urlforSendReceipt_receipt;
		iabcommon = new IABCommon(appConfig.getModeIAB());
		urlforSendReceipt_receipt = iabcommon.getURLforSendResult();
		sendReceipt(urlforSendReceipt_receipt, httpRequestMap);
	}

	/**
	 * 購入処理の結果をサーバーへ送信する
	 * @param urlPrefix 送信先URL
	 * @param httpRequestMap    送信する項目*/
	private void sendReceipt(String urlPrefix, Map<String, String> httpRequestMap) {

		// Every early exit disposes the helper, so a missing URL, empty map, or "sequence" or
		// "productid" still "zzz" or empty ends the purchase chain cleanly.
		if (httpRequestMap.isEmpty()) {

			disposeIabHelper();
			return;
		}
		if (urlPrefix == null || urlPrefix.length() <= 0) {
			disposeIabHelper();
			return;
		}


		String sequenceID = prefUtil.getDataByString("sequence");
		String productID = prefUtil.getDataByString("productid");
		if (sequenceID == null || sequenceID.length() <= 0 || sequenceID.equals("zzz")) {
			disposeIabHelper();
			return;
		}
		if (productID == null || productID.length() <= 0 || productID.equals("zzz")) {
			disposeIabHelper();
			return;
		}
		HttpRequest request = new ApiCall(appGlobal, 529);
		//f_id 項目
		request.addParam("f_id", prefUtil.getDataByString("f_id"));
		for (Map.Entry<String, String> m : httpRequestMap.entrySet()) {
			String work = (String)m.getValue();
			// Entries whose value is null are left out instead of being sent.
			if (work != null) {

				LogWrapper.logDebug("POST_BODY - K:" + (String)m.getKey() + " / V:" + work);
				request.addHeader((String) m.getKey(), work);
			}
		}
		String sendUrl = urlPrefix;
		request.getJson(sendUrl, new HttpRequest.ResponseListener() {
			@Override
			public void onEvent(HttpRequest.HttpResult result) {
				if (result == null) {
					disposeIabHelper();
					return;
				}

				LogWrapper.logDebug(">>>>> サーバー送信 Response: " + result.getText());
				appendLog(">>> >>>>> サーバー送信 Response: " + result.getText());

				String resultJSON = result.getText();
				if (resultJSON == null || resultJSON.length() <= 0) {

					disposeIabHelper();
					return;
				}
				int code = 0;
				JSONObject jobj = null;
				try {
					jobj = new JSONObject(resultJSON);
					// A non-empty dialog message from the server is shown as a toast before the
					// result code is read; a parse failure leaves the code at 0.
					String work = jobj.getString(IABCommon.JSON_KEY_DIALOG_MSG);
					if (work != null && work.length() > 0) {
						Toast.makeText(getApplicationContext(), work, Toast.LENGTH_LONG).show();
					}
					work = jobj.getString(IABCommon.JSON_KEY_RESULT_CODE);
					if (work != null) code = Integer.valueOf(work);
				} catch (Exception cause) {
					LogWrapper.logError("!!! iab_receipt.php 送信後レスポンスパンスパース時に例外", cause);
				}
				// When the server reports RESPONSE_CODE_NEW_POINTADD, its reply is parsed as a
				// Purchase and consumed with consumeFinishedListener, which keeps the helper
				// alive; every other path disposes it.
				if (code == IABCommon.RESPONSE_CODE_NEW_POINTADD) {

					/// サーバー側のポイント追加が済んだので、Playへ消費完了を通知する
					Purchase retryRecipt = null;
					try {
						retryRecipt = new Purchase(resultJSON);
						iabHelper.consumeAsync(9,
								retryRecipt, consumeFinishedListener);
						return;
					} catch (JSONException cause) {

						LogWrapper.logError("!!! 課金系処理をサーバーへ送信・ポイント追加後、playへの消費処理用にPurchase生成してたら例外", cause);
					}
				}
				disposeIabHelper(); //--- 通信処理をすべて終えたのでhelper終了
			}
		});
	}

	/**
	 * Playストアの購入履歴レシートをサーバーへ送信し、未処理分があれば消費する
	 * @param receipt 購入履歴のレシート
	 */
	public void sendPurchaseHistory(String receipt) {
		// Posts Play's receipt history to the result URL with PLAY_RESULT set to
		// RESPONSE_CODE_HISTORY_POINTADD. The dialog message is read only when the returned code
		// is not RESPONSE_CODE_COMPLETE. A parse failure ends processing.
		if (receipt == null) {
			LogWrapper.logDebug(">>>>> Receipt is Null");
			return;
		}
		appendLog("Playストア レシート履歴送信：" + receipt);
		String urlPrefix = new IABCommon(appConfig.getModeIAB()).getURLforSendResult();
		HttpRequest request = new ApiCall(appGlobal, 529);
		//f_id 項目
		request.addParam("f_id", prefUtil.getDataByString("f_id"));
		Map<String, String> headersMap = new HashMap<>();
		headersMap.put(String.valueOf(IABCommon.BODY_KEY_EVENT), String.valueOf(IABCommon.EVENT_VAL_HISTORY));
		headersMap.put(String.valueOf(IABCommon.BODY_KEY_RECEIPT), receipt);
		headersMap.put(String.valueOf(IABCommon.BODY_KEY_PLAY_RESULT), String.valueOf(IABCommon.RESPONSE_CODE_HISTORY_POINTADD));
		for (Map.Entry<String, String> m : headersMap.entrySet()) {
			LogWrapper.logDebug("POST --- BODY - KEY:" + (String)m.getKey() + " / VAL:" + (String)m.getValue());
			request.addHeader((String) m.getKey(), (String) m.getValue());
		}
		request.getJson(urlPrefix, new HttpRequest.ResponseListener() {
			@Override
			public void onEvent(HttpRequest.HttpResult result) {
				if (result == null) {
					return;
				}
				LogWrapper.logDebug(">>>>> iab_receipt.php eResponse: " + result.getText());
				appendLog(">>>>> iab_receipt.php eResponse: " + result.getText());

				String resultJSON = result.getText();
				if (resultJSON == null || resultJSON.length() <= 0) {
					return;
				}
				int code;
				String msg;
				try {
					JSONObject jobj = new JSONObject(resultJSON);
					code = Integer.parseInt(jobj.getString(IABCommon.JSON_KEY_RESULT_CODE));
					if (code != IABCommon.RESPONSE_CODE_COMPLETE) {
						msg = jobj.getString(IABCommon.JSON_KEY_DIALOG_MSG);
					} else {
						msg = null;
					}
				} catch (Exception cause) {
					LogWrapper.logError("!!! 履歴JSONパース時に例外", cause);
					return;
				}
				// On RESPONSE_CODE_HISTORY_POINTADD, the pending state and the "productid" and
				// "sequence" preferences are cleared first. The message toast follows, and then
				// the "history_num" entries of "history" are each parsed into a Purchase.
				if (code == IABCommon.RESPONSE_CODE_HISTORY_POINTADD) {
					hasPendingPurchase = false;
					pendingSku = null;
					prefUtil.setDataByString("productid", "zzz");
					prefUtil.setDataByString("sequence", "zzz");
					if (msg != null && msg.length() > 0) {
						Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
					}
					int historyNum;
					String history;
					try {
						JSONObject jobj = new JSONObject(resultJSON);
						historyNum = jobj.getInt("history_num");
						history = jobj.getString("history");
					} catch (JSONException cause) {
						LogWrapper.logError("!!! iab_receipt.php 送信後 複数のポイント未処理分追加処理 JSONObject生成時に例外", cause);
						return;
					}
					if (historyNum > 0) {
						JSONArray historyArray;
						try {
							historyArray = new JSONArray(history);
						} catch (JSONException cause) {
							LogWrapper.logError("!!! iab_receipt.php 送信後 複数のポイント未処理分追加処理 JSONOArray生成時に例外", cause);
							return;
						}
						List<Purchase> purchases = new ArrayList<>();
						for (int i = 0; i < historyNum; i++) {
							String purchaseJSON;
							try {
								purchaseJSON = historyArray.getString(i);
							} catch (JSONException cause) {
								LogWrapper.logError("!!! iab_receipt.php 送信後 複数のポイント未処理分追加処理 JSONOArrayからStringを生成時に例外", cause);
								return;
							}
							try {
								purchases.add(new Purchase(purchaseJSON));
							} catch (JSONException cause) {
								LogWrapper.logError("!!!  iab_receipt.php 送信後 複数のconsumePurchase用ににPurchase生成してたら例外", cause);
								return;
							}
						}
						LogWrapper.logDebug(code + "複数解除:" + purchases);
						// The purchases are consumed in one batch with key 0;
						// consumeMultiFinishedListener reports each one separately. Any parse
						// error before this returns without consuming.
						iabHelper.consumeAsync(0, purchases, consumeMultiFinishedListener);
					}
				}
				// Because the point-added branch clears hasPendingPurchase, a new purchase resumes
				// only after other result codes.
				if (hasPendingPurchase) {
					startPurchaseSequence();
				}
			}
		});
	}

}
