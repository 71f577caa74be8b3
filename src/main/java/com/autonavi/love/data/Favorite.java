/*
 * Parcelable record linking a profile to a post id, with bean accessors for the post id and the
 * creation time.
 */
package com.autonavi.love.data;

import android.os.Parcel;
import android.os.Parcelable;

public class Favorite implements Parcelable{

	public long create_time;
	public Profile profile;
	public long favour_id;
	public long bbs_id;

	public long getBbs_id() {
		return bbs_id;
	}

	public void setBbs_id(long bbs_id) {
		this.bbs_id = bbs_id;
	}

	public long getCreate_time() {
		return create_time;
	}

	public void setCreate_time(long create_time) {
		this.create_time = create_time;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Only favour_id, profile and bbs_id cross the Parcel, in that order. create_time is not
		// written, so a copy rebuilt by CREATOR has create_time 0.
		dest.writeLong(favour_id);
		dest.writeParcelable(profile, flags);
		dest.writeLong(bbs_id);
	}
	
	/**
	 * Reads the same three values in the same order as writeToParcel.
	 */
	private Favorite(Parcel in){
		favour_id=in.readLong();
		profile=in.readParcelable(Profile.class.getClassLoader());
		bbs_id=in.readLong();
	}
	
	public static final Parcelable.Creator<Favorite> CREATOR = new Parcelable.Creator<Favorite>() {
		public Favorite createFromParcel(Parcel in) {
			return new Favorite(in);
		}

		public Favorite[] newArray(int size) {
			return new Favorite[size];
		}
	};
}
