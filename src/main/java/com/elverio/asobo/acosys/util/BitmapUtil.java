package com.elverio.asobo.acosys.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import app.imagecache.BitmapUtils;

/**
 * Base64 codec for saved images (pref "base64", stamp and filter files) and the edit filters by
 * id. Rotation, mirroring, rounding, resizing, capture and gallery loading are app.imagecache.BitmapUtils.
 */
public class BitmapUtil {

	public BitmapUtil() {}
	public BitmapUtil(Context c) {}

	/** PNG, so the transparent corners of a circle capture and of stamps survive. */
	public String getBase64StringFromBitmap(Bitmap bmp) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
	}

	/** null for an empty string or undecodable image data; IOException for text that is not base64. */
	public Bitmap getBitmapFromBase64String(String str) throws IOException {
		byte[] bytes;
		try {
			bytes = Base64.decode(str, Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			throw new IOException(e);
		}
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	/** Filters in place on a mutable bitmap: 1 sepia, 2 mono, 3 negative; other ids leave it as is. */
	public void photoProcess(Bitmap bmp, int filter) {
		ColorMatrix cm = new ColorMatrix();
		if (filter == 1 || filter == 2) cm.setSaturation(0);
		if (filter == 1) cm.postConcat(new ColorMatrix(new float[] {
				1, 0, 0, 0, 20, 0, 1, 0, 0, 0, 0, 0, 1, 0, -30, 0, 0, 0, 1, 0}));
		else if (filter == 3) cm.set(new float[] {
				-1, 0, 0, 0, 255, 0, -1, 0, 0, 255, 0, 0, -1, 0, 255, 0, 0, 0, 1, 0});
		else if (filter != 2) return;
		new BitmapUtils().applyColorFilter(bmp, cm);
	}
}
