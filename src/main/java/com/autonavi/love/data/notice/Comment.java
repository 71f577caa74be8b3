/*
 * A comment notice passed as a Parcelable: the commenter's Friendship, the text and the anonymity
 * flag. Unlike the other models here, the Parcel constructor is public, and CREATOR delegates to
 * it.
 */
package com.autonavi.love.data.notice;

import android.os.Parcel;
import android.os.Parcelable;

import com.autonavi.love.data.Friendship;

/**
 * A comment notice. is_anonymity 1 hides the commenter.
 */
public class Comment implements Parcelable {
	public Friendship profile;
	public String content = "";
	public int is_anonymity;

	public Comment() {
	}

	/**
	 * Read order must mirror writeToParcel.
	 */
	public Comment(Parcel in) {
		// profile is read with Friendship's class loader. A null profile written by writeToParcel
		// comes back as null, so readers must check it.
		profile = in.readParcelable(Friendship.class.getClassLoader());
		content = in.readString();
		is_anonymity = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(profile, flags);
		dest.writeString(content);
		dest.writeInt(is_anonymity);
	}

	public static final Creator<Comment> CREATOR = new Creator<Comment>() {
		@Override
		public Comment createFromParcel(Parcel source) {
			return new Comment(source);
		}

		@Override
		public Comment[] newArray(int size) {
			return new Comment[size];
		}
	};
}
