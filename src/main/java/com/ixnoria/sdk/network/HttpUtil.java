/*
 * Sends a single HTTP request with HttpURLConnection and returns the response body as a string.
 * The bundle is form-encoded and appId from the default SharedPreferences is added. For GET the
 * parameters go in the query string; any other method is sent as a POST with the parameters in the
 * body. An arrival event is logged for each request, keyed by the URL part after "api".
 */
package com.ixnoria.sdk.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.ixnoria.sdk.core.ArrivalTracker;
import com.ixnoria.sdk.core.CoreEngine;
import com.ixnoria.sdk.logging.Logger;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public final class HttpUtil {

	private static final String TAG = HttpUtil.class.getSimpleName();
	
	/**
	 * A key equal to "data", in any case, is held back and written last. For example, keys a=1
	 * then data=x give "a=1&data=x". A null bundle gives "".
	 */
	public static String encodeParams(Bundle parameters) throws NullPointerException {

        if (parameters != null) {
            StringBuilder paramsString = new StringBuilder();

            boolean isFirst = true;
            String dataValue="";
            String dataKey="";
            boolean dataNotEmpty=false;
            for (String key : parameters.keySet()) {
                if (isFirst) {
                    isFirst = false;
                } else {
                    paramsString.append("&");
                }
                
                
                if(key.equalsIgnoreCase("data")){
                	dataValue=parameters.getString(key);
                	if(dataValue==null){
                		dataValue="";
                	}
                	dataKey=key;
                	dataNotEmpty=true;
                }else{
                	 paramsString.append(URLEncoder.encode(key)+ "=" + URLEncoder.encode(parameters.getString(key)));
                }
               
            }
            if (dataNotEmpty) {
            	paramsString.append("&");
            	paramsString.append(URLEncoder.encode(dataKey)+ "=" + URLEncoder.encode(dataValue));
            }
            return paramsString.toString();
        } else {
            return "";
        }
	}

	public static String request(String serverUrl , String method, Bundle parameters) throws MalformedURLException, IOException, NullPointerException {
        long oldT = System.currentTimeMillis();
        String userAgent = System.getProperties().getProperty("http.agent");
        // For "<host>/api/user/login/" the split gives "/user/login/". If "api" appears zero times
        // or more than once in the URL, the path is "".
        String[] url = serverUrl.split("api");
        String path;
        if (url.length == 2) {
            path= url[1];
        } else {
            path = "";
        }

        Context context = CoreEngine.getInstance().getContext();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // appId is always added, and 0 is used when the preference is missing. For example, "a=1"
        // becomes "a=1&appId=7", and an empty bundle gives "&appId=0".
        String params = encodeParams(parameters) + "&appId=" + sp.getInt("app_id", 0);
        if (method.equals("GET")) {
            ArrivalTracker.logEventWithExtra(oldT, ArrivalTracker.MotionType.G , path);
            serverUrl = serverUrl + "?" + params;
        }

        Logger.logInfo(TAG, method + " ####URL: " + serverUrl + "\n User-Agent:"+userAgent + "\n params="+ parameters);
        // openConnection does not connect yet, so the timeouts below still apply. They are 100 s,
        // and the POST branch lowers them to 60 s.
        HttpURLConnection conn = (HttpURLConnection) new URL(serverUrl).openConnection();
        conn.setRequestProperty("User-Agent", userAgent);
        conn.setConnectTimeout(100000);
        conn.setReadTimeout(100000);

        if (!method.equals("GET")) {
            // Every POST logs a P event except one to "/raw/save/secure/".
            if (!path.equals("/raw/save/secure/")) {
                ArrivalTracker.logEventWithExtra(oldT, ArrivalTracker.MotionType.P , path);
            }
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
            conn.setUseCaches (true);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setReadTimeout(60000);
            conn.setConnectTimeout(60000);
            conn.connect();
            OutputStream os=new BufferedOutputStream(conn.getOutputStream());
            // getBytes uses the platform default charset, so the body is encoded the same way as
            // the URL-encoded text.
            os.write(params.getBytes());
            os.flush();
        }

        String responseString;
        // An HTTP error status makes getInputStream throw, so the error stream's body is read
        // instead. If that also fails, the exception message is returned as the response. Callers
        // therefore get text rather than an exception, and BaseCallback reports text that is not
        // JSON as a general error.
        try {
            responseString=readStream(conn.getInputStream());
        } catch (Exception e) {
            try {
                responseString=readStream(conn.getErrorStream());
            } catch (Exception ex) {
                responseString = ex.getMessage();
            }
        } finally {
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception e) {

                }
            }
        }

        return  responseString;
	}

	/**
	 * Lines are joined with no separators, so "a\nb" comes back as "ab". The stream is closed
	 * after reading.
	 */
	private static String readStream(InputStream istream) throws IOException {
		String responseString;
		StringBuilder sbuilder = new StringBuilder();

		BufferedReader reader = new BufferedReader(new InputStreamReader(istream), 1024);

		String next = reader.readLine();
		while (next != null) {
			sbuilder.append(next);
			next = reader.readLine();
		}

		istream.close();
		responseString = sbuilder.toString();
		return responseString;
	}
	
	/**
     * Parse a server response into a JSON Object. This is a basic
     * implementation using org.json.JSONObject representation.  More
     * sophisticated applications may wish to do their own parsing.
     */
    public static JSONObject parseJson(String response) throws JSONException {
        JSONObject json = new JSONObject(response);
        return json;
    }
}
