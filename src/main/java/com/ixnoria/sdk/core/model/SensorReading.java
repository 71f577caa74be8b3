package com.ixnoria.sdk.core.model;

/**
 * One accelerometer reading (m/s^2) with its magnitude and the proximity value at that time.
 */
public class SensorReading {
	public long time;
	public float x;
	public float y;
	public float z;
	public float magnitude;
	public float proximity;

	public SensorReading(long time, float x, float y, float z, float magnitude, float proximity) {
		this.time = time;
		this.x = x;
		this.y = y;
		this.z = z;
		this.magnitude = magnitude;
		this.proximity = proximity;
	}
}
