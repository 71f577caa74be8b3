/*
 * Holds one user's profile and passes it between Android components through a Parcel. getName and
 * getAvatarUri each pick a value from several optional fields in a fixed fallback order.
 * setProfile merges another Profile into this one, copying only fields that carry a value, and the
 * copy constructor is built on it. writeToParcel and the Parcel constructor must list the fields
 * in the same order, because a Parcel is read back by position.
 */
package com.autonavi.love.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;

public class Profile implements Parcelable {
    public String        uid         = "";
    public String ixnoria_id;
    public String city; // 用户所在城市
    public String nickname; // 昵称
    public String name;
    public String remark = "";
    public String phone_number;
    public String total_poi = "0"; // 已抵达POI数
    public int is_open = 1;
    
    public String birthday = "";
    public String height = "";
    public String weight = "";
    public int blood_type = 0;
    public String career = "";
    public String hobby = "";
    public String citycode = "";//现居住地
    public String description = "";//说明
    
    public String avatar_big = "";
    
    public long date_joined; // 注册时间
    public String gender;
    public String avatar;
    public String mFaceUrl;

    public int total_visited;//访客数量
    public int total_bbs;//主题数量
    
    public int total_memo;//主题数量
    public int all_bbs;//总的主题数量
    
    
    public int total_favorite;// 被收藏数
    public Stay stay;
    public Poi poi;//我当前所在的地点
    public Level level;//相会等级,
    public String contactName;//通讯录中的名字
    public String contact_name;
    public ArrayList<Friendship> mFollweredList;

    /**
     * Picks a display name: the remark if set, else the address-book name in contactName, else
     * nickname; TextUtils.isEmpty treats null and "" alike. With remark "", contactName null and
     * nickname "Bob" it returns "Bob". It returns null when remark and contactName are empty and
     * nickname is null.
     */
    public String getName(){
    	String n = remark;
    	if (TextUtils.isEmpty(n)){
    		n = contactName;
    		if (TextUtils.isEmpty(n)){
    			n = nickname;
    		}
    	}
    	return n;
    }
    
    public String getAvatarUri(){
    	if (TextUtils.isEmpty(mFaceUrl)){
    		return avatar;
    	}else{
    		File f = new File(mFaceUrl);
    		if (f.exists()){
    			return "file://" + mFaceUrl;
    		}else{
    			return avatar;
    		}
    	}
    }
    
  	/**
  	 * Starts from the field defaults and then merges p in, so only the fields that setProfile
  	 * copies are taken from p.
  	 */
  	public Profile(Profile p){
  		setProfile(p);
  	}
  	public Profile(){
  	}
  	
  	/**
  	 * Merges p into this profile, so a sparse update keeps the existing values. Strings are copied
  	 * only when non-empty, numbers only when non-zero and objects only when non-null. contactName
  	 * and remark are copied whenever they are non-null, so an empty remark in p does clear this
  	 * one. is_open is always overwritten, and p must not be null.
  	 */
  	public void setProfile(Profile p){
  		if (!TextUtils.isEmpty(p.nickname)){
  			nickname = p.nickname;
  		}
  		if (!TextUtils.isEmpty(p.avatar)){
  			avatar = p.avatar;
  		}
  		if (!TextUtils.isEmpty(p.gender)){
  			gender = p.gender;
  		}
  		if (!TextUtils.isEmpty(p.phone_number)){
  			phone_number = p.phone_number;
  		}
  		if (!TextUtils.isEmpty(p.total_poi)){
  			total_poi = p.total_poi;
  		}
  		if (!TextUtils.isEmpty(p.city)){
  			city = p.city;
  		}
  		if (!TextUtils.isEmpty(p.uid)){
  			uid = p.uid;
  		}
  		if (!TextUtils.isEmpty(p.ixnoria_id)){
  			ixnoria_id = p.ixnoria_id;
  		}
  		if (p.date_joined != 0){
  			date_joined = p.date_joined;
  		}
  		
  		if (p.total_visited != 0){
  			total_visited = p.total_visited;
  		}
  		if (p.total_bbs != 0){
  			total_bbs = p.total_bbs;
  		}
  		if (p.poi != null){
  			poi = p.poi;
  		}
  		if (p.level != null){
  			level = p.level;
  		}
  		if (p.level != null){
  			level = p.level;
  		}
  		if (p.contactName != null){
  			contactName = p.contactName;
  		}
  		if (p.remark != null){
  			remark = p.remark;
  		}
  		is_open= p.is_open;
  	}
  	
  	@Override
  	public int describeContents() {
  		return 0;
  	}
  	@Override
  	public void writeToParcel(Parcel dest, int flags) {
  		dest.writeString(mFaceUrl);
  		dest.writeString(uid);
  		dest.writeString(phone_number);
  		dest.writeString(ixnoria_id);
  		dest.writeString(city);
  		dest.writeString(nickname);
  		dest.writeString(gender);
  		dest.writeString(avatar);
  		dest.writeString(total_poi);
  		dest.writeLong(date_joined);
  		dest.writeInt(total_visited);
  		dest.writeInt(total_bbs);
  		dest.writeParcelable(poi, flags);
  		dest.writeInt(is_open);
  		dest.writeParcelable(level, flags);
  		dest.writeInt(total_memo);
  		dest.writeInt(all_bbs);
  		dest.writeInt(total_favorite);
  		dest.writeString(contact_name);
  		dest.writeString(contactName);
  		dest.writeString(remark);
  		dest.writeParcelable(stay, flags);
  		dest.writeString(birthday);
  		dest.writeString(height);
  		dest.writeString(weight);
  		dest.writeInt(blood_type);
  		dest.writeString(career);
  		dest.writeString(hobby);
  		dest.writeString(citycode);
  		dest.writeString(description);
  		dest.writeString(avatar_big);
  	}
  	
  	public static final Creator<Profile> CREATOR = new Creator<Profile>() {
  		public Profile createFromParcel(Parcel source) {
  			return new Profile(source);
  		}

  		public Profile[] newArray(int size) {
  			return new Profile[size];
  		}
  	};

  	protected Profile(Parcel in) {
  		mFaceUrl = in.readString();
  		uid = in.readString();
  		phone_number = in.readString();
  		ixnoria_id = in.readString();
  		city = in.readString();
  		nickname = in.readString();
  		gender = in.readString();
  		avatar = in.readString();
  		total_poi = in.readString();
  		date_joined = in.readLong();
  		total_visited = in.readInt();
  		total_bbs = in.readInt();
  		poi = in.readParcelable(Poi.class.getClassLoader());
  		is_open = in.readInt();
  		level = in.readParcelable(Level.class.getClassLoader());
  		total_memo = in.readInt();
  		all_bbs = in.readInt();
  		total_favorite = in.readInt();
  		contact_name = in.readString();
  		contactName = in.readString();
  		remark = in.readString();
  		stay = in.readParcelable(Stay.class.getClassLoader());
  		birthday = in.readString();
  		height = in.readString();
  		weight = in.readString();
  		blood_type = in.readInt();
  		career = in.readString();
  		hobby = in.readString();
  		citycode = in.readString();
  		description = in.readString();
  		avatar_big = in.readString();
  	}


}
