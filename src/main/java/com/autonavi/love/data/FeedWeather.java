/*
 * Parcelable weather feed item: favour flag and count, source, feed id, creation time, the sending
 * user as a Friendship and a Weather payload. writeToParcel and the private Parcel constructor use
 * the same field order. CREATOR is how the framework rebuilds an instance.
 */
package com.autonavi.love.data;

import android.os.Parcel;
import android.os.Parcelable;

public class FeedWeather  implements Parcelable{
	public int is_favour;
	public int source;
	public long feed_id;
	public int favour_count;
	public long create_time;
	public Friendship from_user;
	public Weather weather;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(is_favour);
		dest.writeInt(source);
		dest.writeLong(feed_id);
		dest.writeInt(favour_count);
		dest.writeLong(create_time);
		dest.writeParcelable(from_user, flags);
		dest.writeParcelable(weather, flags);
	}

	public static final Creator<FeedWeather> CREATOR = new Creator<FeedWeather>() {
		public FeedWeather createFromParcel(android.os.Parcel source) {
			return new FeedWeather(source);
		};
		
		public FeedWeather[] newArray(int size) {
			return new FeedWeather[size];
		}
	};


	/**
	 * Each nested object is read with its own class loader so its CREATOR can be found. The order
	 * must mirror writeToParcel.
	 */
	private FeedWeather(Parcel in) {
		is_favour = in.readInt();
		source = in.readInt();
		feed_id = in.readLong();
		favour_count = in.readInt();
		create_time = in.readLong();
		from_user = in.readParcelable(Friendship.class.getClassLoader());
		weather = in.readParcelable(Weather.class.getClassLoader());
	}

	

}
