/*
 * Parcelable pairing of a remark string with a nested Friendship profile.
 */
package com.autonavi.love.data;

import android.os.Parcel;
import android.os.Parcelable;

public class Contacter implements Parcelable {

	public String remark;
	public Friendship profile;

	/**
	 * Reads remark and then profile, the order writeToParcel writes them. The Friendship class
	 * loader resolves the nested profile.
	 */
	private Contacter(Parcel in) {
		remark = in.readString();
		profile=in.readParcelable(Friendship.class.getClassLoader());
	}
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(remark);
		dest.writeParcelable(profile,flags);
	}
	
	/**
	 * There is no public constructor, so CREATOR is the only way to build a Contacter.
	 */
	public static final Parcelable.Creator<Contacter> CREATOR = new Parcelable.Creator<Contacter>() {
		public Contacter createFromParcel(Parcel in) {
			return new Contacter(in);
		}

		public Contacter[] newArray(int size) {
			return new Contacter[size];
		}
	};
}
