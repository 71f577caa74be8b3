/*
 * Parcelable record holding a status code, a last-update timestamp and a nested Friendship
 * profile, copied field by field.
 */
package com.autonavi.love.data;

import android.os.Parcel;
import android.os.Parcelable;

public class CardFriendInfo implements Parcelable {

	public int status;
	public long last_update_time;
	public Friendship profile;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(status);
		dest.writeLong(last_update_time);
		// The profile is written as a nested Parcelable with its class name, so a null profile is
		// allowed and reads back as null.
		dest.writeParcelable(profile, flags);
	}
	/**
	 * Only CREATOR calls this, and it reads the fields in the order writeToParcel writes them.
	 */
	private CardFriendInfo(Parcel in){
		status = in.readInt();
		last_update_time=in.readLong();
		profile=in.readParcelable(Profile.class.getClassLoader());
	}
	public static final Parcelable.Creator<CardFriendInfo> CREATOR = new Parcelable.Creator<CardFriendInfo>() {
		public CardFriendInfo createFromParcel(Parcel in) {
			return new CardFriendInfo(in);
		}

		public CardFriendInfo[] newArray(int size) {
			return new CardFriendInfo[size];
		}
	};
}
