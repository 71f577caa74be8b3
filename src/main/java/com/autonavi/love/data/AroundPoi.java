/*
 * Parcelable holder for a place: six strings and a latitude/longitude pair, written to a Parcel
 * and read back in the same order.
 */
package com.autonavi.love.data;

import android.os.Parcel;
import android.os.Parcelable;

public class AroundPoi implements Parcelable {
	/**
	 * The string fields start empty for objects built with the public constructor. Ones read from
	 * a Parcel take whatever was written, including null.
	 */
	public String id = "";
	public String name = "";
	public String address = "";
	public String type = "";
	public String distance = "";
	public String location = "";
	public double lat;
	public double lng;

	public static final Parcelable.Creator<AroundPoi> CREATOR = new Parcelable.Creator<AroundPoi>() {
		public AroundPoi createFromParcel(Parcel in) {
			return new AroundPoi(in);
		}

		public AroundPoi[] newArray(int size) {
			return new AroundPoi[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order must match the private Parcel constructor exactly, because Parcel values are
		// read back by position.
		dest.writeString(id);
		dest.writeString(name);
		dest.writeString(address);
		dest.writeString(type);
		dest.writeString(distance);
		dest.writeString(location);
		dest.writeDouble(lat);
		dest.writeDouble(lng);
	}

	private AroundPoi(Parcel in) {
		id=in.readString();
		name=in.readString();
		address=in.readString();
		type=in.readString();
		distance=in.readString();
		location=in.readString();
		lat=in.readDouble();
		lng=in.readDouble();
	}

	public AroundPoi() {
	}
}
