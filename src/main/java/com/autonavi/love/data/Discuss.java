/*
 * Parcelable record of a discussion post, serialized in field declaration order. It holds an
 * author profile, a post id, the text, counters, flags and a nested level.
 */
package com.autonavi.love.data;

import android.os.Parcel;
import android.os.Parcelable;

public class Discuss implements Parcelable{

	public Long last_update_time;
	public Profile profile;
	public long bbs_id;
	public String content;
	public int comment_count;
	public Long create_time;
	public int favour_count;
	public int bbs_type;
	public int is_favour;
	public int is_anonymity;
	public Level level;
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Eleven values are written in a fixed order, and the private constructor reads the same
		// sequence, so both methods must change together.
		dest.writeLong(last_update_time);
		dest.writeParcelable(profile,flags);
		dest.writeLong(bbs_id);
		dest.writeString(content);
		dest.writeInt(comment_count);
		dest.writeLong(create_time);
		dest.writeInt(favour_count);
		dest.writeInt(bbs_type);
		dest.writeInt(is_favour);
		dest.writeInt(is_anonymity);
		dest.writeParcelable(level,flags);
	}
	
	/**
	 * The nested Profile and Level are rebuilt with their own class loaders. A null written for
	 * either comes back as null.
	 */
	private Discuss(Parcel in){
		last_update_time=in.readLong();
		profile=in.readParcelable(Profile.class.getClassLoader());
		bbs_id=in.readLong();
		content=in.readString();
		comment_count=in.readInt();
		create_time=in.readLong();
		favour_count=in.readInt();
		bbs_type=in.readInt();
		is_favour=in.readInt();
		is_anonymity=in.readInt();
		level=in.readParcelable(Level.class.getClassLoader());
	}
	
	/**
	 * There is no public constructor, so CREATOR is the only way to build a Discuss.
	 */
	public static final Parcelable.Creator<Discuss> CREATOR = new Parcelable.Creator<Discuss>() {
		public Discuss createFromParcel(Parcel in) {
			return new Discuss(in);
		}

		public Discuss[] newArray(int size) {
			return new Discuss[size];
		}
	};
}
