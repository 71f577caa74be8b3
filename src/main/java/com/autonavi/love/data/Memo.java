/*
 * A memo with its text, creation time and place, passed between Android components as a
 * Parcelable. writeToParcel and the private Parcel constructor use the same field order, and
 * CREATOR relies on that order to rebuild a memo.
 */
package com.autonavi.love.data;

import android.os.Parcel;
import android.os.Parcelable;

public class Memo implements Parcelable {
	public String memo_id;// 备忘ID
	public String content;// 备忘内容
	public long create_time;// 创建时间戳
	public Poi poi;// 备忘所在地点

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(memo_id);
		dest.writeString(content);
		dest.writeLong(create_time);
		dest.writeParcelable(poi, flags);
	}

	public static final Creator<Memo> CREATOR = new Creator<Memo>() {
		public Memo createFromParcel(Parcel source) {
			return new Memo(source);
		}

		public Memo[] newArray(int size) {
			return new Memo[size];
		}
	};

	/**
	 * Reads in write order. poi is read with Poi's class loader so the nested Parcelable can be
	 * found, and a null poi that was written comes back as null.
	 */
	private Memo(Parcel in) {
		memo_id = in.readString();
		content = in.readString();
		create_time = in.readLong();
		poi = in.readParcelable(Poi.class.getClassLoader());
	}
}
