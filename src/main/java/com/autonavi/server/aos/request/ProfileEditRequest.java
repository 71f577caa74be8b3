/*
 * Edits a user's profile; each field is tagged with its parameter name, starts from a default and
 * is changed through its own setter. The setters only assign their field, so they can be called in
 * any order before buildUrl.
 */
package com.autonavi.server.aos.request;

import android.content.Context;

import com.autonavi.love.net.SignUtil;

@Endpoint(value = "account/edit_profile/?")
public class ProfileEditRequest extends ApiRequest {
	
	@Param(value = "nickname")
	public String nickname = "";
	
	/**
	 * gender is the only field here whose default is not empty.
	 */
	@Param(value = "gender")
	public String gender = "男";
	
	@Param(value = "description")
	public String description = "";
	
	@Param(value = "citycode")
	public String citycode = "";
	
	@Param(value = "career")
	public String career = "";
	
	@Param(value = "blood_type")
	public String bloodType = "";
	
	@Param(value = "weight")
	public String weight = "";
	
	@Param(value = "height")
	public String height = "";
	
	@Param(value = "birthday")
	public String birthday = "";
	
	public ProfileEditRequest(Context context) {
		super(context);
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setCitycode(String citycode) {
		this.citycode = citycode;
	}

	public void setCareer(String career) {
		this.career = career;
	}

	public void setBloodType(String bloodType) {
		this.bloodType = bloodType;
	}

	public void setWeight(String weight) {
		this.weight = weight;
	}

	public void setHeight(String height) {
		this.height = height;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	@Override
	public String buildUrl() {
		// The signed text is the empty string, so none of the profile fields set through the
		// setters is part of the signature input.
		signature = SignUtil.md5Sign("");
		return buildQuery(this);
	}

}
