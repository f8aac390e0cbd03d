/*
 * Stores and lists filter and stamp images kept in one private directory per set. Load and save
 * methods open the directory through Context.getDir with the name key + set name, which Android
 * creates on disk as "app_" + that name under the app data directory. getStampDirs strips the
 * KEY_*_DIR_REP prefixes to get the set names back. Images are saved either as PNG or as text from
 * BitmapUtil.getBase64StringFromBitmap, and each format is read back with its matching load
 * method. The methods share only the Context and the BitmapUtil created in init.
 */
package com.elverio.asobo.acosys.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.elverio.util.LogWrapper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;

public class FileManager {

    /**
     * Key prefixes to which the set name is appended. The _REP forms are the same names with the
     * "app_" prefix that Context.getDir adds on disk.
     */
    public final static String KEY_FILTER_DIR = "filter_";
    public final static String KEY_FILTER_DIR_REP = "app_filter_";
    public final static String KEY_STAMP_DIR = "stamp_";
    public final static String KEY_STAMP_DIR_REP = "app_stamp_";

    /**
     * Any file whose name contains this text is left out of getStampFiles.
     */
    public final static String KEY_TAB = "tab.png.txt";

    private Context mContext = null;
    //Base64変換用
    private BitmapUtil mBitmapUtil = null;

    public FileManager(final Context context) {
        init(context);
    }

    private void init(final Context context) {
        mContext = context;
        mBitmapUtil = new BitmapUtil(mContext);
    }

    /**
     * フィルタ/スタンプディレクトリの一覧を取得する
     * @param key フィルタ/スタンプディレクトリキー(KEY_FILTER_DIR || KEY_STAMP_DIR)
     * @return
     */
    public ArrayList<String> getStampDirs(
            final String key
    ) {
        ArrayList<String> arrayList = new ArrayList<>();

        // 探索先ディレクトリの取得
        String md_path = mContext.getFilesDir().getParent(); //: available in a Context object
        // Scans the app data directory, the parent of getFilesDir, where getDir-created folders
        // live. An entry matches if its full path contains key anywhere, so ".../app_stamp_cats"
        // matches KEY_STAMP_DIR and becomes "cats". The names are returned in ascending
        // alphabetical order.
        File file = new File(md_path);
        for (File file2 : file.listFiles()) {
            String fname = file2.toString();
            //キーだけ読み込み
            if (fname.contains(key)) {
                String sp[] = fname.split("/");
                fname = sp[sp.length - 1];

                //取得フォルダアプリフィルタ or アプリスタンプ
                String str = null;
                // key must be KEY_STAMP_DIR or KEY_FILTER_DIR; for any other key, str stays null
                // and replace throws NullPointerException.
                if (key.equals(KEY_STAMP_DIR)) str = KEY_STAMP_DIR_REP;
                else if (key.equals(KEY_FILTER_DIR)) str = KEY_FILTER_DIR_REP;
                fname = fname.replace(str, "");

                //pathを取得
                arrayList.add(fname);
            }
        }

        //ソート
        Collections.sort(arrayList);
        return arrayList;
    }

    /**
     * フィルタ/スタンプディレクトリ内のファイル一覧を取得する
     * @param dirName スタンプディレクトリ名
     * @param key フィルタ/スタンプディレクトリキー(KEY_FILTER_DIR || KEY_STAMP_DIR)
     * @return
     */
    public ArrayList<String> getStampFiles(
            final String dirName
            , final String key
    ) {
        //ディレクトリ名を名称化
        String fullDirName = key + dirName;

        ArrayList<String> arrayList = new ArrayList<>();

        // 探索先ディレクトリの取得
        String md_path = mContext.getFilesDir().getParent() + "/" + fullDirName; //: available in a Context object

        //設定javaにfileNameに、既存のファイル名を格納
        File file = new File(md_path);
        String fileName = null;
        for(String x : file.list()) {
            // ファイル名の取得
            fileName = x;
            //ファイル名からパスを抜く
            if (fileName.contains(KEY_TAB)) continue;
            String str_p[] = fileName.split("/");
            fileName = str_p[str_p.length - 1];
            // ↓ちゃんとStampnameが取れたので、後はリストになりやすいようにarrayListにつっこむ
            arrayList.add(fileName);
        }
        //ソート
        Collections.sort(arrayList);
        return arrayList;
    }

    /**
     * ファイルの有無を調べる
     * @param fileName   ：ファイルパス
     * @param str_dirName   スタンプディレクトリ名
     * @return
     */
    public boolean isFileExists(
            final String fileName
            , final String str_dirName
    ) {
        // ファイルがすでに存在するかどうかチェックするやーつ
        File dir = mContext.getDir(str_dirName, Context.MODE_PRIVATE);
        String filePath = dir.getPath() + "/" + fileName;
        File file = new File(filePath);

        //ファイルがすでに存在している時
        return (file.exists()) ? true : false;
    }

    /**
     * base64 として保存されたフィルタ/スタンプファイルを読み込む
     * @param str_dirName       :スタンプセットの名前が入ってるはず
     * @param fileName           :読込元パス
     * @param key               :フィルタ/スタンプディレクトリキー
     */
    public Bitmap loadBase64File(
            final String str_dirName,
            final String fileName,
            final String key
    ) {
        //ディレクトリ名を名称化
        String fullDirName = key + str_dirName;

        Bitmap bitmap = null;
        try {
            //ディレクトリ名をセットしている
            File dir = mContext.getDir(fullDirName, Context.MODE_PRIVATE);
            File file = new File(dir, fileName);
            FileInputStream fis = new FileInputStream(file);
            BufferedReader br = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
            String str = "";
            String line = "";
            // readLine strips line breaks, so the stored text is joined into one string before it
            // is passed to getBitmapFromBase64String.
            while ((line = br.readLine()) != null) {
                str += line;
            }
            br.close();

            bitmap = mBitmapUtil.getBitmapFromBase64String(str);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * フィルタ/スタンプファイルを Bitmap として読み込む
     * @param str_dirName   ：スタンプセットの名前が入ってるはず
     * @param fileName       ：読込元パス
     * @param key           ：フィルタ/スタンプディレクトリキー
     */
    public Bitmap loadBitmapFile(
            final String str_dirName
            , final String fileName
            , final String key
    ) {
        //ディレクトリ名を名称化
        String fullDirName  = key + str_dirName;

        Bitmap bmp = null;
        try {
            //ディレクトリ名をセットしている
            File dir = mContext.getDir(fullDirName, Context.MODE_PRIVATE);
            File file = new File(dir, fileName);
            FileInputStream fis = new FileInputStream(file);
            BufferedInputStream bis = new BufferedInputStream(fis);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            byte[] buffer = new byte[1024];
            int length;
            // The whole file is read into memory in 1 KB chunks. decodeByteArray returns null when
            // the bytes are not a decodable image, and I/O errors are printed and also give null.
            while ((length = bis.read(buffer)) >= 0) {
                bos.write(buffer, 0, length);
            }
            byte[] bytes = bos.toByteArray();
            bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            fis.close();
            bis.close();
            bos.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bmp;
    }

    /**
     * フィルタ/スタンプファイルを base64 として保存する
     * @param bitmap        ：保存元bitmap
     * @param fileName        ：保存先パス
     * @param str_dirName   ：スタンプセットの名前が入ってるはず
     */
    public void saveBase64File(
            final String str_dirName,
            final Bitmap bitmap,
            final String fileName,
            final String key
    ) {
        //ディレクトリ名を名称化
        String fullDirName = key + str_dirName;

        try {
            // Any failure, including a null bitmap, is silently ignored, so the caller gets no
            // sign of whether the file was written. On success, the full encoded text is logged at
            // debug level.
            String str = new BitmapUtil().getBase64StringFromBitmap(bitmap);
            //ディレクトリ名をセットしている
            File dir = mContext.getDir(fullDirName, Context.MODE_PRIVATE);
            File file = new File(dir, fileName);
            FileOutputStream fos = new FileOutputStream(file);
            // The text is written as UTF-8, the same charset loadBase64File reads with.
            PrintWriter pw = new PrintWriter(new OutputStreamWriter(fos, "UTF-8"));
            pw.append(str);
            pw.close();
            LogWrapper.logDebug(fileName + "保存文字列" + str);
        } catch (Exception e) {

        }
    }

    /**
     * フィルタ/スタンプファイルを PNG として保存する
     * @param fileName        ：保存先パス
     * @param bitmap        ：保存元bitmap
     * @param str_dirName   ：スタンプセットの名前が入ってるはず
     */
    public void saveBitmapFile(
            final String str_dirName
            , final Bitmap bitmap
            , final String fileName
            , final String key
    ) {
        //ディレクトリ名を名称化
        String fullDirName = key + str_dirName;
        BufferedOutputStream bos = null;
        Bitmap vbmp = null;
        try {
            //ディレクトリ名をセットしている
            File dir = mContext.getDir(fullDirName, Context.MODE_PRIVATE);
            File file = new File(dir, fileName);
            FileOutputStream fos = new FileOutputStream(file);
            bos = new BufferedOutputStream(fos);
            //ここだけはARGB8888で変えてるっぽい
            vbmp = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            // 逐次書き込み
            vbmp.compress(Bitmap.CompressFormat.PNG, 100, bos);

            OutputStreamWriter writer = new OutputStreamWriter(fos);
            writer.flush();
            writer.close();

        } catch (Exception e) {
            // Failures are printed but not reported to the caller.
            e.printStackTrace();
        }finally {
            if( vbmp != null) {
                vbmp.recycle();
            }
            try {
                if (bos != null) {
                    bos.close();
                }
            } catch (IOException e) {
            }
        }
    }
}
