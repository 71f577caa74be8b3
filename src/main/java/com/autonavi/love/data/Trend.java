/*
 * Pairs a Feed held in stay_info with a list of Discuss entries, built either directly from both
 * or from a Parcel.
 */
package com.autonavi.love.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.List;

public class Trend implements Parcelable {
	public Feed stay_info;// 足记信息
	public List<Discuss> bbs_list;// BBS列表

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelableArray(
				bbs_list.toArray(new Parcelable[bbs_list.size()]),
				flags);
		dest.writeParcelable(stay_info, flags);
	}

	public static final Creator<Trend> CREATOR = new Creator<Trend>() {
		public Trend createFromParcel(Parcel source) {
			return new Trend(source);
		}

		public Trend[] newArray(int size) {
			return new Trend[size];
		}
	};

	private Trend(Parcel in) {
		Parcelable[] parcelables = in.readParcelableArray(Discuss.class
				.getClassLoader());
		// Copying into a Discuss[] gives a fixed-size list, whereas the public constructor keeps
		// whatever list it is given.
		bbs_list = Arrays.asList(Arrays.asList(parcelables)
				.toArray(new Discuss[parcelables.length]));
		stay_info = in.readParcelable(Feed.class.getClassLoader());
	}

	public Trend(Feed feed, List<Discuss> discusses) {
		stay_info = feed;
		bbs_list = discusses;
	}
}
