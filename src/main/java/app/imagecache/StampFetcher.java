/*
 * Downloads a JSON document from the URL that Def().getStampJSONUrl returns, on a new thread,
 * while a spinner dialog is shown. The request is conditional: the Last-Modified header from the
 * previous 200 reply is saved encrypted in SecurePrefs and sent back as If-Modified-Since. Results
 * travel through the Handler created in fetchStamp, so the callback runs on that thread. It
 * receives the JSON body, the text "304" when nothing changed, or "error". FetchTask reads the
 * static prefs field, which the StampFetcher constructor sets, so a StampFetcher must be
 * constructed before a task runs.
 */
package app.imagecache;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;

import com.elverio.asobo.browser4.Def;
import com.elverio.util.LogWrapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

public class StampFetcher {

    public interface LoadCallback {
        void onEvent(String res);
    }

    /**
     * This field is static and is replaced by each constructor call; the static FetchTask class
     * reaches it only through this field.
     */
    public static SecurePrefs prefs = null;
    ProgressDialog dialog = null;
    Context context = null;

    public StampFetcher(Context context) {
        this.context = context;
        prefs = new SecurePrefs(context);
    }

    private void showDialog()
    {
        // One dialog is reused while it exists, and a second call while it is showing does
        // nothing. The result callback clears the field, so the next fetch builds a new dialog.
        if(dialog == null) {
            dialog = new ProgressDialog(context);
            dialog.setMessage("Loading...");
            dialog.setCancelable(false);
            dialog.setIndeterminate(false);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }
        else if (dialog.isShowing() ){
            return;
        }
        dialog.show();
    }

    public void fetchStamp(final LoadCallback callback) {

        showDialog();

        // new Handler() binds to the calling thread's Looper, so fetchStamp must run on a thread
        // that has one, such as the main thread. Results are posted back to that thread.
        final FetchTask task = new FetchTask(new Handler());
        task.setListener(new FetchTask.ResultCallback() {
            @Override
            public void onEvent(String res) {
                if ( dialog != null )
                {
                    dialog.dismiss();
                    dialog = null;
                }
                callback.onEvent(res);
            }
        });
        new Thread(task).start();
    }

    /**
     *
     * 　スレッドを作成して、JSONを取得するクラス
     *　使用法:
     *      final FetchTask task = new FetchTask(new Handler());
     *      task.setListener(new FetchTask.ResultCallback(){
     *         @Override
     *         public void onEvent(String result){
     *         }
     *       }
     *      new Thread(task).start();
     *  結果は、resultで帰ってくる。 サーバーfailは"error"。
     *  result == "304" なら修正なし、そうでなければ、「JSONデータ」
     */
    static public class FetchTask implements Runnable {

        interface ResultCallback {
            void onEvent(String result);
        }

        public FetchTask(Handler handler) {
            this.handler = handler;
        }

        /**
         * The listener must be set before the thread starts, because every outcome calls it on the
         * handler's thread.
         */
        ResultCallback listener = null;

        public void setListener(ResultCallback listener) {
            this.listener = listener;
        }

        Handler handler = null;

        @Override
        public void run() {
            // err marks any failure. The finally block posts "error" whenever err is set,
            // including after the early returns below, since finally still runs on return.
            URL url = null;
            boolean err = false;
            HttpURLConnection conn = null;
            InputStream inputStream = null;

            try {
                try {
                    final String target = new Def().getStampJSONUrl();
                    url = new URL(target);
                    LogWrapper.logDebug("@@ url = " + url);
                } catch (MalformedURLException e) {
                    err = true;
                    LogWrapper.logDebug("err1:" + e.toString());
                    return;
                }

                try {
                    conn = (HttpURLConnection) url.openConnection();
                } catch (IOException e) {
                    err = true;
                    LogWrapper.logDebug("err2:" + e.toString());
                    return;
                }

                // This is the date stored from the last 200 reply. Before the first success,
                // readValue gives an empty string, and that empty string is sent as the header
                // value.
                conn.setRequestProperty("If-Modified-Since", prefs.getValue("last_modified"));
                // Turning off the connection's own cache leaves freshness to be decided only by
                // the server's 304 reply.
                conn.setUseCaches(false);
                // The connection gets 15 s to connect and 30 s per read. A timeout throws and is
                // caught below as a failure.
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(30000);

                try {
                    conn.setRequestMethod("GET");
                } catch (ProtocolException e) {
                    err = true;
                    LogWrapper.logDebug("err3:" + e.toString());
                    return;
                }
                conn.setRequestProperty("Connection", "Keep-Alive");

                // Only 200 and 304 count as success. Any other status sets err, and the result
                // ends as "error".
                final int response = conn.getResponseCode();
                if (response != 200 && response != 304) {
                    err = true;
                    LogWrapper.logDebug("err7:response" + response);
                }
                else
                {
                    if ( response == 200)
                    {
                        inputStream = conn.getInputStream();
                        StringBuffer sb = new StringBuffer();

                        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                        String line = null;
                        // readLine strips line breaks, so the returned JSON is all the lines
                        // joined with no separators.
                        while (null != (line = reader.readLine())) {
                            sb.append(line);
                        }
                        try {
                            inputStream.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        final String json = sb.toString();
                        final String lastModified = conn.getHeaderField("Last-Modified");
                        // The date is saved only after the body has been read in full, so a failed
                        // read keeps the previous date and the next request downloads again.
                        prefs.putValue("last_modified", lastModified);
                        LogWrapper.logDebug(lastModified + "JSON結果" + json);
                        this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onEvent(json);
                            }
                        });
                    }
                    else
                    {
                        // A 304 means nothing changed since the saved date, and the caller
                        // receives the status code as the string "304".
                        this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onEvent(String.valueOf(response));
                            }
                        });
                    }
                }
            } catch (Exception e) {
                err = true;
                LogWrapper.logDebug("err8:" + e.toString());
            } finally {
                if (conn != null) {
                    try {
                        conn.disconnect();
                    } catch (Exception e) {
                        LogWrapper.logDebug("err11:" + e.toString());
                    }
                }
                if (err) {
                    LogWrapper.logDebug("err9:Connection Error !");
                    this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onEvent("error");
                        }
                    });
                }
            }
        }
    }
}
