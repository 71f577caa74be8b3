/*
 * Holds one saved favourite place with its memo and passes it through a Parcel. Two favourites
 * count as equal when they share a favourite ID or a place.
 */
package com.autonavi.love.data;

import android.os.Parcel;
import android.os.Parcelable;

public class Zfavorite implements Parcelable {
	public Poi poi;
	public long create_time;
	public long favorite_id;
	public String favorite_memo;

	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(poi, flags);
		dest.writeLong(create_time);
		dest.writeLong(favorite_id);
		dest.writeString(favorite_memo);
	}
	public static final Creator<Zfavorite> CREATOR = new Creator<Zfavorite>() {
		public Zfavorite createFromParcel(Parcel source) {
			return new Zfavorite(source);
		}

		public Zfavorite[] newArray(int size) {
			return new Zfavorite[size];
		}
	};

	private Zfavorite(Parcel in) {
		poi = in.readParcelable(Poi.class.getClassLoader());
		create_time = in.readLong();
		favorite_id = in.readLong();
		favorite_memo = in.readString();
	}
	
	@Override
	public int hashCode() {
		// equals matches on favorite_id or on place_id, so only a constant hash stays consistent with it.
		return 0;
	}
	@Override
	public boolean equals(Object o) {
		return o != null && o instanceof Zfavorite && (favorite_id == ((Zfavorite) o).favorite_id|| poi.place_id ==((Zfavorite) o).poi.place_id);
	}
}
