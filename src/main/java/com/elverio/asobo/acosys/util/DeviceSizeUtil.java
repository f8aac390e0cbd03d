/*
 * Reports screen size, density, an estimated status bar height and whether the device counts as a
 * tablet. The display metrics are captured once in the constructor, so width, height and density
 * do not follow later rotation. The status bar height and the tablet check read the resources on
 * each call.
 */
package com.elverio.asobo.acosys.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class DeviceSizeUtil {

    private DisplayMetrics mDisplayMetrics = null;
    private Resources mRes = null;

    public DeviceSizeUtil(final Context context) {
        mDisplayMetrics = new DisplayMetrics();
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        manager.getDefaultDisplay().getMetrics(mDisplayMetrics);
        mRes = context.getResources();
    }

    // スクリーンの密度を取得する
    public float getDensity()
    {
        return mDisplayMetrics.density;
    }

    // 高さ
    public int getScreenHeight()
    {
        return mDisplayMetrics.heightPixels;
    }

    // 幅
    public int getScreenWidth()
    {
        return mDisplayMetrics.widthPixels;
    }

    // ステータスバーなし画面サイズ高さ
    public int getScreenHeightWithoutStatus()
    {
        return getScreenHeight() - getStatusBarHeight();
    }

    // ステータスバーの高さ
    public int getStatusBarHeight()
    {
        float density = mRes.getDisplayMetrics().density;
        // The height is estimated as 25 dp rounded up, not read from the system. For example,
        // density 2.625 gives 65.625, which becomes 66 px.
        return (int) Math.ceil(25.0f * density);
    }

    public boolean isTablet() {
        Configuration config = mRes.getConfiguration();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
            // Before HONEYCOMB_MR2, a large or xlarge layout size counts as a tablet; later
            // versions require a smallest width of at least 600 dp.
            return (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                    >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        } else {
            // HONEYCOMB_MR2以降は
            return config.smallestScreenWidthDp >= 600;
        }
    }
}
