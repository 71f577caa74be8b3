package com.ixnoria.sdk.stay;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.ixnoria.sdk.core.Config;
import com.ixnoria.sdk.core.ControllerFlags;
import com.ixnoria.sdk.core.SessionInfo;
import com.ixnoria.sdk.logging.Logger;
import com.ixnoria.sdk.network.AsyncApiRunner;
import com.ixnoria.sdk.network.HttpUtil;
import com.ixnoria.sdk.network.ResultCallback;
import com.ixnoria.sdk.util.AlUtility;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

/**
 * Fetches configuration info from server, basically config version 
 * 
 */
public class ServerConfigClient implements ResultCallback {
    private final static String logTag = ServerConfigClient.class.getSimpleName();
    public long deviceId = -1;
    public String guid;
    
	public String deviceMake;

	public String deviceModel;
	public String osName;
	public String sdkVersion;
	public String mnc;
	public String mcc;
	public String userAgent;
	public ConfigVersion config = new ConfigVersion();
	private long lastConfigTime = 0;

	private Context context;

	protected SessionInfo deviceSink;

	protected AsyncApiRunner httpClient;

	public ServerConfigClient(Context context, SessionInfo aSink, AsyncApiRunner aHttpClient) {
		this.context = context;

		this.deviceSink = aSink;
		this.httpClient = aHttpClient;

		// Configuration reports 0 for an undefined code, so "0" may be sent.
		Configuration config = context.getResources().getConfiguration();
		this.mcc = String.valueOf(config.mcc);
		this.mnc = String.valueOf(config.mnc);

		// Checked in this order and the first existing file sets the label; osName below reads it,
		// so the checks must stay first.
		File f = new File("/system/app/NetworkLocation.apk");
		File googlef=new File("/system/priv-app/GmsCore.apk");
		File baiduf = new File("/system/app/BaiduNetworkLocation.apk");
		File amapf=new File("/system/app/AMapNetworkLocation.apk");

		if (f.exists()) {
			ControllerFlags.unknownLabel = "GOOGLE NLP";
			Logger.logInfo(logTag, "@@@@@Google Network Location exists!");
		} else if (baiduf.exists()) {
			
			ControllerFlags.unknownLabel = "BAIDU NLP";
			Logger.logInfo(logTag, "@@@@@Baidu Network Location exists!");
		} else if (amapf.exists()) {
			ControllerFlags.unknownLabel = "AMAP NLP";
			Logger.logInfo(logTag, "@@@@@Amap Network Location exists!");
		} else {
			Logger.logInfo(logTag, "unknown NW location: no location apk found");
		}

		this.deviceModel = Build.MODEL;
		this.deviceMake = Build.MANUFACTURER;
		this.userAgent = System.getProperties().getProperty("http.agent");
		this.guid = AlUtility.getDeviceInfo(context);

		this.sdkVersion = Build.VERSION.SDK;
		this.osName = "Android:" + ControllerFlags.unknownLabel;

		// Restored from preferences, -1 if none was stored, and handed to the sink before any
		// server response.
		deviceId = PreferenceManager.getDefaultSharedPreferences(context).getLong(
		        "deviceId", deviceId);
		this.deviceSink.setDeviceId(deviceId);

	}

	public void requestConfig(long userId, boolean bypassValidityCheck) {
		if (userId < 0) {
			Logger.logError(logTag, "Erorr: userId=" + userId);
			return;
		}

		// skip if the last config fetch was less than 1 day ago, unless bypassValidityCheck is set
		if (!bypassValidityCheck
		        && ((System.currentTimeMillis() - lastConfigTime) <= 86400000L || userId <= 0)) {

			// Without the bypass, userId 0 is skipped too, and so is any call within 86400000 ms
			// (24 h) of the last success; lastConfigTime starts at 0, so the first call goes
			// through.
			return;
		}

		Bundle param = new Bundle();
		param.putString("Guid", guid);
		param.putString("OS-Name", osName);
		param.putString("OS-Version", sdkVersion);

		param.putString("Make", deviceMake);
		param.putString("Model", deviceModel);
		param.putString("MNC", mnc);
		param.putString("MCC", mcc);
		param.putString("Client-Version", com.ixnoria.sdk.core.SdkVersion.getVersion());
		param.putString("Config-Version", String.valueOf(config.version));
		param.putString("wifiNeverSleep",Config.gpsEnabled ? "1" : "0");
		param.putString("hbCount",Integer.toString(ControllerFlags.getEventCount())); 
		param.putString("msNoDataCount",Integer.toString(ControllerFlags.getErrorCount())); 
		
		String path = "/user/"+userId+"/config/";
		// call the API with a POST
		this.httpClient.enqueue(path, param, "POST", this);
	}

	@Override
	public void onResponse(String aResponse) {
		try {
			JSONObject json = HttpUtil.parseJson(aResponse);

			String status = json.getString("status");

			// Only an ok status updates anything, including lastConfigTime, so a failed fetch is
			// not throttled.
			if (status.equalsIgnoreCase("ok")) {
				JSONObject deviceJson = json.optJSONObject("device");
				if (deviceJson != null) {
					long id = deviceJson.optLong("deviceId", -1);
					// Only positive ids are kept; they are written to preferences before the sink
					// is told.
					if (id > 0) {
						deviceId = id;
						PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("deviceId", id).commit();
						deviceSink.setDeviceId(id);
					}					
				}
				
				JSONObject cfgJson = json.optJSONObject("config");
				if (cfgJson != null) {
					// getInt throws when minDist is missing; the catch below then skips the
					// lastConfigTime update, while a device id from above stays stored.
					int minDist = cfgJson.getInt("minDist"); 
					Config.maxRetries = minDist;
				}
				this.lastConfigTime = System.currentTimeMillis();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onError(Exception aException) {
		aException.printStackTrace();
	}

	@Override
	public void onIoError(IOException aException) {
		aException.printStackTrace();
	}
	
	public class ConfigVersion {
		public int version = -1;
	}
}
