/*
 * Extends a location sample with device and diagnostic fields: current, battery, wifi, motion,
 * reason codes, thread, client state and event. toJson writes the whole record as one JSON object.
 * Two static helpers each read one cursor column. readStringColumn reads column 1 as an encrypted
 * string and decrypts it with the given cipher. readIntColumn reads column 0 as a plain int.
 */
package com.ixnoria.sdk.core.model;

import android.database.Cursor;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;

import org.json.JSONException;
import org.json.JSONObject;

import com.ixnoria.sdk.core.PowerState;
import com.ixnoria.sdk.util.SharedPrefCipher;

/**
 * 详细的经纬度信息对象
 */
public class DetailedFix extends LocationSample {
	public int electricCurrent;
	public int batteryLevel;
	public String wifi;
	public int reasonCode;
	public int secondaryReason;
	public int thread;
	public String motion;
	public int clientState;
	public String event;
	
	/**
	 * These are the default values when no data is given: -99999 for current, -1 for battery level
	 * and client state, and empty strings for the text fields.
	 */
	public DetailedFix() {
		super();
		this.electricCurrent = -99999;
		this.batteryLevel = -1;
		this.wifi = "";
		this.motion = "";
		this.clientState = -1;
		this.event = "";
	}

	public DetailedFix(int latE6, int lngE6, int logTime, int sampleTime, 
			int accuracy, int speedE3, PowerState gpsState, int electricCurrent,
			int batteryLevel, int locType, int thread, int reasonCode, int reason2,
			String wifi, String motion, int clientState, String event) {
		// Latitude goes into latE6Raw, which getLatE6 returns. The inherited latE6 field keeps the
		// 0 set by the implicit super() call. The reason2 argument is stored in secondaryReason.
		this.latE6Raw = latE6;
		this.lngE6 = lngE6;
		this.logTime = logTime;
		this.sampleTime = sampleTime;
		this.accuracyE3 = accuracy;
		this.speedE3 = speedE3;
		this.gpsState = gpsState;
		this.electricCurrent = electricCurrent;
		this.batteryLevel = batteryLevel;
		this.locType = locType;
		this.thread = thread;
		this.reasonCode = reasonCode;
		this.secondaryReason = reason2;
		this.wifi = wifi;
		this.motion = motion;
		this.clientState = clientState;
		this.event = event;
	}

	/**
	 * Returns null if the cursor read or the decryption throws. A null cipher also ends here, and
	 * the exception is only printed.
	 */
	public static String readStringColumn(Cursor crsr,
			SharedPrefCipher encryptionProvider) {
		String v = null;
		try {
			v = encryptionProvider.decrypt(crsr.getString(1));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return v;
	}

	/**
	 * Reads column 0 as an int with no decryption, unlike readStringColumn.
	 */
	public static int readIntColumn(Cursor crsr)
			throws InvalidKeyException, ShortBufferException,
			IllegalBlockSizeException, BadPaddingException,
			UnsupportedEncodingException, InvalidAlgorithmParameterException {
		return crsr.getInt(0);
	}

	/**
	 * Keys match the field names, with two exceptions: secondaryReason is written as reason2, and
	 * gpsState is written as its code. gpsState must therefore be non-null.
	 */
	public JSONObject toJson() throws JSONException {
		JSONObject ret = new JSONObject();
		ret.put("logTime", logTime);
		ret.put("sampleTime", sampleTime);
		ret.put("latE6", latE6Raw);
		ret.put("lngE6", lngE6);
		ret.put("accuracyE3", accuracyE3);
		ret.put("speedE3", speedE3);
		ret.put("locType", locType);
		ret.put("gpsState", gpsState.getCode());
		ret.put("reasonCode", reasonCode);
		ret.put("reason2", secondaryReason);
		ret.put("thread", thread);
		ret.put("electricCurrent", electricCurrent);
		ret.put("batteryLevel", batteryLevel);
		ret.put("wifi", wifi);
		ret.put("motion", motion);
		ret.put("clientState", clientState);
		ret.put("event", event);
		return ret;

	}
}
