/*
 * Robolectric test that SharedPrefUtil, the acosys SharedPrefUtil and SecurePrefs all write to the
 * one preferences file app_base_share_key. Values are replaced and read back through new
 * instances, removed values read as "", and neither the f_id name nor its last value is stored in
 * plain form.
 */
package com.elverio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import app.imagecache.SecurePrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SharedPrefUtilTest {

    @Test
    public void valuesReadBackAreReplacedAndRemovedAndStayEncrypted() {
        Context ctx = RuntimeEnvironment.getApplication();
        SharedPrefUtil prefs = new SharedPrefUtil(ctx);
        prefs.setDataByString("f_id", "user-1");
        // A new instance reads the value, so it lives in the preferences and not in the object.
        assertEquals("user-1", new SharedPrefUtil(ctx).getDataByString("f_id"));
        prefs.setDataByString("f_id", "user-2");
        assertEquals("user-2", prefs.getDataByString("f_id"));

        com.elverio.asobo.acosys.data.SharedPrefUtil acosys = new com.elverio.asobo.acosys.data.SharedPrefUtil(ctx);
        acosys.setDataByString("colorx", "12");
        assertEquals("12", acosys.getDataByString("colorx"));
        SecurePrefs secure = new SecurePrefs(ctx);
        secure.putValue("stamp", "{}");
        secure.putValue("stamp", "{\"a\":1}");
        assertEquals("{\"a\":1}", new SecurePrefs(ctx).getValue("stamp"));

        // key entry + f_id + colorx + stamp: one entry a name, none stored in plain text
        java.util.Map<String, ?> stored = ctx.getSharedPreferences("app_base_share_key", Context.MODE_PRIVATE).getAll();
        // Four entries show that replacing a value overwrote its entry instead of adding a second
        // one.
        assertEquals(4, stored.size());
        assertFalse(stored.containsKey("f_id") || stored.containsValue("user-2"));

        prefs.removeData("f_id");
        assertEquals("", prefs.getDataByString("f_id"));
        acosys.removeData("colorx");
        assertEquals("", acosys.getDataByString("colorx"));
    }
}
