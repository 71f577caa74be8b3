/*
 * Contact record that extends Profile with visit counters, timestamps, a status code, a reverse
 * block code, and an embedded Profile and CardSetting. Parcelling writes the Profile part first
 * through super, then these fields, and the Parcel constructor reads them back in the same order.
 * equals matches on phone number when both sides have one and on uid otherwise, which is why
 * hashCode is constant.
 */
package com.autonavi.love.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class Friendship extends Profile {
    public String visit_time;

    public int visited_count;

    public int visit_count;

    public String add_time;

    public long first_feed_time;

    /**
     * String code: isVisible accepts only "1", and setInvalid stores "3", which isValid rejects.
     * It defaults to visible.
     */
    public String status = "1";

    /**
     * 1:对方没有将我拉黑<br>
     * 2:对方拉黑了我<br>
     */
    public String status_reverse = "1";

    public Profile profile;

    public CardSetting card_setting;

    public int friendStatus;

    public boolean isClicked = false;
    public boolean choose;
    
    public Friendship() {
    }

    public Friendship(String uid) {
        this.uid = uid;
    }
    
    public Friendship(String name, String phoneNumber) {
        this.name = name;
        this.phone_number = phoneNumber;
    }

    /**
     * A null Profile leaves every field at its default and nothing is copied.
     */
    public Friendship(Profile p) {
        if (p != null) {
            setProfile(p);
        }
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Superclass fields go first; the Parcel constructor calls super(in) before its own reads,
        // which keeps both sides aligned.
        super.writeToParcel(dest, flags);
        dest.writeString(visit_time);
        dest.writeInt(visited_count);
        dest.writeInt(visit_count);
        dest.writeString(add_time);
        dest.writeLong(first_feed_time);
        dest.writeString(status);
        dest.writeString(status_reverse);
        dest.writeParcelable(profile, flags);
        dest.writeParcelable(card_setting, flags);
    }

    /**
     * friendStatus, isClicked and choose are not parcelled, so they come back as 0 and false.
     */
    private Friendship(Parcel in) {
        super(in);
        visit_time = in.readString();
        visited_count = in.readInt();
        visit_count = in.readInt();
        add_time = in.readString();
        first_feed_time = in.readLong();
        status = in.readString();
        status_reverse = in.readString();
        profile = in.readParcelable(Profile.class.getClassLoader());
        card_setting = in.readParcelable(CardSetting.class.getClassLoader());
    }

    public static final Creator<Friendship> CREATOR = new Creator<Friendship>() {
        public Friendship createFromParcel(Parcel source) {
            return new Friendship(source);
        }

        public Friendship[] newArray(int size) {
            return new Friendship[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Re-applies the embedded profile through setProfile; what that copies is decided in Profile.
     */
    public void reset() {
        setProfile(profile);
    }

    public boolean isVisible() {
        return status.equals("1");
    }

    /**
     * Any status other than "3" counts as valid, including codes isVisible rejects: "2" is valid
     * but not visible.
     */
    public boolean isValid() {
        return !status.equals("3");
    }

    public void setInvalid() {
        status = "3";
    }

    public boolean isBlocked() {
        return status_reverse.equals("2");
    }

    /**
     * Writes only "2" or "1", the two values documented on status_reverse.
     */
    public void setBlocked(boolean isBlocked) {
        status_reverse = isBlocked ? "2" : "1";
    }

    /**
     * A null gender makes both isMale and isFemale return false.
     */
    public boolean isMale() {
        return gender != null && gender.equals("男");
    }

    public boolean isFemale() {
        return gender != null && gender.equals("女");
    }

    @Override
    public int hashCode() {
        // equals can match on phone_number or on uid, and those matches chain together, so only a
        // constant hash stays consistent with it.
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (o != null && o instanceof Friendship) {
            //有手机号，按手机号判断
            if (!TextUtils.isEmpty(phone_number) && !TextUtils.isEmpty(((Friendship) o).phone_number)) {
                return ((Friendship) o).phone_number.equals(phone_number);
                
            //无手机号按帐号判断
            } else {
                return ((Friendship) o).uid.equals(uid) && !TextUtils.isEmpty(uid);
            }
        } else {
           // A null or non-Friendship argument falls back to the inherited equals.
           return super.equals(o);
        }
    }
    
    /**
     * Prefers nickname over name, and returns null rather than "" when both are empty.
     */
    public String getNameOrNiceName() {
        if (!TextUtils.isEmpty(nickname)) {
            return nickname;
        } else if (!TextUtils.isEmpty(name)) {
            return name;
        }
        return null;
    }
}
