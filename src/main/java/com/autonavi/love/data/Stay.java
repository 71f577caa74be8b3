/*
 * Records one stay at a POI, with its centroid, visit count and favourite state, and passes it
 * through a Parcel.
 */
package com.autonavi.love.data;

import android.os.Parcel;
import android.os.Parcelable;

public  class Stay implements Parcelable{
	public long stay_id;
	public long startTime;// 抵达时间
	public Poi poi;// POI对象
	
	public double centroidLat;// 质心
	public double centroidLng;
	public long total_times;// 总计来过次数
	public boolean[] favorites= new boolean[1];
	public boolean is_favorite;// 本次收藏
	public String favorite_memo="";// 评语
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(stay_id);
		dest.writeLong(startTime);
		dest.writeParcelable(poi, flags);
		dest.writeDouble(centroidLat);
		dest.writeDouble(centroidLng);
		dest.writeLong(total_times);
		
		// is_favorite travels as the only element of a one-slot boolean array; favorites is
		// recreated here if something set it to null.
		if (favorites == null){
			favorites = new boolean[1];
		}
		favorites[0] = is_favorite;
		dest.writeBooleanArray(favorites);
		dest.writeString(favorite_memo);
		
	}

	public static final Creator<Stay> CREATOR = new Creator<Stay>() {
		public Stay createFromParcel(Parcel source) {
			return new Stay(source);
		}

		public Stay[] newArray(int size) {
			return new Stay[size];
		}
	};
	
	private Stay(Parcel in) {
		stay_id= in.readLong();
		startTime= in.readLong();
		poi = in.readParcelable(Poi.class.getClassLoader());
		centroidLat = in.readDouble();
		centroidLng = in.readDouble();
		total_times = in.readLong();
		
		// readBooleanArray fills the existing array and throws if the written length differs from
		// favorites.length. The field initializer has already created a one-slot array, so this
		// read matches the single element that was written.
		in.readBooleanArray(favorites);
		is_favorite = favorites[0];
		favorite_memo = in.readString();
		
	}
}
