/*
 * Parcelable post record with its author profile, place, content, counts and flags. writeToParcel
 * and the private Parcel constructor share one order: last_update_time, profile, poi, bbs_id,
 * content, comment_count, create_time, favour_count, bbs_type, is_favour, is_anonymity. level is
 * not in that order, so it comes back null after parcelling.
 */
package com.autonavi.love.data;

import android.os.Parcel;
import android.os.Parcelable;

public class MyBbs implements Parcelable {
    /**
     * A boxed Long that writeToParcel unboxes through writeLong, as it does create_time, so both
     * need a value before parcelling.
     */
    public Long last_update_time;
    public Profile profile;
    public Poi poi;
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

    public MyBbs() {

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(last_update_time);
        dest.writeParcelable(profile, flags);
        dest.writeParcelable(poi, flags);
        dest.writeLong(bbs_id);
        dest.writeString(content);
        dest.writeInt(comment_count);
        dest.writeLong(create_time);
        dest.writeInt(favour_count);
        dest.writeInt(bbs_type);
        dest.writeInt(is_favour);
        dest.writeInt(is_anonymity);
    }

    /**
     * Reads values back in writeToParcel's order, and the longs read are boxed into the Long
     * fields.
     */
    private MyBbs(Parcel in) {
        last_update_time = in.readLong();
        profile = in.readParcelable(Profile.class.getClassLoader());
        poi = in.readParcelable(Poi.class.getClassLoader());
        bbs_id = in.readLong();
        content = in.readString();
        comment_count = in.readInt();
        create_time = in.readLong();
        favour_count = in.readInt();
        bbs_type = in.readInt();
        is_favour = in.readInt();
        is_anonymity = in.readInt();
    }

    public static final Creator<MyBbs> CREATOR = new Creator<MyBbs>() {
        public MyBbs createFromParcel(Parcel source) {
            return new MyBbs(source);
        }

        public MyBbs[] newArray(int size) {
            return new MyBbs[size];
        }
    };

}
