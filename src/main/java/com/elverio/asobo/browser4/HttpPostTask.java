/*
 * Sends form parameters to a URL by HTTP POST on a background thread and reports the outcome to a
 * Handler. Callers build the task with an Activity, URL and Handler, add parameters with
 * addPostParam, then execute it. onPreExecute shows a progress dialog when an Activity is given,
 * doInBackground performs the exchange and leaves either the response body or an error message in
 * fields, and onPostExecute dismisses the dialog and packs those fields into a Message for the
 * Handler. The response and errorMessage fields carry the result from the worker thread to the
 * main thread.
 */
package com.elverio.asobo.browser4;

import android.app.Activity;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.elverio.util.LogWrapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * HTTPのPOSTで送信をするタスク
 */
public class HttpPostTask extends AsyncTask<Void, Void, Void>
{
    private Def config = new Def();
	private Activity activity = null;
	private IntentService service = null;
	
    private String url = null;
    private Handler handler = null;

    /**
     * Parameters for the request body; being a HashMap, their order in the body follows the map's
     * iteration order rather than insertion order, and adding an existing key replaces its earlier
     * value.
     */
    private HashMap<String, String> params = null;
    
    /**
     * Holds the body only when the server answered 200; read by onPostExecute on the main thread.
     */
    private String response = null;
    
    private ProgressDialog progressDialog = null;
    /**
     * Set when the URL is malformed or an IOException occurs during the exchange; onPostExecute
     * treats any non-null value as failure and sends it instead of the response.
     */
    private String errorMessage = null;
    
    /**
     * The service field is left null here, so onPreExecute skips its IntentService branch for
     * tasks built this way.
     */
    public HttpPostTask(Activity activity, String url, Handler handler) 
    {
    	this.activity = activity;
    	this.url = url;
    	this.handler = handler;
    	
    	this.params = new HashMap<String, String>();
    }

    /**
     * POSTするパラメータを追加
     */
    public void addPostParam(String key, String value)
    {
    	this.params.put(key, value);
    }
    
    @Override
    protected Void doInBackground(Void... unused) 
    {
    	// postするパラメータを「key=value&...」形式の文字列に加工
    	StringBuilder postData = new StringBuilder();
        // Joins entries as key=value pairs and adds '&' only when another entry follows, so there
        // is no trailing separator; e.g. {a=1, b=2} gives a=1&b=2 (in map order), and an empty map
        // gives an empty body of length 0.
        Iterator iterator = params.entrySet().iterator();
        while (iterator.hasNext()) 
        {
	        Map.Entry<String, String> param = (Map.Entry<String, String>)iterator.next();
	        postData.append(param.getKey());
	        postData.append('=');
	        postData.append(param.getValue());
            LogWrapper.logDebug("Key:" + param.getKey() + " / VAL:" + param.getValue());
	        if (iterator.hasNext()) 
	        {
	        	postData.append('&');
	        }
        }
        // On Android the default charset is UTF-8, which matches the charset declared in the
        // Content-Type header below.
        byte[] postDataBytes = postData.toString().getBytes();

        // 解放処理はfinallyで行う
        HttpURLConnection conn = null;
        URL targetUrl;

        try 
        {  
        	// URLの作成
        	try
    		{
    			// A malformed URL ends the task early with errorMessage set, so the Handler still
    			// receives a failure message.
    			targetUrl = new URL(this.url);
                LogWrapper.logDebug("URL --> OK - " + targetUrl);
    		} 
        	catch (MalformedURLException e) 
    		{
                LogWrapper.logError("例外発生(不正なURL)", e);
        		this.errorMessage = "問題が発生しました。しばらく経ってからもう一度やり直して下さい。";
        		return null;
			}
        	
	        // 接続
	        String contentType = "application/x-www-form-urlencoded;charset=" + "UTF-8";
	        BufferedReader reader = null;
	        OutputStream writer = null;
	        try 
	        {
		        conn = (HttpURLConnection)targetUrl.openConnection();
		        conn.setDoOutput(true);
		        conn.setUseCaches(false);
		        // Fixed-length streaming needs the exact byte count before the output stream is
		        // opened, so it uses the length of the bytes built above.
		        conn.setFixedLengthStreamingMode(postDataBytes.length);
		        conn.setRequestMethod("POST");
		        conn.setRequestProperty("Connection", "Keep-Alive");
		        conn.setRequestProperty("Content-Type", contentType);
		        writer = conn.getOutputStream();
		        writer.write(postDataBytes);
		        writer.close();

		        // POST送信　サーバー側でエラーの場合(HttpUrlConnectionのResponseStatusCodeではじく)
		        int serverResponseCode = conn.getResponseCode();
		        // Any status other than 200, including other 2xx codes, is turned into an
		        // IOException so it reaches the same catch that sets errorMessage.
		        if (serverResponseCode != 200) 
	            {
	            	throw new IOException("POST送信に失敗した --> ERROR CODE: " + serverResponseCode);
	            }
	            
	            StringBuilder buffer = new StringBuilder();
	            
		        // 受信
                reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
	            String line;
	            
	            while((line = reader.readLine()) != null) 
	            {	
	            	// Every line gets CRLF appended, so the stored response always ends with a
	            	// line break; e.g. a body of OK becomes OK followed by CRLF.
	            	buffer.append(String.format("%s%s", line, "\r\n"));
	            }
	            LogWrapper.logDebug("______受信生データ:" + buffer.toString());
	            response = buffer.toString();
	        } 
	        catch(IOException e)
	        {	
				// Records the failure for onPostExecute; only IOExceptions thrown by the cleanup
				// in finally escape to the outer catch.
				this.errorMessage = "問題が発生しました。しばらく経ってからもう一度やり直して下さい。";
	        }
	        finally
	        {
	        	// Runs whether or not the exchange succeeded, so the reader, stream and connection
	        	// are released on every path.
	        	if(reader != null) reader.close();
        		if(writer != null) 
        		{
        			writer.flush();
        			writer.close();
        		}
	        	if(conn != null) conn.disconnect();
	        }
        } 
        catch (IOException e) 
        {
        	// Reached when cleanup in the finally block throws; the task still completes and
        	// onPostExecute uses whatever fields were already set.
        	LogWrapper.logError(e.getMessage(), e);
        	return null;
        } 
        
        LogWrapper.logDebug("===== 送受信完了 =====");

        return null;
    }
    
    @Override
    protected void onPostExecute(Void unused) {
    	
    	if (this.activity != null) 
    	{
        	// The dialog exists only when an Activity was given, the same condition onPreExecute
        	// uses to create it.
        	this.progressDialog.dismiss();
		}
    	
        // ハンドラにレスポンスを返却
        Message msg = new Message();
        Bundle bundle = new Bundle();
        // The Message carries one flag and one string under http_response, the error text on
        // failure or the body on success; PostResponseHandler reads exactly these two keys.
        if (this.errorMessage != null) 
        {
        	bundle.putBoolean("http_post_success", false);
        	bundle.putString("http_response", this.errorMessage);
		}
        else
        {
        	bundle.putBoolean("http_post_success", true);
            bundle.putString("http_response", this.response);	
        }
        msg.setData(bundle);
        msg.toString();
        this.handler.sendMessage(msg);
    }
    
    @Override
    protected void onPreExecute() 
    {
    	if(this.activity != null)
    	{
    		this.progressDialog = new ProgressDialog(this.activity);
    		this.progressDialog.setMessage("データ通信中・・・");
    		this.progressDialog.show();
    	}
    	if(this.service != null)
    	{
            LogWrapper.logDebug("PARENT ==> IntentService");
    	}
    }
}
