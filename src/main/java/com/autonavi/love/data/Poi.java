/*
 * Parcelable place record: category, numeric place id, name, address, visitor and post totals,
 * coordinates and a special flag. writeToParcel and the private Parcel constructor share one field
 * order, and CREATOR rebuilds instances from it.
 */
package com.autonavi.love.data;

import android.os.Parcel;
import android.os.Parcelable;

public class Poi implements Parcelable {

    public String category;

    /**
     * Feed.equals reads 0 as unknown, so two places with id 0 never make their feeds equal.
     */
    public long place_id;

    public String name;

    public String address;

    public long total_visitor;

    public long total_bbs;

    public double lat;

    public double lng;

    public int is_special;

    public Poi() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(category);
        dest.writeLong(place_id);
        dest.writeString(name);
        dest.writeString(address);
        dest.writeLong(total_visitor);
        dest.writeLong(total_bbs);
        dest.writeDouble(lat);
        dest.writeDouble(lng);
        dest.writeInt(is_special);
    }

    private Poi(Parcel in) {
        category = in.readString();
        place_id = in.readLong();
        name = in.readString();
        address = in.readString();
        total_visitor = in.readLong();
        total_bbs = in.readLong();
        lat = in.readDouble();
        lng = in.readDouble();
        is_special = in.readInt();
    }

    public static final Creator<Poi> CREATOR = new Creator<Poi>() {
        public Poi createFromParcel(Parcel source) {
            return new Poi(source);
        }

        public Poi[] newArray(int size) {
            return new Poi[size];
        }
    };
}
