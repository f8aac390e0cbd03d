/*
 * Saves and loads PNG bitmaps in per-category app folders named by joining path and dir, and lists
 * or clears those folders. Loading first asks the shared ImageCache under the key
 * path+dir+resource, and a file read from disk is then stored in both cache levels. Folder
 * placement follows storageType: local uses Context.getDir, which prefixes the folder name with
 * app_, and external uses the app's external files directory. loadBitmap always reads from the
 * getDir folder.
 */
package app.imagecache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

/**************************************************************************************************
 * ImageStorageクラス: ImageのStorage Class
 *************************************************************************************************/
public class ImageStorage {

	// フィールド変数
	private String storageType = "local";
	private Context context = null;
	public ImageCache cache = null;

	// 画像ストレージ設定
	private void init(Context c) {
		context = c;
		cache = ImageCache.getInstance();

		// Falls back to local when external storage is chosen but not writable.
		if(storageType.equals("external") && !this.isExternalMounted()) {
			// 特殊ケース外部ストレージがあるのに、利用不可の場合
			storageType = "local";
		}
	}

	//外部ストレージの存在チェック->SDカードが取り付けられているのか
	private boolean isExternalMounted() {
		String state = Environment.getExternalStorageState();
		boolean mExternalStorageAvailable = false;
		boolean mExternalStorageWriteable = false;

		if(Environment.MEDIA_MOUNTED.equals(state)) { /// Environment.MEDIA_MOUNTED: external storageが現在mountされ、読み取り/書込可能状態
			mExternalStorageAvailable = mExternalStorageWriteable = true;
		} else if(Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) { /// Environment.MEDIA_MOUNTED_READ_ONLY: read only状態
			mExternalStorageAvailable = true;
			mExternalStorageWriteable = false;
		} else {
			mExternalStorageAvailable = mExternalStorageWriteable = false;
		}

		// True only in the MEDIA_MOUNTED state; a read-only mount counts as unavailable.
		return (mExternalStorageAvailable && mExternalStorageWriteable);
	}


	// 画像ストレージ設定
	public ImageStorage(Context c) {
		this.init(c);
	}


	// パス取得
	private File getFile (String path, String dir,  String fname) {
		File ret=null;

		if(storageType.equals("local")) {
			// getDir creates the folder if needed; path and dir are joined without a separator, so
			// path stamp_ and dir 01 name the folder app_stamp_01.
			ret = context.getDir(path + dir,Context.MODE_PRIVATE); /// フォルダ指定する
		} else if(storageType.equals("external")) {
			File file = context.getExternalFilesDir(null);
			ret = new File(file+"/"+path+dir);
			if(!ret.exists()) {
				ret.mkdir(); /// 引数のパスにディレクトリを作成
			}
		}

		return new File(ret,fname);
	}

	// フォルダ取得
	private File getDirectory(String path, String dir) {
		File ret=null;

		if(storageType.equals("local")) {
			ret = context.getDir(path + dir,Context.MODE_PRIVATE); /// フォルダ指定する
		} else if(storageType.equals("external")) {
			File file = context.getExternalFilesDir(null);
			ret = new File(file.toString()+"/"+path+dir);
		}
		return ret;
	}

	// 画像ファイルのあるパスにあるファイルを削除
	public void clearStaleDirs() {
		File fldr=null;
		if(storageType.equals("local")) {
			// The parent of getFilesDir is the app data folder, where getDir folders sit with
			// their app_ prefix.
			fldr=new File(context.getFilesDir().getParent()); /// フォルダ走査取得
		} else if(storageType.equals("external")) {
			fldr= context.getExternalFilesDir(null);
			fldr = new File(fldr.toString());
		}

		File[] filelist = fldr.listFiles(); /// 上記paths内の全ファイルのFilesオブジェクト取得
		for(File f : filelist) {
			String path = f.toString();
			if(path.contains("app_stamp_") ||
					path.contains("app_stp_l_") ||
					path.contains("app_frame_") ||
					path.contains("app_light_")) {
				String[] sp = path.split("/");
				// The last path segment minus app_ is the name getDir expects: .../app_stamp_01
				// gives stamp_01, which reopens the same folder.
				String resource = sp[sp.length-1].replaceAll("app_","");

				File cFldr;
				if(storageType.equals("local")) {
					cFldr = context.getDir(resource, Context.MODE_PRIVATE);
				} else if(storageType.equals("external")) {
					File file = context.getExternalFilesDir(null);
					cFldr = new File(file.toString()+"/"+resource);
				} else {
					cFldr = null;
				}

				File[] filetodel = cFldr.listFiles();
				// Only direct children are deleted before the folder itself; a folder that still
				// holds a subfolder is not removed.
				for(File f2 : filetodel) {
					f2.delete();
				}
				cFldr.delete();
			}
		}
	}

	//リソースフォルダ中のファイル名を取得
	public ArrayList<String> listNames(String path, String dir,int filt) {
		ArrayList<String> list = new ArrayList<String>();
		String[] names;
		String[] parts;
		String fileName;

		names = this.getDirectory(path, dir).list();
		for(String name:names) {
			// filt 1 skips names containing tab, 2 keeps only those, and any other value keeps
			// all; continue advances the for loop.
			switch(filt) {
				default: // すべて表示
					parts = name.split("/");
					fileName = parts[parts.length-1];
					list.add(fileName);
					break;
				case 1: // フィルターあり
					if(name.contains("tab")) continue;
					parts = name.split("/");
					fileName = parts[parts.length-1];
					list.add(fileName);
					break;
				case 2: // upBar用
					if(!name.contains("tab")) continue;
					parts = name.split("/");
					fileName = parts[parts.length-1];
					list.add(fileName);
					break;
			}
		}
		Collections.sort(list);

		return list;
	}

	public boolean hasFile(String path, String dir, String resource) {
		File f = getFile(path, dir, resource);
		return(f.exists());
	}

	public Bitmap loadBitmap(String path, String dir, String resource) {
		Bitmap bmp=null;

		// キャッシュチェック
		String cacheKey = path+dir+resource;

		// The key joins the three parts with no separator; ImageCache hashes it, and a hit in
		// either cache level returns without touching the folder.
		bmp = cache.getBitmap(cacheKey);
		if(bmp != null) {
			return bmp;
		}

		FileInputStream inputStream = null;
		try {
			File folder=context.getDir(path + dir,Context.MODE_PRIVATE); /// getDir():既存フォルダ

			inputStream = new FileInputStream(new File(folder,resource));
			BufferedInputStream b = new BufferedInputStream(inputStream);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			byte[] buf = new byte[1024];
			int len;
			// The whole file is buffered in memory in 1 KB reads before one decode.
			while((len = b.read(buf)) >= 0) { /// 終端ファイルに達して-1が戻されるまでbufにInputData読み込み
				baos.write(buf,0,len);  /// baos.write(buffer, offset, length)
			}

			byte[] baosbyte = baos.toByteArray(); /// 読み込んだデータをbyte配列で取得
			bmp = BitmapFactory.decodeByteArray(baosbyte,0,baosbyte.length); /// Description:Decode an array of bytes into a Bitmap(bmp)
			inputStream.close();
			b.close();
			baos.close();

		} catch(FileNotFoundException e) {
		} catch(IOException e) {
		} catch(Throwable e) {
		} finally {
			// Every failure is swallowed and leaves bmp null; this close covers a stream left open
			// when an exception skips the closes above.
			if(inputStream != null) {
				try {
					inputStream.close();
				} catch(IOException e) {}
			}
		}

		if(bmp != null) {
			// Only a decoded bitmap is cached, so a missing or undecodable file is read again on
			// each call.
			cacheBitmap(bmp,path,dir,resource);
		}

		return bmp;
	}

		// キャッシュ
	protected void cacheBitmap(Bitmap b,String path,String dir, String resource) {
		String cacheKey = path+dir+resource;
		// Skips the put when either cache level already holds the key; otherwise the bitmap goes
		// to memory and, if no file exists, to disk.
		if(cache.getBitmap(cacheKey) == null) {
			cache.put(cacheKey, b,true);
		}
		return;
	}

	public void saveBitmap(Bitmap bmp, String path, String dir, String resource) {
		File file = getFile(path, dir, resource);
		FileOutputStream fop = null;

		try {
			fop = new FileOutputStream(file);
			// The compress result is not checked; only a failure to open the file is reported.
			bmp.compress(Bitmap.CompressFormat.PNG,100,fop);
		} catch(FileNotFoundException e) {
			e.printStackTrace();
		}

		if(fop != null) {
			try {
				// Stream close
				fop.close();
			} catch(IOException ex) {}
		}
	}
}
