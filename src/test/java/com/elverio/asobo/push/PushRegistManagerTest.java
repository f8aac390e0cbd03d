package com.elverio.asobo.push;

import static backend.TestSupport.until;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.elverio.util.DeviceInformation;
import com.elverio.util.SharedPrefUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class PushRegistManagerTest {

    @Test
    public void tokenIsRegisteredWithTheBackendAndStored() throws Exception {
        BackendServer server = BackendServer.start();
        String path = "/push/android/regist_token.php";
        int before = server.received(path).size();
        Context ctx = RuntimeEnvironment.getApplication();
        String token = "fcm:tok+1/a=b&c";

        new PushRegistManager(ctx).requestRegistTokenToASOBO(token);
        until(() -> server.received(path).size() > before);

        BackendServer.Request req = server.received(path).get(before);
        // the form arrives whole: '+', '&' and '=' inside values stay as sent
        assertEquals(token, req.field("token"));
        assertEquals(new DeviceInformation(ctx).getTimeZone(), req.field("timezone"));
        assertEquals("100", req.field("status_gcm"));
        assertEquals("android", req.field("device"));
        assertEquals(1, server.received(path).size() - before); // accepted at once: no retry
        SharedPrefUtil prefs = new SharedPrefUtil(ctx);
        assertEquals(token, prefs.getDataByString("regid"));
        assertEquals(new SimpleDateFormat("yyyyMMdd").format(new Date()), prefs.getDataByString("date"));
    }
}
