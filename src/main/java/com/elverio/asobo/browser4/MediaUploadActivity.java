/*
 * Lets the user pick one image or video, previews a shrunken image, and after a network check and
 * a confirmation dialog sends the choice. Photos are JPEG-compressed and POSTed on a background
 * AsyncTask, and the server's one-line reply is shown as a toast and returned to the caller.
 * Videos are passed by file path to MediaUploadService, and the activity finishes at once.
 * onCreate must read the type, media ID and return URL from the launching Intent first, because
 * the picker, confirmation and upload all read those fields.
 */
package com.elverio.asobo.browser4;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 
 * 画像、及び動画の送信用
 * 
 * 
 */
public class MediaUploadActivity extends Activity implements View.OnClickListener {

	private String lastUrl;
	private String moviePath;
	private String mediaId; // マイルーム画像アップロード用に追加
	private int selector; // マイルーム画像アップロード用に追加

	/**
	 * Request code 1 is matched in onActivityResult; type 2 limits the picker to videos and any
	 * other type to images. Only the second setAction takes effect, so ACTION_PICK is used.
	 */
	protected void openMediaPicker() {
		Intent intent = new Intent();
		intent.setType(mediaType == 2 ? "video/*" : "image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		intent.setAction(Intent.ACTION_PICK);
		startActivityForResult(intent, 1);
	}

	/**
	 * 1 means photo and 2 means video; onCreate turns any other value into 1.
	 */
	private int mediaType;
	private Def endpoints = new Def();
	/**
	 * Set in onCreate from mediaType; the photo task is the only reader.
	 */
	private String postUrl;
	private ImageView previewImage;

	/**
	 * Returns true only for an active, connected network; otherwise it shows an OK-only notice and
	 * returns false, so callers skip confirmUpload.
	 */
	protected boolean checkNetwork() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if ((ni != null) && (ni.isConnected())) {

			return true;
		} else {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle(
					"ネットワーク接続確認");
			dialog
					.setMessage(
							"ネットワーク接続状況が不安定なようです。接続状況を確認して下さい。");
			dialog.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			dialog.setCancelable(true);
			dialog.create().show();
			return false;
		}
	}

	/**
	 * Sends the server reply and the return URL stored from the launching Intent back to the
	 * caller under RESULT_OK.
	 */
	protected void finishWithResult(String response) {
		Intent parentIntent = new Intent();
		parentIntent.putExtra("RESPONSE", response);
		parentIntent.putExtra("LASTURL", lastUrl);
		setResult(RESULT_OK, parentIntent);
		finish();
	}

	/**
	 * OK starts the upload that matches mediaType, while NG reopens the picker so another file can
	 * be chosen.
	 */
	protected void confirmUpload() {

		// 送信確認アラート
		String msg = null;
		String title = "確認";

		if (mediaType == 2) {
			msg = "選択した動画で宜しいですか？";
		} else if (mediaType == 1) {
			msg = "表示されている画像で宜しいですか？";
		}
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(title);
		dialog.setMessage(msg);
		dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				// 画像送信処理
				if (mediaType == 1) {
					new UploadPhotoTask(MediaUploadActivity.this).execute(photo);
				}

				// 動画送信処理
				if (mediaType == 2) {

					// 通信用のサービスを、サービスの種類を指定するIntentオブジェクトを作成
					Intent serviceIntent = new Intent(getBaseContext(),
							MediaUploadService.class);
					// The service does the transfer from the file path, which is why this activity
					// can finish right after starting it.
					serviceIntent.putExtra("movie_add", moviePath);
					serviceIntent.putExtra("media_id", mediaId);
					startService(serviceIntent);

					Toast.makeText(
							getApplicationContext(),
							"動画のアップロードを始めました！",
							Toast.LENGTH_LONG).show();

					finish();
				}
			}
		});
		dialog.setNegativeButton("NG", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				openMediaPicker();
			}
		});
		dialog.setCancelable(true);
		dialog.create().show();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelling the picker, or any other result, closes the activity.
		if (resultCode == RESULT_OK && requestCode == 1) {
			Uri uri = data.getData();

			// Resolves the content URI to a file path through the MediaStore DATA column of the
			// first row.
			Cursor c = getContentResolver().query(uri, null, null, null,
					null);
			c.moveToPosition(0);
			String path = c.getString(c.getColumnIndex(MediaStore.MediaColumns.DATA));
			c.close();

			if (mediaType == 1) {
				if (photo != null) {
					// Frees the old bitmap's pixel memory before a new one replaces it.
					photo.recycle(); // 前の画像があれば解放する
				}

				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = true;

				// 380x420 に収まるよう縮小率を決める
				BitmapFactory.decodeFile(path, opts);
				// The bounds-only pass fills outWidth and outHeight without decoding pixels. For
				// 1600x1200, wz = 1600/380+1 = 5 and hz = 1200/420+1 = 3, so the sample size is 5;
				// the +1 means even a 380x420 image gets a factor of 2.
				int wz = opts.outWidth / 380 + 1;
				int hz = opts.outHeight / 420 + 1;
				opts.inSampleSize = Math.max(wz, hz);

				opts.inJustDecodeBounds = false;
				photo = BitmapFactory.decodeFile(path, opts);

				previewImage.setImageBitmap(photo);

			} else if (mediaType == 2) {
				moviePath = path;
			} else
				finish();

			// Checks and confirms after one second; the Runnable is kept so onDestroy can cancel
			// it if the activity goes away first.
			handler.postDelayed(pendingCheck = new Runnable() {
				@Override
				public void run() {

					if (checkNetwork())
						confirmUpload();
				}
			}, 1000);

		} else {
			finish(); // 画像選択をキャンセルした場合
		}
	}

	/**
	 * Built with the activity, so posted runnables run on the UI thread.
	 */
	private Handler handler = new Handler();
	private Runnable pendingCheck; // a handle to runnable
	private Bitmap photo = null;
	private Button sendButton;
	private Button backButton;

	/**
	 * 
	 * 画像を送信するためのクラス
	 * 
	 */
	public class UploadPhotoTask extends AsyncTask<Bitmap, Void, String> {

		/**
		 * Used for the progress dialog and the result toast.
		 */
		private Activity context = null;
		private ProgressDialog progressDialog = null;

		public UploadPhotoTask(Activity context) {
			this.context = context;
		}

		@Override
		protected String doInBackground(Bitmap... params) {

			// Upload Photo Data. This task posts the photograph to the
			// server.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Compresses the activity's current photo field at quality 90 into memory, and the
			// bytes are sent as the raw request body.
			photo.compress(Bitmap.CompressFormat.JPEG, 90, baos);

			OutputStream os = null;
			InputStream is = null;
			BufferedReader br = null;
			HttpURLConnection uc = null;

			try {

				URL url = new URL(postUrl);
				// POSTを指定
				uc = (HttpURLConnection) url.openConnection();
				uc.setRequestMethod("POST");

				// Content-Typeを指定
				uc.setRequestProperty("Content-Type", "image/jpeg");
				// The media kind and ID travel as custom request headers rather than in the body.
				uc.setRequestProperty("data_type", "photos");

				uc.setRequestProperty("data_id", mediaId);

				// 許可
				uc.setDoInput(true);
				uc.setDoOutput(true);
				uc.setUseCaches(false);

				// 接続開始
				uc.connect();

				// 書き込み
				os = new BufferedOutputStream(uc.getOutputStream());
				os.write(baos.toByteArray());
				os.flush();

				// レスポンス取得
				is = new BufferedInputStream(uc.getInputStream());
				br = new BufferedReader(new InputStreamReader(is));
				// Only the first line of the response is kept as the result code.
				String tStringOut = br.readLine();

				// 切断
				br.close();
				is.close();
				os.close();
				uc.disconnect();

				return tStringOut;

			} catch (Exception e) {

				if (os != null) {
					try {
						os.close();
					} catch (Exception ee) {
					}
				}

				if (is != null) {
					try {
						is.close();
					} catch (Exception ee) {
					}
				}

				if (br != null) {
					try {
						br.close();
					} catch (Exception ee) {
					}
				}

				if (uc != null) {
					uc.disconnect();
				}

				// Every failure yields this fixed text, which onPostExecute treats as an unknown
				// code and shows as the reason.
				return "Connection Error !";
			}

		}

		@Override
		protected void onPostExecute(String result) {

			progressDialog.dismiss();
			// クライアントへの送信完了後の表示文言
			String tMsg;
			// An empty response gives null, which becomes "" so the equals checks below cannot
			// throw; "1" means success.
			if (result == null)
				result = "";
			if (result.equals("1")) {
				tMsg = "送信完了";
			} else if (result.equals("p52")) {
				tMsg =
						"写真BOXの件数が100件を超えています。";
			} else if ((result.equals("p55")) || (result.equals("p58"))) {
				tMsg = "既に写真が登録済みです。";
			} else if ((result.equals("p56")) || (result.equals("p59")) || (result.equals("p62"))) {
				tMsg = "写真登録期限が過ぎています。";
			} else if (result.equals("p61")) {
				tMsg =
						"既に写真または動画が登録済みです。";
			} else {
				tMsg = "送信を中断しました。 / 理由:" + result;
			}

			Toast.makeText(context, tMsg, Toast.LENGTH_LONG).show();

			// activityの終了
			finishWithResult(result);
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground; onPostExecute dismisses this dialog.
			this.progressDialog = new ProgressDialog(context);
			progressDialog.setMessage("Now uploading...");
			progressDialog.setIndeterminate(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.show();
		}
	}

	@Override
	public void onClick(View v) {

		if (v == backButton)
			finish();
		// Before anything is chosen, Send opens the picker; after a choice it checks the network
		// and then asks for confirmation.
		if (v == sendButton && photo == null && moviePath == null)
			openMediaPicker();
		else if (v == sendButton && checkNetwork())
			confirmUpload();
	}

	@Override
	protected void onDestroy() {
		// Drops a delayed check that has not run yet, so it cannot open dialogs on a destroyed
		// activity.
		handler.removeCallbacks(pendingCheck);
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.media_upload);

		previewImage = (ImageView) findViewById(R.id.choice_image);
		backButton = (Button) findViewById(R.id.btn_back);
		backButton.setOnClickListener(this);
		sendButton = (Button) findViewById(R.id.btn_send);
		sendButton.setOnClickListener(this);

		Intent intent = getIntent();

		// Missing integer extras default to 0, which for TYPE later means photo and for SELECTER
		// means open the picker at once.
		mediaId = intent.getStringExtra("MEDIA_ID");
		selector = intent.getIntExtra("SELECTER", 0);
		mediaType = intent.getIntExtra("TYPE", 0); // PHOTO or MOVIE
		lastUrl = intent.getStringExtra("LASTURL"); // 戻り先

		// endpoints configure
		switch (mediaType) {
		case 2:
			postUrl = endpoints.getPostVideoURL();
			break;
		case 1:
			postUrl = endpoints.getPostPhotoURL();
			break;
		default:
			// An unknown type is treated as a photo upload.
			mediaType = 1;
			postUrl = endpoints.getPostPhotoURL();
			break;
		}

		// selector が 0 なら起動時にメディア選択を開く
		if (selector == 0) {
			openMediaPicker();
		}

	}
}
