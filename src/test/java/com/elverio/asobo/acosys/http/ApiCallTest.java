/*
 * Checks ApiCall's JSON GET against the BackendServer's config endpoint. A good reply is parsed
 * with error code 0, and the request carries the signed time headers and the custom header. A
 * missing query gives code 400 with the server's message and no JSON. A second test makes the call
 * with no activity attached.
 */
package com.elverio.asobo.acosys.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.widget.RelativeLayout;

import backend.BackendServer;
import backend.CoreEndpoints;
import backend.TestSupport;

import com.elverio.asobo.acosys.AppGlobal;
import com.elverio.asobo.browser4.Def;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ApiCallTest {

    /**
     * Builds an ApiCall with the given flags, adds a non-ASCII header, sends the GET, then polls
     * with until for the callback's result.
     */
    private HttpRequest.HttpResult get(AppGlobal app, String url, int flags) {
        AtomicReference<HttpRequest.HttpResult> result = new AtomicReference<>();
        HttpRequest call = new ApiCall(app, flags);
        call.addHeader("comment", "写真を送ります");
        call.getJson(url, result::set);
        TestSupport.until(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void getJsonParsesTheReplyAndReportsItsErrors() throws Exception {
        BackendServer server = BackendServer.start();
        AppGlobal app = (AppGlobal) RuntimeEnvironment.getApplication();
        app.attachActivity(Robolectric.buildActivity(Activity.class).setup().get(), new RelativeLayout(app));
        String url = new Def().getConfigUrl();

        HttpRequest.HttpResult ok = get(app, url + "?app_ver=1.0.0&api_ver=35", 17);
        assertEquals(0, ok.getErrorCode());
        assertEquals(1800, ok.getJson().getInt("splash_wait_time"));
        List<BackendServer.Request> sent = server.received("/app/android/config.php");
        BackendServer.Request last = sent.get(sent.size() - 1);
        // t_enc must equal CoreEndpoints.sha1 of the t_str that the same request sent.
        assertEquals(CoreEndpoints.sha1(last.header("t_str")), last.header("t_enc"));
        // The header sent as comment arrives intact, as read back by field.
        assertEquals("写真を送ります", last.field("comment"));

        HttpRequest.HttpResult error = get(app, url, 17);
        assertEquals(400, error.getErrorCode());
        assertEquals("app_ver と api_ver が必要です。", error.getErrorMessage());
        assertNull(error.getJson());
    }

    @Test
    public void aProgressCallBeforeAnyScreenIsAttachedStillGetsItsReply() throws Exception {
        BackendServer.start();
        AppGlobal app = (AppGlobal) RuntimeEnvironment.getApplication();
        // Flags 529 with no activity attached: the reply must still arrive, with error code 0.
        assertEquals(0, get(app, new Def().getConfigUrl() + "?app_ver=1.0.0&api_ver=35", 529).getErrorCode());
    }
}
