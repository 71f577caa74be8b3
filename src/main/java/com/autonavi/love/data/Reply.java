/*
 * Holds one reply to a BBS thread, with the replier's Profile and Level, and passes it through a
 * Parcel.
 */
package com.autonavi.love.data;

import android.os.Parcel;
import android.os.Parcelable;

public class Reply implements Parcelable {
	public String content;// 回帖内容
	public long comment_id;// 评论ID
	public long create_time;// 评论时间戳
	public long bbs_id;// BBS ID
	public Profile profile;// 回帖用户的个人信息
	public Level level;// 等级
	public int is_anonymity;// 是否匿名
	

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(content);
		dest.writeLong(comment_id);
		dest.writeLong(create_time);
		dest.writeLong(bbs_id);
		dest.writeInt(is_anonymity);
		dest.writeParcelable(profile, flags);
		dest.writeParcelable(level, flags);
	}

	public static final Creator<Reply> CREATOR = new Creator<Reply>() {
		public Reply createFromParcel(Parcel source) {
			return new Reply(source);
		}

		public Reply[] newArray(int size) {
			return new Reply[size];
		}
	};

	/**
	 * Each nested object is read with its own class's loader and comes back null if null was
	 * written.
	 */
	private Reply(Parcel in) {
		content = in.readString();
		comment_id = in.readLong();
		create_time = in.readLong();
		bbs_id = in.readLong();
		is_anonymity = in.readInt();
		profile = in.readParcelable(Profile.class.getClassLoader());
		level = in.readParcelable(Level.class.getClassLoader());
	}
}
