/*
 * Parcelable feed item carrying source, ids, time, counters and flags alongside several optional
 * nested objects: bbs, poi, stay, level, profile, weather, from_user, obj1 and obj2. writeToParcel
 * and the private constructor move all seventeen fields in one shared order.
 */
package com.autonavi.love.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.autonavi.love.data.notice.BBS;

public class Dynamic implements Parcelable{

	public int source;
	public long feed_id;
	public long create_time;
	public BBS bbs;
	public Poi poi;
	public Stay stay;
	public Level level;
	public Profile profile;
	public int cardID;
	public Weather weather;
	public Friendship from_user;
	public String point_type;
	public int distance=0;
	public int favour_count=0;
	public int is_favour;
	public Triangel obj1;
	public Triangel obj2;
	

	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(source);
		dest.writeLong(feed_id);
		dest.writeLong(create_time);
		dest.writeParcelable(bbs,flags);
		dest.writeParcelable(poi,flags);
		dest.writeParcelable(stay,flags);
		dest.writeParcelable(level,flags);
		dest.writeParcelable(profile,flags);
		dest.writeInt(cardID);
		dest.writeParcelable(weather,flags);
		dest.writeParcelable(from_user,flags);
		// The Parcel order differs from the declaration order: point_type is written after the
		// three ints. The reader must follow this sequence, not the field list.
		dest.writeInt(distance);
		dest.writeInt(favour_count);
		dest.writeInt(is_favour);
		dest.writeString(point_type);
		dest.writeParcelable(obj1,flags);
		dest.writeParcelable(obj2,flags);
	}
	
	private Dynamic(Parcel in){
		source=in.readInt();
		feed_id=in.readLong();
		create_time=in.readLong();
		// Each nested object is read with its own class's loader. Any that was null when written
		// comes back null, so consumers must null-check these payloads.
		bbs=in.readParcelable(BBS.class.getClassLoader());
		poi=in.readParcelable(Poi.class.getClassLoader());
		stay=in.readParcelable(Stay.class.getClassLoader());
		level=in.readParcelable(Level.class.getClassLoader());
		profile=in.readParcelable(Profile.class.getClassLoader());
		cardID=in.readInt();
		weather=in.readParcelable(Weather.class.getClassLoader());
		from_user=in.readParcelable(Friendship.class.getClassLoader());
		distance=in.readInt();
		favour_count=in.readInt();
		is_favour=in.readInt();
		point_type=in.readString();
		obj1=in.readParcelable(Triangel.class.getClassLoader());
		obj2=in.readParcelable(Triangel.class.getClassLoader());
	}
	
	/**
	 * CREATOR is the only way to build a Dynamic, because its single constructor is private.
	 */
	public static final Parcelable.Creator<Dynamic> CREATOR = new Parcelable.Creator<Dynamic>() {
		public Dynamic createFromParcel(Parcel in) {
			return new Dynamic(in);
		}

		public Dynamic[] newArray(int size) {
			return new Dynamic[size];
		}
	};
}
