/*
 * Parcelable progress record: accumulated seconds, last start time, seconds before and until the
 * next horn, the current level and several counts. writeToParcel and the private Parcel
 * constructor share one fixed order, longs first and then ints. The only declared constructor is
 * private and takes a Parcel, and CREATOR calls it.
 */
package com.autonavi.love.data;

import android.os.Parcel;
import android.os.Parcelable;

public class Level implements Parcelable {
    
    public long total_seonds;       // 时间累加
    public long last_startTime;
    public long before_horn_seconds;
    public long next_horn_seconds;
    public int level;               // 当前第几个等级
    public int num;
    public int number;
    public int unpick_number;
    public int soon_number;
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(total_seonds);
        dest.writeLong(last_startTime);
        dest.writeLong(before_horn_seconds);
        dest.writeLong(next_horn_seconds);
        dest.writeInt(level);
        dest.writeInt(num);
        dest.writeInt(number);
        dest.writeInt(unpick_number);
        dest.writeInt(soon_number);
    }

    /**
     * Reads the four longs and then the five ints in writeToParcel's order; any mismatch misreads
     * every later field.
     */
    private Level(Parcel in) {
        total_seonds = in.readLong();
        last_startTime = in.readLong();
        before_horn_seconds = in.readLong();
        next_horn_seconds = in.readLong();
        level = in.readInt();
        num = in.readInt();
        number = in.readInt();
        unpick_number = in.readInt();
        soon_number = in.readInt();
    }

    public static final Creator<Level> CREATOR = new Creator<Level>() {
        public Level createFromParcel(Parcel source) {
            return new Level(source);
        }

        public Level[] newArray(int size) {
            return new Level[size];
        }
    };

}
