/*
 * Weather data that travels between components as a Parcelable. The string fields start as "", so
 * a Weather built with the public constructor has no null text. writeToParcel and the private
 * Parcel constructor copy code and the five strings in one fixed order.
 */
package com.autonavi.love.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The weather attached to a weather feed. temperature is in °C, as text.
 */
public class Weather implements Parcelable {
	/**
	 * Stored and parcelled, but nothing here interprets it.
	 */
	public int code;
	public String weather = "";
	public String location = "";
	public String temperature = "";
	public String wind_dir = "";
	public String wind_power = "";

	public Weather() {
	}

	/**
	 * Read order must mirror writeToParcel.
	 */
	private Weather(Parcel in) {
		code = in.readInt();
		weather = in.readString();
		location = in.readString();
		temperature = in.readString();
		wind_dir = in.readString();
		wind_power = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// code is written first because the reader reads an int first. Swapping two lines here
		// without changing the constructor shifts every later field.
		dest.writeInt(code);
		dest.writeString(weather);
		dest.writeString(location);
		dest.writeString(temperature);
		dest.writeString(wind_dir);
		dest.writeString(wind_power);
	}

	public static final Creator<Weather> CREATOR = new Creator<Weather>() {
		@Override
		public Weather createFromParcel(Parcel source) {
			return new Weather(source);
		}

		@Override
		public Weather[] newArray(int size) {
			return new Weather[size];
		}
	};
}
