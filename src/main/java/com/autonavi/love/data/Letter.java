/*
 * Private message with an id, body, time, sender uid, numeric type and an attached Dynamic feed.
 * It parcels in the order sender_uid, body, letter_id, create_time, type, feed, and the Parcel
 * constructor that CREATOR calls reads them back the same way. The other constructors build an
 * empty letter or one holding only a body.
 */
package com.autonavi.love.data;

import android.os.Parcel;
import android.os.Parcelable;

public class Letter implements Parcelable{
    public long letter_id;
    public String body;
    public long create_time;
    public String sender_uid;
    public int type;
    public Dynamic feed;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(sender_uid);
        dest.writeString(body);
        dest.writeLong(letter_id);
        dest.writeLong(create_time);
        dest.writeInt(type);
        dest.writeParcelable(feed, flags);
    }

    public Letter(Parcel in) {
        sender_uid = in.readString();
        body = in.readString();
        letter_id = in.readLong();
        create_time = in.readLong();
        type = in.readInt();
        // The Dynamic class loader lets its CREATOR be found; a null feed written by
        // writeParcelable reads back as null.
        feed = in.readParcelable(Dynamic.class.getClassLoader());
    }

    public static final Creator<Letter> CREATOR = new Creator<Letter>() {
        public Letter createFromParcel(Parcel source) {
            return new Letter(source);
        }

        public Letter[] newArray(int size) {
            return new Letter[size];
        }
    };

    public Letter() {
    }

    public Letter(String body) {
        this.body = body;
    }

}
