/*
 * Holds a POI with a time, an arrival time and a left time, and passes them through a Parcel.
 */
package com.autonavi.love.data;

import android.os.Parcel;
import android.os.Parcelable;

public class Triangel implements Parcelable {
	public Poi poi;
	public long time;
	public long arrive_time;// 到达时间

	public long left_time;

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(poi, flags);
		dest.writeLong(time);
		dest.writeLong(arrive_time);
		dest.writeLong(left_time);
	}
	
	/**
	 * Reads the POI first and then the three longs, in the order writeToParcel wrote them. This
	 * constructor is public, so code outside CREATOR can also call it.
	 */
	public Triangel(Parcel in) {
		poi = in.readParcelable(Poi.class.getClassLoader());
		time = in.readLong();
		arrive_time = in.readLong();
		left_time = in.readLong();
	}
	
	public static final Creator<Triangel> CREATOR = new Creator<Triangel>(){
		@Override
		public Triangel createFromParcel(Parcel source) {
			return new Triangel(source);
		}

		@Override
		public Triangel[] newArray(int size) {
			return new Triangel[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}
}
