/*
 * Static switches pick the backend: T2 moves every URL and the cookie domain to the debug host,
 * MODE_STATUS alone decides isDebug, and MODE_IAB is only handed out by getModeIAB.
 */
package com.elverio.asobo.browser4;

import com.elverio.asobo.billing.IABCommon;

/**
 * Holds the app's settings and the URLs of its backend. LogWrapper creates one on every log line,
 * so nothing here logs.
 */
public class Def {
    // 100: debug, 200: release (logging off)
    private static int MODE_STATUS = 200;
    private static int MODE_IAB = IABCommon.MODE_PRODUCT_PUB;
    /**
     * When true, every getter below returns the path on the t2 host instead of the product host.
     */
    private static boolean T2 = false;

    /**
     * Each domain ends in a slash, so the getters append their paths without one: with T2 false,
     * getHelpURL is DOMAIN_PRODUCT followed by app/help.php.
     */
    private static String DOMAIN_PRODUCT = "https://service.example/";
    private static String DOMAIN_DEBUG = "https://t2.service.example/";
    /**
     * Starts with the separator so it can be appended to a cookie string as it is; getCookieDomain
     * returns it or the t2 form.
     */
    private static String COOKIE_DOMAIN = "; domain=service.example";

    private String domain() {
        return T2 ? DOMAIN_DEBUG : DOMAIN_PRODUCT;
    }

    public int getModeStatus() { return MODE_STATUS; }
    public int getModeIAB() { return MODE_IAB; }
    /**
     * True only for 100; with the value 200 set above it is false.
     */
    public boolean isDebug() { return MODE_STATUS == 100; }
    public boolean isT2() { return T2; }

    public String getConfigUrl() { return domain() + "app/android/config.php"; }
    public String getAxsFirstURL() { return domain() + "app/index.php"; }
    public String getCookieURL() { return domain(); }
    public String getCookieDomain() { return T2 ? "; domain=t2.service.example" : COOKIE_DOMAIN; }
    public String getHelpURL() { return domain() + "app/help.php"; }
    public String getIABErrorJampURL() { return domain() + "member_top.php"; }
    public String getIMEIDefaultImagePath() { return domain() + "app/img/permission_phone.png"; }
    public String getPostPhotoURL() { return domain() + "app/android/photo_post.php"; }
    public String getPostVideoURL() { return domain() + "app/android/video_post.php"; }
    public String getAcosysURL() { return domain() + "app/android/acosys_post.php"; }
    public String getStampJSONUrl() { return domain() + "app/stamp/stamp.json"; }
    public String getGCMTokenSendURL() { return domain() + "push/android/regist_token.php"; }
    public String getIDSendURL() { return domain() + "stay/android/id_send.php"; }
    public String getChangeStayStatusSendURL() { return domain() + "stay/android/status_send.php"; }
    public String getAdvIdPostURL() { return domain() + "app/android/adv_id.php"; }
}
