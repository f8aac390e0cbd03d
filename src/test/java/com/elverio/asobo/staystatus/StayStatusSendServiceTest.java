package com.elverio.asobo.staystatus;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import backend.BackendServer;
import backend.CoreEndpoints;

import com.elverio.util.DeviceInformation;
import com.elverio.util.SharedPrefUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StayStatusSendServiceTest {

    private void run(String mode, String status) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StayStatusSendService.class)
                .putExtra("exec_mode", mode).putExtra("status", status);
        Robolectric.buildIntentService(StayStatusSendService.class, intent).create().handleIntent();
    }

    @Test
    public void sedGetsAUserIdWhoseLoginAndLogoffAreRecorded() throws Exception {
        BackendServer server = BackendServer.start();
        SharedPrefUtil prefs = new SharedPrefUtil(RuntimeEnvironment.getApplication());
        prefs.setDataByString("sed", "sed-42");

        run("1", null);
        String id = CoreEndpoints.USER_IDS.get("sed-42");
        assertEquals(id, prefs.getDataByString("userid"));
        List<BackendServer.Request> sent = server.received("/stay/android/id_send.php");
        assertEquals(new DeviceInformation(RuntimeEnvironment.getApplication()).getTimeZone(),
                sent.get(sent.size() - 1).field("timezone"));

        run("2", "1");
        assertEquals("1", CoreEndpoints.STATUS.get(id));
        run("2", "2");
        assertEquals("2", CoreEndpoints.STATUS.get(id));
    }
}
