/*
 * Runs one HTTP exchange off the calling thread and delivers its outcome back on that thread.
 * start makes a Handler if none is set, then runs Worker on a new Thread. Worker calls the
 * subclass's fetch, which fills the shared result through readBitmap, readBytes or readString, and
 * then posts result to the ResultListener through the handler. Result codes set here are 0 from
 * setRequest, 1 on a completed read, 4 when a read throws and 7 when bitmap decoding runs out of
 * memory. Timeouts, headers, listeners and bitmap config are read on the worker thread, so they
 * belong before start.
 */
package com.elverio.asobo.acosys.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import com.elverio.asobo.browser4.Def;
import com.elverio.util.LogWrapper;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class HttpTask {

	protected Bitmap.Config bitmapConfig;
	protected int connectTimeout = 30000;
	protected Map<String, String> headers = new LinkedHashMap<String, String>();
	protected Handler handler;
	protected ResultListener resultListener;
	protected ProgressListener progressListener;
	protected int readTimeout = 30000;
	protected Def settings = new Def();
	protected String connection = "Keep-Alive";
	/**
	 * One Response is created per task and filled by every read helper, so a second start reuses
	 * and overwrites it.
	 */
	protected Response result = new Response();
	protected Map<String, String> requestHeaders = new LinkedHashMap<String, String>();
	protected Worker worker = new Worker();


	public HttpTask()
	{
	}

	/**
	 * fetch() runs first, so resultListener is read only after it returns. The Runnable posted to
	 * handler makes onResult run on the thread that called start().
	 */
	public class Worker implements Runnable {
		public void run() {
			fetch();
			// Without a listener, the outcome stays only in result.
			if (resultListener != null) {
				handler.post(new Runnable() {
					public void run() {
						resultListener.onResult(result);
					}
				});
			}
		}
	}

	public abstract void fetch();

	/**
	 * new Handler() binds to the calling thread's Looper, so starting from a thread without a
	 * Looper and without a preset handler throws here.
	 */
	public void start() {
		if (this.handler == null) {
			this.handler = new Handler();
		}
		new Thread(worker).start();
	}

	public abstract void onFinished();

	/**
	 * Decodes straight from the progress stream, so progress follows BitmapFactory's reads.
	 * Running out of memory leaves the bitmap null and sets code 7, but the headers are still
	 * attached. A stream BitmapFactory cannot decode also yields a null bitmap but keeps code 1.
	 */
	protected void readBitmap(InputStream pStream, int len) {
		try {

			ProgressInputStream prg = new ProgressInputStream(pStream, len);
			prg.setProgressListener(progressListener);

			Bitmap bitmap = null;
			int code = 1;
			try {
				if (bitmapConfig != null) {
					BitmapFactory.Options options;
					options = new BitmapFactory.Options();
					options.inPreferredConfig = bitmapConfig;
					bitmap = BitmapFactory.decodeStream(prg, null, options);
				} else {
					bitmap = BitmapFactory.decodeStream(prg);
				}
			} catch (OutOfMemoryError err) {
				code = 7;
			}

			prg.close();
			result.setHeaders(headers);
			result.setBitmap(bitmap);
			result.setCode(code);
		} catch (Exception e) {
			LogWrapper.logError("例外発生:レスポンス", e);
			if (settings.getModeStatus() == 200) {
				result.setMessage("ネットワークに接続できませんでした。\n電波状況を確認し、もう一度接続して下さい。");
			} else {
				result.setMessage(e.getMessage());
			}
			result.setCode(4);
		}
	}

	protected void readBytes(InputStream pStream, int len) {
		try {

			ProgressInputStream prg = new ProgressInputStream(pStream, len);
			prg.setProgressListener(progressListener);

			ByteArrayOutputStream ous = new ByteArrayOutputStream();
			byte buf[] = new byte[1024];

			int bytesRead;
			// Copies in 1024-byte chunks until read returns -1; a zero-length read writes nothing
			// and loops again.
			while ((bytesRead = prg.read(buf)) >= 0)
				ous.write(buf, 0, bytesRead);

			prg.close();
			result.setBytes(ous.toByteArray());
			result.setHeaders(headers);
			result.setCode(1);
		} catch (Exception e) {
			LogWrapper.logError("例外発生:レスポンス", e);
			if (settings.getModeStatus() == 200) {
				result.setMessage("ネットワークに接続できませんでした。\n電波状況を確認し、もう一度接続して下さい。");
			} else {
				result.setMessage(e.getMessage());
			}
			result.setCode(4);
		}
	}

	protected void readString(InputStream pStream, int len) {
		LogWrapper.logDebug("@@ V2 SetResultString");

		try {

			ProgressInputStream prg = new ProgressInputStream(pStream, len);
			prg.setProgressListener(progressListener);
			// Always decodes the body as UTF-8.
			BufferedReader r = new BufferedReader(new InputStreamReader(prg, "UTF-8"));
			StringBuilder total = new StringBuilder();
			String line;
			// readLine drops line terminators, so a body "a\nb" becomes the text "ab".
			while ((line = r.readLine()) != null) {
				total.append(line);
			}
			r.close();
			prg.close();
			result.setText(total.toString());
			result.setHeaders(headers);
			result.setCode(1);
		} catch (Exception e) {
			LogWrapper.logError("例外発生:レスポンス", e);
			if (settings.getModeStatus() == 200) {
				result.setMessage("ネットワークに接続できませんでした。\n電波状況を確認し、もう一度接続して下さい。");
			} else {
				result.setMessage(e.getMessage());
			}
			result.setCode(4);
		}
	}

	/**
	 * Goes into requestHeaders. addFormField instead fills headers, the map the read helpers attach
	 * to the result.
	 */
	public void addRequestHeader(String pKey, String pValue) {
		requestHeaders.put(pKey, pValue);
	}

	public void addFormField(String pKey, String pValue) {
		headers.put(pKey, pValue);
	}

	/**
	 * Both values default to 30000 until changed.
	 */
	public void setTimeout(int iConnectTimeout, int iReadTimeout) {
		connectTimeout = iConnectTimeout;
		readTimeout = iReadTimeout;
	}

	public abstract void onLoadedBitmap(String pUrl, Bitmap bitmap);

	public abstract void onLoadedString(String pUrl, String str);

	public void setListener(ResultListener listener) {
		resultListener = listener;
	}

	/**
	 * The String argument is stored as the URL and the int as the mode. The code is set to
	 * 0.
	 */
	public void setRequest(String url, int mode) {
		result.setCode(0);
		result.setMode(mode);
		result.setUrl(url);
	}

	public void setProgressListener(ProgressListener l) {
		this.progressListener = l;
	}

	public void setBitmapConfig(Bitmap.Config config) {
		this.bitmapConfig = config;
	}

	public void setTag(Object tag) {
		result.setTag(tag);
	}

	public static interface ResultListener {

		public void onResult(Response r);

	}

	/**
	 * Holds one exchange's outcome. setRequest and setTag fill url, mode, code and tag before the
	 * run, and the read helpers fill text or bitmap, headers, code and message.
	 */
	public class Response {

		private String text;
		private Bitmap bitmap;
		private Map<String, String> headers;
		private int code;
		private String message;
		private String url;
		private int mode;
		protected Object tag;

		public int getMode() {
			return mode;
		}

		public int getCode() {
			return code;
		}

		public String getMessage() {
			return message;
		}

		public Map<String, String> getHeaders() {
			return headers;
		}

		public Bitmap getBitmap() {
			return bitmap;
		}

		public String getText() {
			return text;
		}

		public String getUrl() {
			return url;
		}

		public void setMode(int i) {
			mode = i;
		}

		public void setCode(int i) {
			code = i;
		}

		public void setMessage(String message) {
			this.message = message;
		}

		public void setHeaders(Map<String, String> headers) {
			this.headers = headers;
		}

		public void setBitmap(Bitmap iBitmap) {
			bitmap = iBitmap;
		}

		public void setBytes(byte[] bytes) {
		}

		public void setText(String text) {
			this.text = text;
		}

		public void setTag(Object tag) {
			this.tag = tag;
		}

		public void setUrl(String iUrl) {
			url = iUrl;
		}
	}
}
