package app.imagecache;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

/**
 * Values are captured once in the constructor. A later rotation or resize is not reflected.
 */
public class ScreenMetrics {

	private DisplayMetrics metrics = null;		/// return CurrentDisplayMetrics (include: Width, Height, Density, DensityDpi)
	private Resources rs = null;

	public ScreenMetrics(Context c) {
		metrics = new DisplayMetrics(); /// インスタンス生成とデータ取得
		WindowManager wm = (WindowManager)c.getSystemService(Context.WINDOW_SERVICE); /// ContextのgetSystemServiceからWindow Serviceオブジェクト(WindowManager)取得
		Display display = wm.getDefaultDisplay(); /// WindowManagerからDisplayオブジェクト取得
		display.getMetrics(metrics); /// DisplayのサイズやdensityのInfoを格納
		rs=c.getResources(); /// Resourceオブジェクト取得
	}

/**************************************************************************************************
** density: HDPI (240 dpi): 1.5坐标系统从160dp，对应1.5px
 * X-density: XHDPI (320 dpi): 2的坐标系统从160dp，对应2px
 * ldpi providing values for any resolution ~120 dpi		(QVGA)
 * mdpi providing values for any resolution ~160 dpi 	(HVGA)
 * tvdpi providing values for any resolution ~213 dpi		(720p, 1080p, TV)
 * hdpi providing values for any resolution ~240 dpi
 * xhdpi providing values for any resolution ~320 dpi
 * xxhdpi providing values for any resolution ~480 dpi
**************************************************************************************************/

	public float getDensity() { return metrics.density; }
	public int getHeight() { return metrics.heightPixels; }
	/**
	 * Subtracts the estimated status bar only, so the result can still include other system bars.
	 */
	public int getContentHeight() { return this.getHeight() - this.getStatusBarHeight(); }  // 画面高さからステータスバー分を引く
	public int getWidth() { return metrics.widthPixels; }

/**************************************************************************************************
** ステータスバーの高さ取得
 * 25dp として密度から算出する
**************************************************************************************************/
	public int getStatusBarHeight() {
		float scale = rs.getDisplayMetrics().density;/// DisplayMetrics densityの取得
		// Fixed 25dp, rounded up: at density 2.625, 65.625 becomes 66 px.
		int hei = (int)Math.ceil(25 * scale);
		return hei;
	}
};
