/*
 * A Parcelable record of one favour on a post, holding a profile, the post id, creation time,
 * favour id and favour type. Its parcel layout is profile, create_time, favour_id, bbs_id,
 * favour_type, and the read and write sides must keep that order.
 */
package com.autonavi.love.data.notice;

import android.os.Parcel;
import android.os.Parcelable;

import com.autonavi.love.data.Friendship;
import com.autonavi.love.data.Profile;

public class Favour implements Parcelable {
	public Friendship profile;
	public long bbs_id;
	public long create_time;
	public long favour_id;
	public int favour_type;

	/**
	 * The parcel order differs from the field declaration order, so reads follow writeToParcel,
	 * not the declarations.
	 */
	public Favour(Parcel in) {
		profile = in.readParcelable(Profile.class.getClassLoader());
		create_time = in.readLong();
		favour_id = in.readLong();
		bbs_id = in.readLong();
		favour_type = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(profile, flags);
		dest.writeLong(create_time);
		dest.writeLong(favour_id);
		dest.writeLong(bbs_id);
		dest.writeInt(favour_type);
	}

	public static final Creator<Favour> CREATOR = new Creator<Favour>() {
		@Override
		public Favour createFromParcel(Parcel source) {
			return new Favour(source);
		}

		@Override
		public Favour[] newArray(int size) {
			return new Favour[size];
		}
	};
}
