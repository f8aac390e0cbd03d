package app.imagecache;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.elverio.util.LogWrapper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * The context is required by loadFromIntent, createCircle and createRing. The no-arg constructor
 * leaves it null.
 */
public class BitmapUtils {

	private Context context=null;

	public BitmapUtils(){}
	public BitmapUtils(Context c) {
		context = c;
	}

	/****************************************************
	 * Bitmapを角丸に加工 (mode==1 の場合は円形)
	 *****************************************************/
	public Bitmap toRoundedBitmap(Bitmap src,int mode) {
		// The result is always mini x mini, cut from the top-left of src. For 300x200, the output
		// is 200x200 with radius 20, or 100 in mode 1.
		int wid  = src.getWidth();
		int hei  = src.getHeight();
		int mini = wid < hei ? wid:hei;

		int radius = mini/10; // 角丸
		if (mode==1) radius = mini/2; // 円形

		// (1)マスク用のBitmapを生成
		Bitmap mask = Bitmap.createBitmap(wid,hei,Bitmap.Config.ARGB_8888);
		Canvas maskcv = new Canvas(mask);

		RectF rect = new RectF(0,0,mini,mini);
		Paint maskpaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// radius を指定すると角丸になる
		maskcv.drawRoundRect(rect,radius,radius,maskpaint);

		// (2)角丸にしたいBitmapを生成
		Bitmap bitmap = Bitmap.createBitmap(mini,mini,Bitmap.Config.ARGB_8888);
		Canvas cv = new Canvas(bitmap);
		Paint paint = new Paint();

		// (3)Bitmapにマスクをかける
		// (3-1)マスク用Bitmapを描画
		cv.drawBitmap(mask,0,0,paint);
		// (3-2)マスク用Bitmapを越えた部分を透明にする
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// (3-3)角丸にしたいBitmapを描画
		// srcの左上 mini x mini の範囲を複写
		Rect rect1 = new Rect(0,0,mini,mini); // 複写元
		Rect rect2 = new Rect(0,0,mini,mini); // 複写先
		// Drawn after the mask with SRC_IN, so src pixels survive only where the mask has alpha.
		// Reversing the two draws loses the rounding.
		cv.drawBitmap(src,rect1,rect2,paint);

		return bitmap;
	}

	/****************************************************
	 * Intentから画像を読み込む
	 *　(Intent内のDataからContentResolverにより取得)
	 *******************************************************/
	public Bitmap loadFromIntent(Intent intent) {
		if(intent == null) return null;

		Uri uri = intent.getData();
		if(uri == null) return null;

		// 画像読み込み
		int rotate=0;
		Bitmap bitmap = null;
		InputStream inputStream = null; /// 画像データを読み出す元
		InputStream is=null;

		try {
			inputStream = context.getContentResolver().openInputStream(uri); /// ImageDataのcontentResolverをオープン
		} catch (FileNotFoundException e) {
			LogWrapper.logError("例外発生: ギャラリーから画像取得しStreamに開く時", e);
			return null;
		}

		// The DATA column of the first row is taken as the file path used for EXIF.
		Cursor c = context.getContentResolver().query(uri, null, null, null, null); /// ContentResolver.query()...指定されたURIにある画像データを取得
		if (c == null) {
			try {
				inputStream.close();
			} catch (IOException ex) {}
			return null;
		}
		String strpath = null;
		if (c.moveToPosition(0)) { // 取得した最初のデータへ移動
			int idx = c.getColumnIndex(MediaStore.Images.Media.DATA);
			if (idx >= 0) strpath = c.getString(idx);
		}
		c.close();
		LogWrapper.logDebug("@@ filepath = " + strpath);

		// ① 画像の向き を調べる->int型
		ExifInterface exif = null;
		try {
			// On failure, orientation stays UNDEFINED and the image is not rotated.
			exif = new ExifInterface(strpath); /// create ExifInterface
		} catch (Exception e2) {
			LogWrapper.logDebug("例外発生: ギャラリーから画像取得しStreamを開く時", e2);
		}

		int orientation = ExifInterface.ORIENTATION_UNDEFINED;
		if(exif != null) { // 正しく取得
			orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
		}

		/* TAB ORIENTATION_NORMAL              1 / ORIENTATION_FLIP_HORIZONTAL 2 / ORIENTATION_ROTATE_180 3 / ORIENTATION_FLIP_VERTICAL 4
				   ORIENTATION_TRANSPOSE           5 / ORIENTATION_ROTATE_90       6 / ORIENTATION_TRANSVERSE 7 / ORIENTATION_ROTATE_270 8
		*/

		//② 元画像サイズを取得
		BitmapFactory.Options options = new BitmapFactory.Options(); /// BitMap生成に必要なオプションの取得
		// This pass reads only the bounds but consumes the stream, which is why the URI is opened
		// a second time below.
		options.inJustDecodeBounds = true; // "true"にすることで、実際にBitMapを読み込み、メモリに割り当てることなく画像の情報を取得
		BitmapFactory.decodeStream(inputStream, null, options); // 画像の情報をoptionsに取得

		int oimgw = options.outWidth; // options.outWidth:ビットマップの幅の取得
		int oimgh = options.outHeight;
		int owid = Math.min(oimgw,oimgh); // 元画像の横と縦の小さい方
		int ohei = Math.max(oimgw,oimgh); // 元画像の横と縦の大きい方

		//③ 画面サイズを取得
		ScreenMetrics metrics = new ScreenMetrics(context); // 新しくインスタンス生成
		int swid = metrics.getWidth();
		int shei = metrics.getContentHeight();

		//④ 縮小サイズを求める
		int scaleW=(owid)/swid;
		if(scaleW ==0) scaleW = 1;
		int scaleH=(ohei)/shei;
		// Integer division. For 3000x4000 on a 1080x1920 screen at density 3 (content 1845):
		// scaleW 2, scaleH 2, so 1/2 size. A sum of 0 is raised to 1.
		int scale = Math.max(scaleW, scaleH); // 「大きい」scaleが設定されビットマップの画像が小さくなる
		if(scale ==0) scale = 1;

		options.inJustDecodeBounds = false; // decode bitmap with inSampleSize set (set false)
		options.inSampleSize = scale;

		// 元の画像の情報を取得した時点で一度、閉じる
		if(inputStream != null) {
			try {
				inputStream.close();
			} catch (IOException ex) {}
					/// closeのエラーは無視する
		}

		//リサイズしたサイズでストリーム作成
		try {
			is = context.getContentResolver().openInputStream(uri); /// ImageDataのcontentResolverを再度オープン
		} catch (FileNotFoundException e2) {
			LogWrapper.logError("例外発生: リサイズしてStreamを開いた時", e2);
			return null;
		}

		/*画像縮小する場合
		* inSampleSizeを設定したoptionsでinputStreamからデコードする*/
		bitmap = BitmapFactory.decodeStream(is,null,options);

		LogWrapper.logDebug("オリジナル画像w=" + owid + "オリジナル画像h=" + ohei);
		LogWrapper.logDebug("画面w=" + swid + "画面h=" + shei + "縮小サイズ" + scale);
		if(bitmap==null) {
			LogWrapper.logError("Bitmapが無い");
			try {
				is.close();
			} catch (IOException ex) {}
			return null;
		}

		// 画像を回転する角度
		switch( orientation )
		{
			// Only pure rotations are applied. Flip, transpose and transverse orientations are
			// returned unchanged.
			case ExifInterface.ORIENTATION_NORMAL:
				rotate = 0;
				break;
			case ExifInterface.ORIENTATION_ROTATE_90:
				rotate = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				rotate = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				rotate = 270;
				break;
			default:
				rotate = 0;
				break;

		}

		// 回転情報をもとに画像を回転する
		BitmapUtils utils = new BitmapUtils();
		// rotate() does not use the context, so a context-less instance is enough.
		if(rotate !=0) {
			bitmap = utils.rotate(bitmap, rotate);
		}

		if(is != null) {
			try {
				is.close();
			} catch (IOException ex) {}
					///closeのエラーは無視する
		}

		return bitmap;
	}


	//***************************************************
	// View全体をキャプチャしてBitmapを返す
	//**************************************************
	public Bitmap captureView(View view) {
		// Turning the cache off first discards the previous drawing cache, so the capture reflects
		// the current content.
		view.setDrawingCacheEnabled(false);
		view.setDrawingCacheEnabled(true);
		Bitmap cBmp = view.getDrawingCache();

		return cBmp;
	}

	// 塗りつぶしの円形画像作成
	public Bitmap createCircle(int flcl, int bgcl, int wd, int circleDiameter) {

		// wd and circleDiameter are in dp and are both diameters. At density 2, wd 40 and
		// circleDiameter 20 give an 80px bitmap with a 20px-radius circle at its centre.
		ScreenMetrics met = new ScreenMetrics(context);
		float density = met.getDensity();
		wd = (int) ((float) wd * density);

		Paint cir = new Paint();
		cir.setColor(flcl); //内部色指定
		Bitmap cbp = Bitmap.createBitmap(wd, wd, Bitmap.Config.ARGB_8888); //Bitmapの生成
		Canvas canvas = new Canvas(cbp);
		canvas.drawColor(bgcl); //背景色指定
		float rd = wd / 2;
		int w = (int)((float)circleDiameter * density);
		canvas.drawCircle(rd, rd, w/2,cir); // 円の描画
		// 枠線なし画像


		return cbp;
	}

	// リング状の円形画像作成
	public Bitmap createRing(int flcl, int bgcl, int wd, int ringDiameter, int strokeWidth) {
		// All sizes are in dp. The stroke is centred on the circle, so half of it lies outside
		// ringDiameter.
		ScreenMetrics met = new ScreenMetrics(context);
		float density = met.getDensity();

		wd = (int) ((float) wd * density);

		// 線のみで描画
		Paint cir = new Paint();
		cir.setStyle(Paint.Style.STROKE);
		cir.setAntiAlias(true);
		int w = (int) ((float) strokeWidth * density);
		cir.setStrokeWidth(w);
		cir.setColor(flcl); //線の色指定

		Bitmap cbp = Bitmap.createBitmap(wd, wd, Bitmap.Config.ARGB_8888); //Bitmapの生成
		Canvas canvas = new Canvas(cbp);
		canvas.drawColor(bgcl); //背景色指定
		float rd = wd / 2;
		int ringDiameterPixels = (int)((float)ringDiameter * density);
		canvas.drawCircle(rd, rd, ringDiameterPixels/2, cir); // 円の描画

		return cbp;
	}

	// Bitmapを左右反転
	public Bitmap flipHorizontal(Bitmap bmp) {
		Matrix m=new Matrix();
		m.preScale(-1, 1);
		Bitmap dst = Bitmap.createBitmap(bmp,0,0,bmp.getWidth(),bmp.getHeight(),m,true);
		return dst;
	}

	/****************************************************
	 * Bitmapに色フィルタを設定
	 * @param bmp 対象画像
	 * @param color (ColorMatrix = 4　x 5行列で画素の色変換を行う)
	 ****************************************************/
	public void applyColorFilter(Bitmap bmp, ColorMatrix color) {
		// 画像に色フィルタを適用
		ColorMatrixColorFilter flt;
		Paint pnt;
		Canvas cvs;

		// Draws bmp onto itself, so the bitmap is changed in place and must be mutable for the
		// Canvas.
		flt = new ColorMatrixColorFilter(color);
		pnt = new Paint();
		cvs = new Canvas(bmp);
		pnt.setColorFilter(flt);
		cvs.drawBitmap(bmp,0,0,pnt);


	}

	/****************************************************
	 * 画像サイズを縮小して最大サイズに収める
	 * @param bmp 対象画像
	 * @param areax 領域の幅
	 * @param areay 領域の高さ
	 ****************************************************/
	public Bitmap scaleToFit(Bitmap bmp, int areax, int areay) {
		// Never enlarges: the bitmap is returned as is when smaller in both axes, and otherwise
		// scale <= 1.
		if(bmp==null) return null;

		// 画面に画像を収める -> 大きい場合は若干縮小
		Matrix mx;
		Bitmap obmp;
		float scale = 1.0f;
		float sx, sy;

		//変数設定
		int wd = bmp.getWidth();
		int hei = bmp.getHeight();

		// 領域より小さい場合は何もしない
		if(wd < areax && hei < areay) return bmp;

		// 縮小によるフィットサイズを計算
		sx = (float)areax / wd;
		sy = (float)areay / hei;
		// The smaller ratio keeps the aspect. 2000x1000 into 1000x1000 gives 0.5, so 1000x500.
		scale = Math.min(sx, sy);


		// x,y軸各々領域に収める為の比率算出
		mx = new Matrix();
		mx.postScale(scale,scale);

		obmp = Bitmap.createBitmap(bmp, 0,0,wd,hei,mx,false);

		return obmp;
	}

	/****************************************************
	 * 画像を回転
	 * @param originalBitmap 元画像
	 * @param degrees 回転角度
	 ****************************************************/
	public Bitmap rotate(Bitmap originalBitmap, int degrees) {
		//元画像の長さ
		int wid = originalBitmap.getWidth();
		int hei = originalBitmap.getHeight();

		// Returns a new bitmap. For 90 or 270 degrees, its width and height are swapped.
		Matrix mx = new Matrix();
		mx.postRotate(degrees); // 回転

		/**
		 * Bitmap.createBitmap(Bitmap source, int x, int y, int width, int height, Matrix m, boolean filter)
		 * 元画像(もとのBitmap)、x,y(描画開始点のｘ,y座標)、width,height（描画幅と高さ、最終的な）
		 * Matrix（行列。すなわち幾何変換処理, 変換を行うには必要としない(null)）、filter(画像をスムージングする場合はtrue)
		 */
		Bitmap rotateBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, wid, hei, mx, true);

		return rotateBitmap;
	}
}
