/*
 * Receives the Message posted by HttpAsyncPost and routes its http_response text to
 * onPostCompleted or onPostFailed, according to the http_post_success flag.
 */
package com.elverio.util;

import android.os.Handler;
import android.os.Message;

public abstract class HttpPostHandler extends Handler {

    public abstract void onPostCompleted(String result);
    public abstract void onPostFailed(String errorMsg);

    @Override
    public void handleMessage(Message msg) {
        // A missing flag reads as false, so such a message goes to onPostFailed.
        boolean bFlag = msg.getData().getBoolean("http_post_success");
        String str = msg.getData().get("http_response").toString();

        if (bFlag)
            onPostCompleted(str);
        else {
            onPostFailed(str);
        }
    }
}
