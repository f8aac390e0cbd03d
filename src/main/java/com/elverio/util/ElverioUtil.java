/*
 * Returns DeviceInformation's app version string, with getAppVersion's flag set to true.
 */
package com.elverio.util;

import android.content.Context;

public class ElverioUtil {

    public static String getVersionName(Context context) {
        return new DeviceInformation(context).getAppVersion(true);
    }
}
