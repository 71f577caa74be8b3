/*
 * Holds one visited-place feed entry: a POI with its category and level, visit times and counters,
 * coordinates, and the names used to label it. The Parcel constructor and writeToParcel carry the
 * same fields in one fixed order, except is_favorite and remark, which come back as false and null
 * after a round trip. getName builds the display label in three steps: the custom name from
 * getRemark, then biaoji, then name. equals compares POI place ids and treats 0 as unknown.
 */
package com.autonavi.love.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class Feed implements Parcelable {
    public Poi poi;
    public Category category;
    public Level level;
    public int feedback = 0;
    public long startTime;
    public long endTime;
    public long total_memo;
    public int total_times = 0;
    public boolean bVisitingFlag = false;
    
    public boolean is_favorite = false;
    public int is_favour = 0;
    
    public long id;
    public String name;
    public double lat;
    public double lng;
    public long stay_id;
    public String biaoji;
    public int exited;
    public String remark;
    public long last_startTime;
    
    public Feed() {
       
    }
    
    /**
     * Reads fields in exactly the order writeToParcel writes them. A Parcel carries no field tags,
     * so reordering only one side shifts every later value.
     */
    private Feed(Parcel in) {
        poi = in.readParcelable(Poi.class.getClassLoader());
        category = in.readParcelable(Category.class.getClassLoader());
        level = in.readParcelable(Level.class.getClassLoader());
        feedback = in.readInt();
        startTime = in.readLong();
        last_startTime = in.readLong();
        endTime = in.readLong();
        lat = in.readDouble();
        lng = in.readDouble();
        stay_id = in.readLong();
        total_memo = in.readLong();
        id = in.readLong();
        total_times = in.readInt();
        name = in.readString();
        biaoji = in.readString();
        exited = in.readInt();
        // The boolean travels as one byte, and any nonzero byte reads as true; writeToParcel
        // writes 1 or 0.
        bVisitingFlag = in.readByte() != 0;
        is_favour = in.readInt();
    }
    
    public static final Creator<Feed> CREATOR = new Creator<Feed>() {
        public Feed createFromParcel(android.os.Parcel source) {
            return new Feed(source);
        };
        
        public Feed[] newArray(int size) {
            return new Feed[size];
        }
    };
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(poi, flags);
        dest.writeParcelable(category, flags);
        dest.writeParcelable(level, flags);
        dest.writeInt(feedback);
        dest.writeLong(startTime);
        dest.writeLong(last_startTime);
        dest.writeLong(endTime);
        dest.writeDouble(lat);
        dest.writeDouble(lng);
        dest.writeLong(stay_id);
        dest.writeLong(total_memo);
        dest.writeLong(id);
        dest.writeInt(total_times);
        dest.writeString(name);
        dest.writeString(biaoji);
        dest.writeInt(exited);
        dest.writeByte((byte) (bVisitingFlag ? 1 : 0));
        dest.writeInt(is_favour);
    }
    
    /**
     * Returns name only when a POI with a name exists and the two names differ. For example, name
     * "Home" with poi.name "Cafe" gives "Home", while equal names, no POI or no POI name give "".
     */
    public String getRemark() {
        if (poi != null && poi.name != null && !name.equals(poi.name)) {
            return name;
        } else {
            return "";
        }
    }

    public String getPoiAddress() {
        return poi != null ? poi.address : "";
    }
    
    /**
     * Example: if name equals poi.name, getRemark returns "". With biaoji "office" the label is
     * then "office", and with an empty biaoji it falls back to name.
     */
    public String getName() {
        String n = getRemark();
        if (TextUtils.isEmpty(n)) {
            if (TextUtils.isEmpty(biaoji)) {
                n = name;
            } else {
                n = biaoji;
            }
        }
        return n;
    }

    /**
     * Only the value 1 counts as exited; any other int does not.
     */
    public boolean isExit() {
        return exited == 1;
    }
    
    /**
     * Also overwrites name, so getRemark then returns the new text whenever it differs from
     * poi.name.
     */
    public void setRemark(String remark) {
        this.remark = remark;
        name = remark;
    }
    
    // Equal only when both POIs have a known place id and the ids match
    public boolean equals(Object o) {
        Boolean bEquals = false;
        
        Feed f = (Feed) o;
        // A place id of 0 on either side leaves the result false, even when both ids are 0.
        if (0 != f.poi.place_id && 0 != poi.place_id) {
            if (f.poi.place_id == poi.place_id) {
                bEquals = true;
            } else {
                bEquals = false;
            }
        }
        
        return bEquals;
    }
}
