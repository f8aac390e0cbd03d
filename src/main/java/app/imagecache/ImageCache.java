/*
 * Keeps bitmaps in a shared two-level cache: a byte-bounded LruCache in memory and PNG files named
 * cache_ plus a hashed key under the app cache directory. getBitmap and put hash raw keys once,
 * and the lower methods take hashed keys. init must run before any lookup or store, since it
 * creates the index map and the folder. Disk hits are promoted into memory.
 */
package app.imagecache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.collection.LruCache;

import com.elverio.util.LogWrapper;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class ImageCache {
	private File cacheDir = null;
	private Map<String, String> fileIndex = null;
	private LruCache<String, Bitmap> memoryCache = null;
	private int fileCount = 0;
	private int totalSize = 0;
	/**
	 * Built at class load; getInstance returns this one shared object.
	 */
	private static ImageCache instance = new ImageCache();

	private String toHex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		String hex;
		for (int i = 0; i < b.length; i++) {
			// Masking gives 0..255, and one-digit results get a leading zero: byte -1 gives ff and
			// byte 10 gives 0a.
			hex = Integer.toHexString(b[i] & 0xFF);
			if (hex.length() == 1)
				sb.append('0');
			sb.append(hex);
		}
		return sb.toString();
	}

	private ImageCache() {
	}

	public static ImageCache getInstance() {
		return instance;
	}

	/**
	 * The flag is not consulted; every call empties only the memory cache.
	 */
	public void trimMemory(boolean trimMemory) {
		clearMemoryCache();
	}

	protected void clearMemoryCache() {
		if (memoryCache != null) {
			memoryCache.evictAll();
		}
	}

	// 上限を超えている間、古いファイルから最大4件削除
	protected void trimDiskCache() {
		int itr = 0;

		while (itr < 4) {
			// The limits are 1024 indexed files or 64 MiB of indexed length; at most four files go
			// per call, so a larger excess shrinks over several saves.
			if (fileCount > 1024 || totalSize > 64 * 1024 * 1024) {
				File delFile;
				long delfileSize = 0;
				// The index is in access order, so its first entry is the least recently used.
				Map.Entry<String, String> delEntry = fileIndex.entrySet().iterator().next();

				delFile = new File(delEntry.getValue());
				delfileSize = delFile.length();

				fileIndex.remove(delEntry.getKey());
				delFile.delete();
				fileCount = fileIndex.size();
				totalSize -= delfileSize;
				itr++;
			} else {
				break;
			}
		}
	}

	public Bitmap getBitmap(String key) {
		String okey = hashKey(key);
		Bitmap ret = getFromMemory(okey);
		if (ret == null) {
			ret = getFromDisk(okey);
			if (ret != null) {
				putToMemory(okey, ret);
			}
		}
		return ret;
	}

	protected Bitmap getFromDisk(String key) {
		String fpath;

		// The index starts empty after init, so a file from an earlier run is indexed on its first
		// lookup.
		synchronized (fileIndex) {
			fpath = fileIndex.get(key);
			if (fpath == null) {
				fpath = cacheDir + File.separator + "cache_" + key;
				File f = new File(fpath);
				if (f.exists()) {
					addToIndex(key, fpath);
					return decodeFile(fpath);
				} else {
					return null;
				}
			} else {
				return decodeFile(fpath);
			}
		}
	}

	protected Bitmap getFromMemory(String key) {
		if (memoryCache != null) {
			return memoryCache.get(key);
		} else {
			return null;
		}
	}

	public String hashKey(String key) {
		String hashKey;
		try {
			// SHA-1 gives a 40-character hex name for any key; if it is unavailable, the decimal
			// String.hashCode is used, which may be negative.
			final MessageDigest digest = MessageDigest.getInstance("SHA-1");
			digest.update(key.getBytes());
			hashKey = toHex(digest.digest());
		} catch (final NoSuchAlgorithmException e) {
			hashKey = String.valueOf(key.hashCode());
		}
		return hashKey;
	}

	public void init(Context context, int memoryLimitBytes) {
		// Later calls are ignored, so the first memory limit stays.
		if (cacheDir != null)
			return;

		String cPath = context.getCacheDir().getPath();
		cacheDir = new File(cPath, "image");
		if (!cacheDir.exists())
			cacheDir.mkdir();

		fileIndex = Collections.synchronizedMap(new LinkedHashMap<String, String>(64, 0.75f, true));
		memoryCache = new LruCache<String, Bitmap>(memoryLimitBytes) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				// Entries are weighed in bytes to match the limit: a 100x100 ARGB_8888 bitmap has
				// 400 row bytes and weighs 40,000.
				return (value.getRowBytes() * value.getHeight());
			}
		};

		fileCount = 0;
		totalSize = 0;
	}

	protected boolean hasFile(String key) {
		String fpath;

		synchronized (fileIndex) {
			if (fileIndex.containsKey(key)) {
				return true;
			}

			fpath = cacheDir + File.separator + "cache_" + key;
			File f = new File(fpath);
			if (f.exists()) {
				addToIndex(key, fpath);
				return true;
			}

			return false;
		}
	}

	public void put(String key, Bitmap bmp, boolean memCache) {
		key = hashKey(key);

		if (memCache)
			putToMemory(key, bmp);

		// A key that already has a file is never rewritten, even when a different bitmap is
		// passed.
		if (!hasFile(key))
			saveToDisk(key, bmp);
	}

	protected boolean saveToDisk(String key, Bitmap bmp) {
		String fpath;

		synchronized (fileIndex) {
			fpath = fileIndex.get(key);
			if (fpath == null) {
				fpath = cacheDir + File.separator + "cache_" + key;
				File f = new File(fpath);
				if (!f.exists()) { // 画像無し
					if (writeBitmap(bmp, fpath)) { // 書き込み
						addToIndex(key, fpath);
					} else {
						return false;
					}
				} else {
					addToIndex(key, fpath);
				}

				// Trimming runs only when this call indexed the key; an already indexed key
				// returns true directly.
				trimDiskCache();
			}
		}

		return true;
	}

	// PNGでファイルへ書き込み、書けたかを返す
	protected boolean writeBitmap(Bitmap bmp, String fpath) {
		boolean ok;
		try (java.io.FileOutputStream fop = new java.io.FileOutputStream(fpath)) {
			ok = bmp.compress(Bitmap.CompressFormat.PNG, 100, fop);
		} catch (java.io.IOException e) {
			ok = false;
		}
		// A failed compress or write deletes the partial file, so it is never indexed.
		if (!ok)
			new File(fpath).delete();
		return ok;
	}


	protected void putToMemory(String key, Bitmap bmp) {
		if (memoryCache != null) {
			if (getFromMemory(key) == null) {
				memoryCache.put(key, bmp);
			}
		}
	}

	protected void addToIndex(String key, String fpath) {
		fileIndex.put(key, fpath);
		fileCount = fileIndex.size();
		File f = new File(fpath);
		totalSize += f.length();
	}

	public Bitmap decodeFile(String fpath) {
		Bitmap ret = null;
		try {
			BitmapFactory.Options o = new BitmapFactory.Options(); /// BitmapFactory.Options(): bitmap設定
			o.inSampleSize = 1; // inSampleSize: 小さく返す指定。実際のサイズより、1/scale で読み込むことで画像得る
			o.inDither = false;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				o.inPurgeable = true;
			}

			o.inJustDecodeBounds = false; /// "true"にすることで、実際にBitMapを読み込み、メモリに割り当てることなく画像の情報を取得する
			ret = BitmapFactory.decodeFile(fpath, o); /// パスの画像をBitmapにデコードして返却

		} catch (Exception e) {
			LogWrapper.logDebug(e.getMessage());
		}

		return ret;
	}

}
