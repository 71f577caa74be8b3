/*
 * One row of a conversation list: the partner's Friendship, the latest Letter, an unread count, an
 * update time in seconds and a cached body. Parcelling writes profile, update_time, unread, letter
 * and cacheLetterBody, and the Parcel constructor reads them in that order. equals and hashCode
 * both delegate to the profile, so two rows for the same contact are equal whatever letters they
 * hold.
 */
package com.autonavi.love.data;

import android.os.Parcel;
import android.os.Parcelable;

public class LetterListitem implements Parcelable {
    public long update_time;

    public int unread;

    public Letter letter;

    public Friendship profile;

    public String cacheLetterBody;

    public LetterListitem(Friendship profile, Letter letter) {
        this.letter = letter;
        // Epoch milliseconds divided by 1000 gives whole seconds; for example, 12345678 ms becomes
        // 12345.
        this.update_time = System.currentTimeMillis() / 1000;

        this.profile = profile;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(profile, flags);
        dest.writeLong(update_time);
        dest.writeInt(unread);
        dest.writeParcelable(letter, flags);
        dest.writeString(cacheLetterBody);
    }

    public LetterListitem(Parcel in) {
        profile = in.readParcelable(Friendship.class.getClassLoader());
        update_time = in.readLong();
        unread = in.readInt();
        letter = in.readParcelable(Letter.class.getClassLoader());
        cacheLetterBody = in.readString();
    }

    public static final Creator<LetterListitem> CREATOR = new Creator<LetterListitem>() {
        public LetterListitem createFromParcel(Parcel source) {
            return new LetterListitem(source);
        }

        public LetterListitem[] newArray(int size) {
            return new LetterListitem[size];
        }
    };

    public LetterListitem() {

    }

    public static Parcelable.Creator<LetterListitem> getCreator() {
        return CREATOR;
    }

    public Friendship getProfile() {
        return profile;
    }

    /**
     * Delegates to Friendship.hashCode, which is constant, so the hash stays consistent with the
     * profile-based equals.
     */
    @Override
    public int hashCode() {
        return profile.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        // Equality is by contact only: the other row's profile is compared through
        // Friendship.equals, on phone number or else uid.
        if (o != null && o instanceof LetterListitem) {
            return ((LetterListitem) o).getProfile().equals(profile);
        }
        return false;
    }
}
