/*
 * Parcelable record of one card's usage counters and flags plus a status string, serialized field
 * by field.
 */
package com.autonavi.love.data;

import android.os.Parcel;
import android.os.Parcelable;

public class CardUseInfo implements Parcelable{

	public int cardID;
	public int friend_open_num;
	public int is_used;
	public int friend_count;
	public int me_is_used;
	public String status_between;
	@Override
	public int describeContents() {
		return 0;
	}
	/**
	 * Five ints are written, then one string. Any added field must be written and read at the same
	 * position in both methods, or every later value shifts.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(cardID);
		dest.writeInt(friend_open_num);
		dest.writeInt(is_used);
		dest.writeInt(friend_count);
		dest.writeInt(me_is_used);
		dest.writeString(status_between);
		
	}
	private CardUseInfo(Parcel in){
		cardID=in.readInt();
		friend_open_num=in.readInt();
		is_used = in.readInt();
		friend_count=in.readInt();
		me_is_used=in.readInt();
		// status_between may be null; writeString and readString keep null as null.
		status_between=in.readString();
	}
	public static final Parcelable.Creator<CardUseInfo> CREATOR = new Parcelable.Creator<CardUseInfo>() {
		public CardUseInfo createFromParcel(Parcel in) {
			return new CardUseInfo(in);
		}

		public CardUseInfo[] newArray(int size) {
			return new CardUseInfo[size];
		}
	};
}
