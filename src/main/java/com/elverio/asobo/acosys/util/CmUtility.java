/*
 * Static helpers that turn text into numbers and dates, read nested values from org.json objects,
 * split URLs into parts, hash text to SHA-1 hex, read and write files in the app's private
 * storage, decode bitmaps with optional downsampling, and release an ImageView's bitmap. Most
 * methods catch their own exceptions and return a fallback value (0, null, "" or false) instead of
 * throwing, so callers must check for those values. Both text loaders go through
 * ReadTextFromStream and then ReadStream, and GetSmartDateText builds on TextFromDate. The class
 * keeps no state beyond the read chunk size.
 */
package com.elverio.asobo.acosys.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.elverio.util.LogWrapper;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class CmUtility {

    /**
     * Chunk size in bytes that ReadTextFromStream uses both for the read buffer and for the
     * BufferedInputStream wrapping the source.
     */
    private final static int DEFAULT_READ_LENGTH = 8192;

    // yyyy-MM-dd のフォーマットでテキストから日付へ変換する
    public static Date DateFromText(String textToConvert, String formatToConvert)
    {
        // SimpleDateFormat is lenient by default and parses only a leading match, so
        // "2020-01-02xyz" gives 2 Jan 2020 and "2020-13-01" rolls over to 1 Jan 2021. Text that
        // does not match at all is logged and yields null.
        String format = formatToConvert != null ? formatToConvert : "yyyy-MM-dd";
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());

        Date ret = null;
        try {
            ret = sdf.parse(textToConvert);
        }
        catch (Exception e) {
            LogWrapper.logError(e.getMessage());
        }

        return ret;
    }

    // float解析
    public static float FloatCheck(String float_ttring)
    {
        // Null or empty input returns 0 without logging. Text that parseFloat rejects, such as
        // "1,5", is logged and also gives 0, so a real 0 and a failure look the same to the
        // caller.
        if (float_ttring == null)
            return 0.0f;
        if (float_ttring.length() <= 0)
            return 0.0f;

        float ret = 0.0f;
        try {
            ret = Float.parseFloat(float_ttring);
        }
        catch (Exception e) {
            LogWrapper.logError(e.getMessage());
        }

        return ret;
    }

    // オブジェクト内に含まれる配列を取得する
    public static JSONArray GetArrayInObject(JSONObject o, String property) {
        if (o == null) {
            return null;
        }
        // プロパティの存在をチェック
        Object ret = null;
        // get throws when the property is missing; the exception is swallowed, so ret stays null.
        try {
            ret = o.get(property);
        }
        catch(Exception e) {
        }
        if (ret == null) {
            return null;
        }
        // A value of any other type, such as a string or a nested object, gives null rather than
        // an exception.
        if (ret instanceof JSONArray == false) {
            return null;
        }

        JSONArray ar = null;
        try {
            ar = o.getJSONArray(property);
        }
        catch(Exception e) {
        }

        return ar;
    }

    // URLからファイル名を取得する
    public static String GetFileNameFromUrl(String url)
    {
        String last = GetLastPathSegmentFromUrl(url);
        if (last == null) {
            last = url;
        }

        String buffer[] = last.split("\\.");
        if (buffer.length > 0) {
            return buffer[0];
        }

        return "";
    }

    // URLからパスの最後の要素を取得する
    public static String GetLastPathSegmentFromUrl(String url)
    {
        URL parsed = null;
        try {
            parsed = new URL(url);
        }
        catch (Exception e) {
            // Malformed input is logged, and the method then returns null.
            LogWrapper.logError(e.getMessage());
        }
        if (parsed == null) {
            return null;
        }

        String buffer[] = parsed.getFile().split("/");
        int index = 0;
        if (buffer.length > 1) {
            index = buffer.length-1;
        }

        return buffer[index];
    }

    // オブジェクト内に含までるオブジェクトを取得する
    public static JSONObject GetObjectInObject(JSONObject o, String property)
    {
        // Returns null both for a null object and for a missing or non-object property, because
        // the exception is swallowed.
        if (o != null) {
            try {
                return o.getJSONObject(property);
            }
            catch(Exception e) {
            }
        }
        return null;
    }

    // 日付のスマートテキストを取得する
    public static String GetSmartDateText(Date date)
    {
        if (date == null) {
            return "";
        }
        // Days are compared as yyyy-MM-dd text in the default time zone. A date earlier today at
        // 9:05 gives "9:05", and a date on any other day, such as 7 March, gives "3/7".
        String format = "M/d";
        String src = CmUtility.TextFromDate(date, null);
        if (src.equals(CmUtility.TextFromDate(new Date(), null)) == true) {
            format = "H:mm";
        }
        return CmUtility.TextFromDate(date, format);
    }

    // オブジェクト内に含まれる文字列を取得する
    public static String GetTextInObject(JSONObject o, String property)
    {
        // A null object or a missing property returns null without logging.
        if (o != null) {
            try {
                return o.getString(property);
            }
            catch(Exception e) {
            }
        }
        return null;
    }

    // ハッシュ値を計算する
    public static String HashString(String text)
    {
        MessageDigest digest = null;
        try {
            // If the SHA-1 algorithm is unavailable, the method returns an empty string.
            digest = MessageDigest.getInstance("SHA-1");
        }
        catch (Exception e) {
        }
        if (digest == null) {
            return "";
        }

        // getBytes uses the platform default charset, and a null text throws NullPointerException
        // here.
        byte[] bytes = digest.digest(text.getBytes());
        StringBuffer hash = new StringBuffer();
        for (byte b : bytes) {
            // Masking with 0xFF turns the signed byte into a value from 0 to 255, and single-digit
            // values are zero-padded, so -1 becomes "ff" and 10 becomes "0a". The 20-byte digest
            // therefore becomes 40 lowercase hex characters.
            String strHex = Integer.toHexString(b & 0xFF);
            if (strHex.length() == 1) {
                hash.append("0");
            }
            hash.append(strHex);
        }

        return hash.toString();
    }

    // int解析
    public static int IntCheck(String int_string)
    {
        // Same contract as FloatCheck: null or empty input gives 0 silently, and text that is
        // unparsable or out of range, such as "3000000000", is logged and also gives 0.
        if (int_string == null) {
            return 0;
        }

        if (int_string.length() <= 0) {
            return 0;
        }

        int ret = 0;
        try {
         ret = Integer.parseInt(int_string);
        }
        catch (Exception e) {
            LogWrapper.logError(e.getMessage());
        }

        return ret;
    }

    /**
     * The pattern allows zero digits, so "" counts as numeric, while "-1" and "1.5" do not. A null
     * argument throws.
     */
    public static boolean IsNumeric(String args){
        return Pattern.compile("^[0-9]*$").matcher(args).find();
    }

    // ファイルからbitmapを読み取る
    public static Bitmap LoadBitmapFromFile(String fileName, Context context, float rate, Bitmap.Config config)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inSampleSize 1 decodes at full size. It is raised below only when rate is positive, and
        // the pixel format defaults to ARGB_8888 when config is null.
        options.inSampleSize = 1;
        if (config != null) {
            options.inPreferredConfig = config;
        }
        else {
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        }

        // ファイルからストーリームを開く
        if (rate > 0) {
            // 画像サイズを取得の為、ストリームオープン
            BitmapFactory.Options tmpOptions = new BitmapFactory.Options();
            // The first pass decodes only the image bounds, so the sample size can be chosen
            // without allocating pixels. If opening or decoding fails, tmpOptions is set to null
            // and the method returns null before the real decode.
            tmpOptions.inJustDecodeBounds = true;
            FileInputStream in = null;
            try {
                in = context.openFileInput(fileName);
                BitmapFactory.decodeStream(in, null, tmpOptions);
            } catch (Exception e) {
                tmpOptions = null;
            } finally {
                try {
                    if (in != null) {
                        in.close();
                        in = null;
                    }
                } catch (Exception e1) {
                }
                in = null;
            }
            if (tmpOptions == null) {
                return null;
            }
            // 指定サイズ以下となる読込時の縮尺を指定
            float fw = ((float) tmpOptions.outWidth) / rate;
            float fh = ((float) tmpOptions.outHeight) / rate;
            fw = Math.max(fw, fh);
            fw = (float) Math.ceil(fw);
            for (int i=2; i/2 < fw; i*=2) {
                options.inSampleSize = i;
            }
        }
        FileInputStream in = null;
        Bitmap bmp = null;
        try {
            in = context.openFileInput(fileName);
            // The file is opened a second time because the first pass consumed the stream. Any
            // failure here is swallowed and yields null.
            bmp = BitmapFactory.decodeStream(in, null, options);
        } catch (Exception e) {
        } finally {
            try {
                if (in != null) {
                    in.close();
                    in = null;
                }
            } catch (Exception e) {
            }
            in = null;
        }

        return bmp;
    }

    // ファイルからテキストを読み取る
    public static String LoadTextFromAsset(String fileName, Context context) {

        // The asset stream is closed inside ReadStream, because closing its BufferedInputStream
        // also closes the wrapped stream. Failures are logged and give null.
        AssetManager as = context.getAssets();
        String ret = null;
        try {
            InputStream is = as.open(fileName);
            ret = ReadTextFromStream(is, "UTF-8");
        }
        catch (Exception e) {
            LogWrapper.logError(e.getMessage());
        }

        return ret;
    }

    // ファイルからテキストを読み取る
    public static String LoadTextFromFile(String fileName, Context context) {

        FileInputStream fis = null;
        String ret = null;
        try {
            // A missing file or a read failure returns null without logging; only a failure while
            // closing is logged.
            fis = context.openFileInput(fileName);
            ret = ReadTextFromStream(fis, "UTF-8");
        }
        catch (Exception e) {
        }
        finally {
            if (fis != null) {
                try {
                    fis.close();
                }
                catch (Exception e1) {
                    LogWrapper.logError(e1.getMessage());
                }
                fis = null;
            }
        }

        return ret;
    }

    // 文字列のnullチェックを行う
    public static String NullCheck(String text) {

        // Besides null, the literal text "null" is also mapped to an empty string. Any other text,
        // including whitespace, is returned unchanged.
        if (text == null) {
            return "";
        }

        if (text.equals("null") == true) {
            return "";
        }

        return text;
    }

    // クエリストリングを解析する
    public static Map<String, String> ParseQueryString(String query) {

        // query must not be null. Each pair is split on "=" and kept only when that yields exactly
        // two parts, so "a=1&b=&c=2=3&d" gives just {a=1}. Values are not URL-decoded, and a
        // repeated name keeps its last value.
        String[] params = query.split("&");
        Map<String, String> map = new HashMap<String, String>();
        for (String param : params)
        {
            String name = param.split("=")[0];
            String[] values = param.split("=");
            if (values.length == 2) {
                String value = param.split("=")[1];
                map.put(name, value);
            }
        }

        return map;
    }

    public final static byte[] ReadStream(java.io.InputStream in, int readLength) throws IOException
    {
        // Reads fixed-size chunks until read reports the end of the stream, appending each chunk
        // to an in-memory buffer. The finally block closes the buffered stream, which also closes
        // the caller's stream, so this method takes ownership of in.
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[readLength];
        BufferedInputStream bis = new BufferedInputStream(in, readLength);
        try {
            while (true) {
                int length = bis.read(buffer, 0, readLength);
                if (length <= 0) {
                    // finally でバッファをリセットする前に結果を確定させる
                    return out.toByteArray();
                }
                out.write(buffer, 0, length);
            }
        }
        finally {
            try {
                out.reset();
                bis.close();
            }
            catch (Exception e) {
            }
        }
    }

    public final static String ReadTextFromStream(InputStream inputStream, String encode) throws IOException
    {
        // encode must name a supported charset. Otherwise UnsupportedEncodingException is thrown,
        // after the stream has already been fully read and closed.
        return new String(ReadStream(inputStream, DEFAULT_READ_LENGTH), encode);
    }

    // イメージビューのメモリ解放
    public static void ReleaseImageView(ImageView imageView)
    {
        // A null view or a null drawable returns without changing the view.
        if (imageView == null) {
            return;
        }

        Drawable drawable = imageView.getDrawable();
        if (drawable == null) {
            return;
        }
        if (drawable instanceof BitmapDrawable) {
            // ImageViewから設定されているDrawableを取得
            BitmapDrawable bitmapDrawable = ((BitmapDrawable) drawable);
            // Bitmapを取得
            Bitmap bitmap = bitmapDrawable.getBitmap();
            // nullではない場合は解放
            if (bitmap != null) {
                // recycle frees the pixels at once, so no other view or code may still use this
                // bitmap. Drawables that are not BitmapDrawable are only detached from the view.
                bitmap.recycle();
            }
        }

        // ImageViewから設定されているDrawableを除外
        imageView.setImageDrawable(null);
    }

    // ファイル削除
    public static boolean RemoveFile(String fileName, Context context)
    {
        boolean result = false;
        try {
            // deleteFile returns false when the file does not exist as well as when deletion
            // fails. Exceptions are logged and also give false.
            result = context.deleteFile(fileName);
        }
        catch (Exception e) {
            LogWrapper.logError(e.getMessage());
        }

        return result;
    }

    // バイナリをファイルに保存する
    public static boolean SaveBinalyToFile(String fileName, Context context, byte[] data)
    {
        boolean result = true;
        FileOutputStream fos = null;
        try {
            // MODE_PRIVATE replaces any existing file with the same name. A null array or a write
            // failure is logged and returns false.
            fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            fos.write(data);
        }
        catch (Exception e) {
            result = false;
            LogWrapper.logError(e.getMessage());
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                }
                catch (Exception e1) {
                    LogWrapper.logError(e1.getMessage());
                }
                fos = null;
            }
        }

        return result;
    }

    // ファイルにBitmapを保存する
    public static boolean SaveBitmapToFile(String fileName, Context context, Bitmap bitmap)
    {
        boolean result = true;
        FileOutputStream fos = null;
        try {
            fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            // Encodes as JPEG at quality 100, so transparency is not kept. The result is whatever
            // compress returns, and exceptions give false without logging.
            result = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        }
        catch (Exception e) {
            result = false;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                }
                catch (Exception e1) {
                }
                fos = null;
            }
        }

        return result;
    }

    // ファイルにテキストを保存する
    public static boolean SaveTextToFile(String fileName, Context context, String text)
    {
        boolean result = true;
        FileOutputStream fos = null;
        try {
            fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            // getBytes uses the platform default charset, which is UTF-8 on Android and so matches
            // the UTF-8 decoding in LoadTextFromFile. Failures are logged and return false.
            fos.write(text.getBytes());
        }
        catch (Exception e) {
            result = false;
            LogWrapper.logError(e.getMessage());
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                }
                catch (Exception e1) {
                    LogWrapper.logError(e1.getMessage());
                }
                fos = null;
            }
        }

        return result;
    }

    // yyyy-MM-dd のフォーマットで日付からテキストへ変換する
    public static String TextFromDate(Date date, String formatToConvert)
    {
        // A null date makes format throw; the exception is logged and the method returns null.
        String format = formatToConvert != null ? formatToConvert : "yyyy-MM-dd";
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());

        String ret = null;
        try {
            ret = sdf.format(date);
        }
        catch (Exception e) {
            LogWrapper.logError(e.getMessage());
        }

        return ret;
    }

    // 絵文字入力の解除
    public static void TextViewAllowEmoji(TextView v)
    {
        // getInputExtras(true) creates the extras bundle if the view has none yet, so the two
        // flags are always stored when a bundle is returned.
        Bundle bundle = v.getInputExtras(true);
        if (bundle != null) {
            bundle.putBoolean("allowEmoji", true);
            bundle.putBoolean("allowDecoEmoji", true);
        }
    }

    // URLパース用
    public static String UrlCheck(String text) {
        if (text == null) {
            return "";
        }
        // The prefix check accepts both http and https URLs, and also any other text starting with
        // "http", such as "httpfoo". Everything else, including null, becomes an empty string.
        if (text.startsWith("http") == true) {
            return text;
        }
        return "";
    }
}
