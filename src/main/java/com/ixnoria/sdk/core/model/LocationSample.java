/*
 * Holds one location record as integer coordinates, times, accuracy, speed and location type,
 * together with a GPS power state.
 */
package com.ixnoria.sdk.core.model;

import com.ixnoria.sdk.core.PowerState;

/**
 * 经纬度信息对象
 */
public class LocationSample {
	public int latE6;
	public int logTime;	    // 记录时间
	public int sampleTime;	// 采样时间
	public int latE6Raw;	// 纬度
	public int lngE6;		// 经度
	public int accuracyE3;	// 精度
	public int speedE3;	    // 速度
	public PowerState gpsState;	// GPS状态
	public int locType;	    // 位置类型
	
	/**
	 * locType is not set here and keeps Java's default of 0. gpsState defaults to ON.
	 */
	public LocationSample() {
		this.latE6     = 0;
		this.logTime   = 0;
		this.sampleTime = 0;
		this.latE6Raw = 0;
		this.lngE6    = 0;
		this.accuracyE3 = 0;
		this.speedE3    = 0;
		this.gpsState = PowerState.ON;
	}

	/**
	 * Latitude is stored in latE6Raw, which getLatE6 reads. The latE6 field and sampleTime stay 0,
	 * and gpsState is whatever the caller passes.
	 */
	public LocationSample(int latE6, int lngE6, int logTime, int speedE3, int accuracy, PowerState gpsState, int locType){
		this.latE6Raw = latE6;
		this.lngE6 = lngE6;
		this.logTime = logTime;
		this.speedE3 = speedE3;
		this.accuracyE3 = accuracy;
		this.gpsState = gpsState;
		this.locType = locType;
	}

	public int getLatE6() {
		return latE6Raw;
	}

	public int getLngE6(){
		return lngE6;
	}

	public int getAccuracyE3() {
		return accuracyE3;
	}

	public PowerState getGpsState() {
		return gpsState;
	}

	public int getLogTime() {
		return logTime;
	}
}
