/*
 * Bundles a BBS thread with its list of replies so that both can pass through one Parcel.
 */
package com.autonavi.love.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.List;

public class ThreadDetail implements Parcelable {
	public Discuss bbs;// BBS对象
	public List<Reply> comments;// 该帖子的评论列表

	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(bbs, flags);
		dest.writeParcelableArray(
				comments.toArray(new Parcelable[comments.size()]),
				flags);
	}
	public static final Creator<ThreadDetail> CREATOR = new Creator<ThreadDetail>() {
		public ThreadDetail createFromParcel(Parcel source) {
			return new ThreadDetail(source);
		}

		public ThreadDetail[] newArray(int size) {
			return new ThreadDetail[size];
		}
	};

	private ThreadDetail(Parcel in) {
		bbs = in.readParcelable(Discuss.class.getClassLoader());
		// The Parcelable[] is copied into a Reply[] before wrapping, so an element of another type
		// throws ArrayStoreException. The resulting list is fixed-size, so add and remove throw.
		Parcelable[] parcelables = in.readParcelableArray(Reply.class.getClassLoader());
		comments = Arrays.asList(Arrays.asList(parcelables)
						.toArray(new Reply[parcelables.length]));
	}

}
