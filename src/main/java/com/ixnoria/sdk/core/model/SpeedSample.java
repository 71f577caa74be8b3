package com.ixnoria.sdk.core.model;

/**
 * A speed in m/s, timed at time (seconds) and standing for duration seconds.
 */
public class SpeedSample {
	public float speed;
	public int time;
	public int duration;

	public SpeedSample(float speed, int time, int duration) {
		this.speed = speed;
		this.time = time;
		this.duration = duration;
	}

	public String toString() {
		return "(" + speed + "," + time + "," + duration + ")";
	}
}
