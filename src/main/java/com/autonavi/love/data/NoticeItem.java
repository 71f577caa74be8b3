/*
 * Parcelable notification entry with up to three profiles, an invite id, a type, timestamps, a
 * remark, a body and a status code. getProfile picks the first non-null profile, and getName uses
 * that profile's nickname when no remark is set. status moves from "1" to "2" through beingFriend
 * or to "3" through removeFriend. isInvitation and isWaiting each pair status "1" with notice_type
 * "2" or "3".
 */
package com.autonavi.love.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class NoticeItem implements Parcelable {
    public Profile from_user__profile;
    public Profile to_user__profile;
    public Profile profile;
    public long invite_id;
    public String notice_type = "";
    public long create_time;
    public long notice_id;
    public String remark = "";
    public String body;
    public String status = "1"; // '1、通知，2、已添加好友，3、已删除'
    
    public NoticeItem() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(status);
        dest.writeString(remark);
        dest.writeString(body);
        dest.writeParcelable(from_user__profile, flags);
        dest.writeParcelable(to_user__profile, flags);
        dest.writeParcelable(profile, flags);
        dest.writeLong(invite_id);
        dest.writeString(notice_type);
        dest.writeLong(create_time);
        dest.writeLong(notice_id);
    }

    /**
     * The read order mirrors writeToParcel field for field.
     */
    private NoticeItem(Parcel in) {
        status = in.readString();
        remark = in.readString();
        body = in.readString();
        from_user__profile = in.readParcelable(NoticeItem.class.getClassLoader());
        to_user__profile = in.readParcelable(NoticeItem.class.getClassLoader());
        profile = in.readParcelable(NoticeItem.class.getClassLoader());
        invite_id = in.readLong();
        notice_type = in.readString();
        create_time = in.readLong();
        notice_id = in.readLong();
    }

    public static final Creator<NoticeItem> CREATOR = new Creator<NoticeItem>() {
        public NoticeItem createFromParcel(Parcel source) {
            return new NoticeItem(source);
        }

        public NoticeItem[] newArray(int size) {
            return new NoticeItem[size];
        }
    };

    /**
     * Example: a null from_user__profile with a set to_user__profile returns to_user__profile, and
     * all three null returns null.
     */
    public Profile getProfile() {
        if (from_user__profile != null) {
            return from_user__profile;
        } else if (to_user__profile != null) {
            return to_user__profile;
        }
        return profile;
    }
    
    public void beingFriend() {
        status = "2";
    }
    
    public void removeFriend() {
        status = "3";
    }

    // 已经是好友（不是邀请）
    public boolean isFriend() {
        return status.equals("2");
    }
    
    public boolean isDeleted() {
        return status.equals("3");
    }
    
    // 是否是邀请
    public boolean isInvitation() {
        // Both codes must match: notice_type "2" with status "2" counts as a friend, not an
        // invitation.
        return notice_type.equals("2") && status.equals("1");
    }
    
    // 是否是待处理的邀请
    public boolean isWaiting() {
        return notice_type.equals("3") && status.equals("1");
    }
    
    /**
     * A non-empty remark wins; otherwise the nickname of the profile getProfile picks is used, so
     * that profile must not be null here.
     */
    public String getName() {
        return TextUtils.isEmpty(remark) ? getProfile().nickname : remark;
    }
    
}
