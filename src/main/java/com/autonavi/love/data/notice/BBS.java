/*
 * A Parcelable record of one post: its poi, author profile, text, comment and favour counts,
 * timestamps and type, passed between Android components through a Parcel. The constructor and
 * writeToParcel must move the nine fields in the same order and with the same read and write
 * kinds, because a Parcel stores no field names.
 */
package com.autonavi.love.data.notice;

import android.os.Parcel;
import android.os.Parcelable;

import com.autonavi.love.data.Poi;
import com.autonavi.love.data.Profile;

public class BBS implements Parcelable {
	public long last_update_time;
	public Poi poi;
	public Profile profile;
	public long bbs_id;
	public String content;
	public int comment_count;
	public long create_time;
	public int favour_count;
	public int bbs_type;

	/**
	 * Reads the fields in exactly the order writeToParcel wrote them. poi and profile come back
	 * null if they were written as null.
	 */
	public BBS(Parcel in) {
		last_update_time = in.readLong();
		poi = in.readParcelable(Poi.class.getClassLoader());
		profile = in.readParcelable(Profile.class.getClassLoader());
		bbs_id = in.readLong();
		content = in.readString();
		comment_count = in.readInt();
		create_time = in.readLong();
		favour_count = in.readInt();
		bbs_type = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(last_update_time);
		dest.writeParcelable(poi, flags);
		dest.writeParcelable(profile, flags);
		dest.writeLong(bbs_id);
		dest.writeString(content);
		dest.writeInt(comment_count);
		dest.writeLong(create_time);
		dest.writeInt(favour_count);
		dest.writeInt(bbs_type);
	}

	public static final Creator<BBS> CREATOR = new Creator<BBS>() {
		@Override
		public BBS createFromParcel(Parcel source) {
			return new BBS(source);
		}

		@Override
		public BBS[] newArray(int size) {
			return new BBS[size];
		}
	};
}
