/*
 * Builds server URLs and sends HTTP requests with the Apache HttpClient. getServerUrl replaces the
 * scheme, host and port of a URL resource with an address kept in settings. Each request method
 * creates its own DefaultHttpClient and shuts its connection manager down in finally, so no client
 * is reused across calls. Errors are caught and reported to the caller as a null return.
 */
package com.zalneren.callsautoresponder.utils;

import android.content.Context;
import android.text.TextUtils;

import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.utils.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpRequestHandler
{
	
	private static final String TAG = "HttpRequestHandler";

	/**
	 * Settings key of a server address ("http://host:port") that takes the place of the one in the
	 * URL resources.
	 */
	public static final String SERVER_BASE_URL = "server_base_url";
	
	public HttpRequestHandler()
	{		
    }
    	
    /**
     * The URL of a string resource of the app's server. With the setting SERVER_BASE_URL set, it
     * replaces the URL's scheme, host and port. Never logs: the server log uses it.
     */
	public static String getServerUrl(Context context, int resId)
	{
		String url = context.getString(resId);
		String base = SettingsHandler.getInstance(context).getStringFromSettings(SERVER_BASE_URL, "");
		int pathStart = url.indexOf('/', url.indexOf("://") + 3);
		if (TextUtils.isEmpty(base) || pathStart < 0) {
			return url;
		}
		return base + url.substring(pathStart);
	}

    // ----------------------------------------------------------
	
    /**
     * Сделать запрос на сервер с помощью Httpost.
     * @param url адрес куда делаем запрос
     * @param nameValuePairs – то что передаем
     */ 
	@SuppressWarnings({"JavaDoc", "ConstantConditions"})
	public String sendPostRequest(String url, List<NameValuePair> nameValuePairs, boolean needLog)
	{
        HttpClient httpClient = new DefaultHttpClient();
        try
        {
            HttpPost httppost = new HttpPost(url);
            // The pairs are sent as an application/x-www-form-urlencoded body encoded in UTF-8.
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,"UTF-8"));
            HttpResponse httpResponse = httpClient.execute(httppost);
            BufferedReader rd = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent(), "UTF-8"));
            String line = "";
            StringBuilder buf = new StringBuilder();
            // readLine drops line breaks, so the joined body contains none.
            while ((line = rd.readLine()) != null) {
            	buf.append(line);
            }
            if (needLog && Log.IS_LOG) {
                Log.i(TAG, "server RSP : " + buf.toString());
            }
            return null;
        }
        catch(Exception e)
        {
        	// Logging needs both needLog and Log.IS_LOG, so a caller can keep a request's details
        	// out of the log.
        	if (needLog && Log.IS_LOG) {
                Log.e(TAG, "Error sending server request.", e);
            }
        }
        finally
        {
            // Runs on success and on failure, releasing the client's connections.
            httpClient.getConnectionManager().shutdown();
        }
        return null;
    }
	
	// ------------------------------------------------------------
	
	public String sendGetRequest(String url)
	{
        HttpClient httpclient = new DefaultHttpClient();
 	   try
        {
            if (Log.IS_LOG) {
                Log.i(TAG, "REQ : " + url);
            }
            URLEncoder.encode(url);
            if (Log.IS_LOG) {
                Log.i(TAG, "Encoded REQ : " + url);
            }
            HttpGet httpGet = new HttpGet(url);
              
            HttpResponse response = httpclient.execute(httpGet);
            
            int status = response.getStatusLine().getStatusCode();
            if (Log.IS_LOG) {
                Log.i(TAG, "Response status code is "+status);
            }
            // Only a 200 status returns the body; any other status, like any exception, ends in
            // null.
            if(status == HttpStatus.SC_OK)
            {
	            BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
	            String line = "";
	            StringBuilder buf = new StringBuilder();
	            while ((line = rd.readLine()) != null) {
	            	buf.append(line);
	            }
	            if (Log.IS_LOG) {
                    Log.i(TAG, "RSP : " + buf.toString());
                }
	            return buf.toString();
            }
        }
        catch(Exception e)
        {
        	if (Log.IS_LOG) {
                Log.e(TAG, "Error sendGetRequest to " + url + " : " + e.getMessage(), e);
            }
        }
        finally
        {
            // Runs on success and on failure, releasing the client's connections.
            httpclient.getConnectionManager().shutdown();
        }
        return null;
    }
}
