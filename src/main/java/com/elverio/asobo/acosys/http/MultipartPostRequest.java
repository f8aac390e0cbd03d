/*
 * Sends a request as a multipart/form-data POST with boundary xcc2009 and reads the reply
 * according to the mode set on the task. fetch builds the whole body in memory first: one text
 * part per headers entry, then at most one part from formPart (text, JPEG bitmap or stream), then
 * the closing boundary. The finished size is handed to ProgressOutputStream, so progress can be
 * reported against a known total while the bytes go to the connection. onLoadedBitmap and
 * onLoadedString each replace formPart, so only the last one registered is sent. Non-200 replies
 * and any other exception are logged and end fetch without reading a response.
 */
package com.elverio.asobo.acosys.http;

import android.graphics.Bitmap;

import com.elverio.asobo.browser4.Def;
import com.elverio.util.LogWrapper;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * マルチパートPOST通信の実装クラス
 *
 */
public class MultipartPostRequest extends HttpTask {

    /**
     * Single optional part; null means only the text fields are sent and no progress listener is
     * attached.
     */
    protected FormPart formPart;

    /**
     * Holds one part's data. The text and bitmap constructors each leave the other payload null,
     * and both leave stream null, so fetch picks its branch by which value is set.
     */
    public static class FormPart {
        private String fieldName;
        private String contentType;
        private String fileName;
        private String textValue;
        private Bitmap bitmap;
        private InputStream stream;

        public FormPart(String pFieldName, String pContentType, String pFileName, Bitmap pBitmap) {
            fieldName = pFieldName;
            contentType = pContentType;
            fileName = pFileName;
            textValue = null;
            bitmap = pBitmap;
            stream = null;
        }

        public FormPart(String pFieldName, String pContentType, String pFileName, String pTextValue) {
            fieldName = pFieldName;
            contentType = pContentType;
            fileName = pFileName;
            textValue = pTextValue;
            bitmap = null;
            stream = null;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public String getFileName() {
            return fileName;
        }

        public String getFieldName() {
            return fieldName;
        }

        public String getContentType() {
            return contentType;
        }

        public InputStream getStream() {
            return stream;
        }

        public String getTextValue() {
            return textValue;
        }
    }

    @Override
    public void onFinished() {

        // Only changes the Connection value used the next time fetch opens a connection; a
        // connection already open is not touched.
        connection = "close";
    }

    @Override
    public void fetch() {

        URL pUrl = null;
        HttpURLConnection con = null;
        InputStream bis = null;
        ProgressOutputStream pos = null;
        DataOutputStream dos = null;
        ByteArrayOutputStream bos = null;

        try {
            pUrl = new URL(result.getUrl());

            LogWrapper.logDebug("@@ V2 pUrl : " + pUrl);

            con = (HttpURLConnection)pUrl.openConnection();

            // -- 入出力を有効化
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setUseCaches(false);

            // -- タイムアウトを設定する
            con.setConnectTimeout(connectTimeout);
            con.setReadTimeout(readTimeout);

            // 接続メソッドを指定する
            con.setRequestMethod("POST");

            // Value of the connection field, which onFinished sets to close.
            con.setRequestProperty("Connection", connection);
            con.setRequestProperty("Content-Type", "multipart/form-data; boundary=xcc2009");

            // -- ヘッダー追加
            for (Map.Entry<String, String> entry : requestHeaders.entrySet()) {
                con.setRequestProperty(entry.getKey(), entry.getValue());
            }

            // The body is buffered in full so its length is known before anything is written,
            // which means a large bitmap or stream is held in memory at once.
            bos = new ByteArrayOutputStream();
            dos = new DataOutputStream(bos);
            // -- Fieldの構成
            for (Map.Entry entry : headers.entrySet()) {
                dos.writeBytes("--xcc2009\r\n");
                dos.write(("Content-Disposition: form-data; name=\"" + (String) entry.getKey() + "\"\r\n").getBytes("UTF-8"));
                dos.write(("Content-Type: text/plain;charset=utf8\r\n\r\n" + (String) entry.getValue() + "\r\n").getBytes("UTF-8"));
            }

            // -- Formの構成
            if (formPart != null) {
                // Only the first non-null of text, bitmap and stream is written, checked in that
                // order.
                if (formPart.getTextValue() != null) {
                    dos.writeBytes("--xcc2009\r\n");
                    dos.write(("Content-Disposition: form-data; name=\"" + formPart.getFieldName() + "\"\r\n").getBytes("UTF-8"));
                    dos.write(("Content-Type: text/plain;charset=utf8\r\n\r\n" + formPart.getTextValue() + "\r\n").getBytes("UTF-8"));
                } else if (formPart.getBitmap() != null) {
                    dos.writeBytes("--xcc2009\r\n");
                    dos.writeBytes("Content-Disposition: form-data; name=\"" + formPart.getFieldName() + "\"; filename=\"" + formPart.getFileName() + "\"\r\n");
                    dos.writeBytes("Content-Type: " + formPart.getContentType() + ";" + "charset=utf8\r\n\r\n");
                    // Encoded as JPEG at quality 100 whatever contentType holds; onLoadedBitmap
                    // sets image/jpeg.
                    formPart.getBitmap().compress(Bitmap.CompressFormat.JPEG, 100, dos);
                    dos.writeBytes("\r\n");
                } else if (formPart.getStream() != null) {

                    dos.writeBytes("--xcc2009\r\n");
                    dos.writeBytes("Content-Disposition: form-data; name=\"" + formPart.getFieldName() + "\"; filename=\"" + formPart.getFileName() + "\"\r\n");
                    dos.writeBytes("Content-Type: " + formPart.getContentType() + ";" + "charset=utf8\r\n\r\n");
                    bis = formPart.getStream();

                    int streamBufferSize = 2 * 1024 * 1024; // 2MByte
                    // Chunk size comes from available(), capped at 2 MB; for example, 5 MB
                    // available gives a 2 MB buffer. The loop ends when read returns 0 or -1.
                    int available = Math.min(bis.available(), streamBufferSize);
                    byte[] buffer = new byte[available];
                    while (bis.read(buffer, 0, available) > 0) {
                        dos.write(buffer, 0, available);
                        available = Math.min(bis.available(), streamBufferSize);
                    }
                    dos.writeBytes("\r\n");
                }
            }

            // -- 終端の作成
            dos.writeBytes("--xcc2009--\r\n");
            // Total body size, passed on so progress can be measured against it.
            int count = bos.size();
            LogWrapper.logDebug("@@ V2 iTotalSize = " + count);
            LogWrapper.logDebug("@@ V2 output = " + con.getOutputStream());
            pos = new ProgressOutputStream(con.getOutputStream(), count);

            // Progress is reported only for requests that carry a form part; posts with plain
            // fields only are sent without a listener.
            if (formPart != null) {
                pos.setProgressListener(progressListener);
            }
            bos.writeTo(pos);
            pos.flush();
            pos.close();
            bos.close();
            dos.close();

            // レスポンスコードを引数に指定したテストを行う。
            // HTTP_OK (200) = 通信成功
            // HTTP_BAD_REQUEST (400) = リクエスト失敗
            int iStatus = con.getResponseCode();
            LogWrapper.logDebug("@@ V2 iStatus " + iStatus);
            // Any status other than 200, including other 2xx codes, becomes an IOException that
            // the catch below only logs, so no response is read.
            if (iStatus != HttpURLConnection.HTTP_OK) {
                // POST送信に失敗した場合はException処理を行う。
                throw new IOException("POST送信に失敗した --> ERROR CODE: " + iStatus);
            }
            LogWrapper.logDebug("@@ V2 " + result.getMode());
            // The mode comes from setRequest. Modes 1 and 4 are both read as a string, 2 goes to
            // readBitmapResponse and 3 is read as bytes.
            switch (result.getMode()) {
                case 1:
                    // For the stamp JSON URL from Def, the reply's Last-Modified header is stored
                    // in headers before the body is read. headers is the same map that fetch sends
                    // as form fields.
                    if (pUrl.toString().equals(new Def().getStampJSONUrl())) {
                        headers.put("Last-Modified", con.getHeaderField("Last-Modified"));
                    }
                    readStringResponse(con);
                    break;
                case 2:
                    readBitmapResponse(con);
                    break;
                case 3:
                    readBinaryResponse(con);
                    break;
                case 4:
                    readStringResponse(con);
                    break;
            }
        } catch (Exception e) {
            // The exception is only logged; fetch returns normally, and nothing in this method
            // records an error code.
            LogWrapper.logDebug("----例外発生:" + e.getMessage() + pUrl);
        } finally {
            LogWrapper.logDebug("@@ V2 finally");
            // Each resource is closed in its own try so that one failing close does not stop the
            // rest; pos, dos and bos may already have been closed on the success path.
            if (pos != null) {
                try {
                    pos.flush();
                    pos.close();
                } catch (Exception e) {
                    LogWrapper.logDebug(e.toString());
                }
            }
            if (dos != null) {
                try {
                    dos.close();
                } catch (Exception e) {
                    LogWrapper.logDebug(e.toString());
                }
            }
            if (bos != null) {
                try {
                    bos.close();
                } catch (Exception e) {
                    LogWrapper.logDebug(e.toString());
                }
            }
            if (bis != null) {
                try {
                    bis.close();
                } catch (Exception e) {
                    LogWrapper.logDebug(e.toString());
                }
            }
            if (con != null) {
                try {
                    con.disconnect();
                } catch (Exception e) {
                    LogWrapper.logDebug(e.toString());
                }
            }
        }
    }

    @Override
    public void onLoadedBitmap(String pFieldName, Bitmap pBitmap) {
        // The file name is the current time in milliseconds plus .jpg, so two bitmaps added within
        // the same millisecond get the same name.
        String lFileName = String.valueOf(System.currentTimeMillis()) + ".jpg";
        formPart = new FormPart(pFieldName, "image/jpeg", lFileName, pBitmap);
    }

    @Override
    public void onLoadedString(String pFieldName, String pText) {
        // The empty content type and null file name are never written, because the text branch in
        // fetch emits text/plain without a filename.
        formPart = new FormPart(pFieldName, "", null, pText);
    }

    public void readBitmapResponse(HttpURLConnection conn) {
        InputStream bis = null;
        int count = 0;
        try {
            bis = conn.getInputStream();
            // getContentLength returns -1 when the length is unknown. On any exception count is 0
            // and bis may stay null, and both are passed to readBitmap as they are.
            count = conn.getContentLength();
        } catch (Exception e) {
            count = 0;
        }
        readBitmap(bis, count);
    }

    public void readBinaryResponse(HttpURLConnection conn) {
        InputStream bis = null;
        int count = 0;
        try {
            bis = conn.getInputStream();
            // As in readBitmapResponse, a failure leaves count 0 and possibly a null stream for
            // readBytes.
            count = conn.getContentLength();
        } catch (Exception e) {
            count = 0;
        }
        readBytes(bis, count);
    }

    public void readStringResponse(HttpURLConnection conn) {
        InputStream bis = null;
        int count = 0;
        try {
            bis = conn.getInputStream();
            // Failures are logged here, unlike the bitmap and binary readers, before readString
            // receives count 0 and possibly a null stream.
            count = conn.getContentLength();
        } catch (Exception e) {
            LogWrapper.logDebug(e.toString());
            count = 0;
        }
        readString(bis, count);
    }
}
