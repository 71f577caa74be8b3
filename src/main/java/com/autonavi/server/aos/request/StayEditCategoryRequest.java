/*
 * Changes a stay's category and remark.
 */
package com.autonavi.server.aos.request;

import android.content.Context;

import com.autonavi.love.net.SignUtil;

@Endpoint(value = "stay/edit_category/?")
public class StayEditCategoryRequest extends ApiRequest {
	
	@Param(value = "stay_id")
	public long stayId;
	
	@SignedParam(value = "category_id")
	public int categoryId;
	
	@SignedParam(value = "remark")
	public String remark;
	
	@SignedParam(value = "ixnoria_id")
	public String alohaId;
	
	public StayEditCategoryRequest(Context context, long stayId, int categoryId, String remark, String alohaId) {
		super(context);
		this.stayId = stayId;
		this.categoryId = categoryId;
		this.remark = remark;
		this.alohaId = alohaId;
	}

	@Override
	public String buildUrl() {
		// A categoryId of -1 is left out of the signed text: stayId 9, remark "r" and alohaId "a"
		// sign "9ra" with -1 and "93ra" with category 3.
		signature = SignUtil.md5Sign(""+stayId+(categoryId==-1?"":categoryId)+remark+alohaId);
		return buildQuery(this);
	}

}
