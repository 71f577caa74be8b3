/*
 * Holds one notice and the objects it can point to (comment, post, favour, poi, levels, weather,
 * feed) and moves it between components as a Parcelable. getType folds notice_type into three
 * groups, and status codes track friendship state. equals compares getProfile, getType and cardID,
 * so two items about the same person and card match. getName picks the label shown for the other
 * user.
 */
package com.autonavi.love.data.notice;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.autonavi.love.data.Dynamic;
import com.autonavi.love.data.Friendship;
import com.autonavi.love.data.Level;
import com.autonavi.love.data.Poi;
import com.autonavi.love.data.Theme;
import com.autonavi.love.data.Weather;

public class NoticeItem implements Parcelable{

	/**
	 * profile and type are never written to or read from the parcel, so after a round trip they
	 * are null and 0.
	 */
	public Theme parent;
	public Friendship profile;
	public Friendship from_user__profile;
	public Friendship to_user__profile;

	public Comment comment;
	public BBS bbs;
	public long create_time;
	public Favour favour;
	public long notice_id;
	public Poi poi;
	public Level before_level;
	public Level level;
	public int notice_type;
	/**
	 * Items built in code start with body, remark and reply empty and with invite_id and
	 * feedback_id at -1. The parcel constructor overwrites all of these.
	 */
	public String body = "";
	public int status;
	public int cardID;
	public String remark = "";
	public long invite_id = -1L;
	public String reply = "";
	public int feedback_id = -1;
	public long reply_time;
	public long visit_time;
	public Weather weather;
	public Dynamic feed;
	public int type;
	public int noticeCategory;

	public NoticeItem() {
	}

	public NoticeItem(Friendship friend) {
		from_user__profile = friend;
	}

	/**
	 * The read order must match writeToParcel field by field. Each nested object is read with its
	 * own class's loader so its CREATOR can be found.
	 */
	public NoticeItem(Parcel in) {
		create_time = in.readLong();
		notice_id = in.readLong();
		notice_type = in.readInt();
		body = in.readString();
		status = in.readInt();
		remark = in.readString();
		invite_id = in.readLong();
		reply = in.readString();
		reply_time = in.readLong();
		feedback_id = in.readInt();
		visit_time = in.readLong();
		comment = in.readParcelable(Comment.class.getClassLoader());
		bbs = in.readParcelable(BBS.class.getClassLoader());
		from_user__profile = in.readParcelable(Friendship.class
				.getClassLoader());
		to_user__profile = in.readParcelable(Friendship.class
				.getClassLoader());
		favour = in.readParcelable(Favour.class.getClassLoader());
		poi = in.readParcelable(Poi.class.getClassLoader());
		before_level = in.readParcelable(Level.class.getClassLoader());
		level = in.readParcelable(Level.class.getClassLoader());
		parent = in.readParcelable(Theme.class.getClassLoader());
		cardID = in.readInt();
		weather = in.readParcelable(Weather.class.getClassLoader());
		feed = in.readParcelable(Dynamic.class.getClassLoader());
		noticeCategory = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(create_time);
		dest.writeLong(notice_id);
		dest.writeInt(notice_type);
		dest.writeString(body);
		dest.writeInt(status);
		dest.writeString(remark);
		dest.writeLong(invite_id);
		dest.writeString(reply);
		dest.writeLong(reply_time);
		dest.writeInt(feedback_id);
		dest.writeLong(visit_time);
		dest.writeParcelable(comment, flags);
		dest.writeParcelable(bbs, flags);
		dest.writeParcelable(from_user__profile, flags);
		dest.writeParcelable(to_user__profile, flags);
		dest.writeParcelable(favour, flags);
		dest.writeParcelable(poi, flags);
		dest.writeParcelable(before_level, flags);
		dest.writeParcelable(level, flags);
		dest.writeParcelable(parent, flags);
		dest.writeInt(cardID);
		dest.writeParcelable(weather, flags);
		dest.writeParcelable(feed, flags);
		dest.writeInt(noticeCategory);
	}

	public static final Creator<NoticeItem> CREATOR = new Creator<NoticeItem>() {
		@Override
		public NoticeItem createFromParcel(Parcel source) {
			return new NoticeItem(source);
		}

		@Override
		public NoticeItem[] newArray(int size) {
			return new NoticeItem[size];
		}
		
	};

	/**
	 * Prefers the sender, then the recipient, then the plain profile. Returns null only when all
	 * three are null.
	 */
	public Friendship getProfile() {
		if (from_user__profile != null) {
			return from_user__profile;
		}
		if (to_user__profile != null) {
			return to_user__profile;
		}
		if (profile != null) {
			return profile;
		}
		return null;
	}

	/**
	 * Status 2 marks a friend and 3 a removed one. Status 1 together with notice_type 2 or 3 marks
	 * an open invitation or a wait.
	 */
	public void beingFriend() {
		status = 2;
	}

	public void removeFriend() {
		status = 3;
	}

	public boolean isFriend() {
		return status == 2;
	}

	public boolean isDeleted() {
		return status == 3;
	}

	public boolean isInvitation() {
		return notice_type == 2 && status == 1;
	}

	public boolean isWaiting() {
		return notice_type == 3 && status == 1;
	}

	/**
	 * Uses remark when it is non-empty, else the profile's name, else its nickname. With an empty
	 * remark, getProfile() must be non-null. Example: remark "" and name "" returns the nickname.
	 */
	public String getName(){
		String name;
		if(TextUtils.isEmpty(remark)){
			name = getProfile().name;
			if(TextUtils.isEmpty(name)){
				name = getProfile().nickname;
			}
		}else{
			name = remark;
		}
		return name;
	}

	/**
	 * Two items match when the other has a profile equal to this one's and both share getType()
	 * and cardID. If the other has no profile, this falls back to identity. Example: notice types
	 * 9 and 10 for the same person and card compare equal, since both map to type 1.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof NoticeItem && ((NoticeItem) o).getProfile()!=null) {
			return ((NoticeItem) o).getProfile().equals(getProfile()) && ((NoticeItem) o).getType() ==getType()
			 && ((NoticeItem) o).cardID ==cardID;
		} else {
			return super.equals(o);
		}
	}

	public void setFrom_user__profile(Friendship from_user__profile) {
		this.from_user__profile = from_user__profile;
	}

	public void setTo_user__profile(Friendship to_user__profile) {
		this.to_user__profile = to_user__profile;
	}

	public void setProfile(Friendship profile) {
		this.profile = profile;
	}

	/**
	 * Example: an invite that SendInvitationDialog marks as 10 counts as type 1, and types 2 and 3
	 * count as 2.
	 */
	public int getType() {
		if(notice_type == 9||notice_type == 10){
			return 1;
		}
		if(notice_type == 2||notice_type == 3){
			return 2;
		}
		return 0;
	}
}
