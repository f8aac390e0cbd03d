/*
 * Unpacks the Bundle that HttpPostTask sends and passes its http_response string to onSuccess or
 * onFailure according to the http_post_success flag; subclasses supply both callbacks.
 */
package com.elverio.asobo.browser4;

import android.os.Handler;
import android.os.Message;

/**
 * HTTPPOSTTASKの結果を返却するためのハンドラ
 */
public abstract class PostResponseHandler extends Handler 
{
	public abstract void onSuccess(String response);
	public abstract void onFailure(String response);
	
	@Override
	public void handleMessage(Message msg) 
	{
		boolean success = msg.getData().getBoolean("http_post_success");
		String responseString = msg.getData().get("http_response").toString();
		if(success)
		{
			this.onSuccess(responseString);
		}
		else
		{
			this.onFailure(responseString);
		}
	}
}
