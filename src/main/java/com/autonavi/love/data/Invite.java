/*
 * Parcelable invitation with an id, a creation time, body text and a status. writeToParcel and the
 * public Parcel constructor share the order status, body, create_time, invite_id. CREATOR rebuilds
 * instances through that constructor.
 */
package com.autonavi.love.data;

import android.os.Parcel;
import android.os.Parcelable;

public class Invite implements Parcelable {
    public long invite_id;
    public long create_time;
    public String body;
    public String status;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(status);
        dest.writeString(body);
        dest.writeLong(create_time);
        dest.writeLong(invite_id);
    }

    /**
     * The order must mirror writeToParcel, because each read consumes the next value of its type.
     */
    public Invite(Parcel in) {
        status = in.readString();
        body = in.readString();
        create_time = in.readLong();
        invite_id = in.readLong();
    }

    public static final Parcelable.Creator<Invite> CREATOR = new Parcelable.Creator<Invite>() {
        public Invite createFromParcel(Parcel source) {
            return new Invite(source);
        }

        public Invite[] newArray(int size) {
            return new Invite[size];
        }
    };
}
