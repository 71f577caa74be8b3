/*
 * Asks for the letter list, paged by update time, direction and page number.
 */
package com.autonavi.server.aos.request;

import android.content.Context;

import com.autonavi.love.net.SignUtil;

@Endpoint(value = "letter/?")
public class LetterListRequest extends ApiRequest {

	@Param(value = "update_time")	public long updateTime;

	@Param(value = "direction")	public int direction;
	
	@Param(value = "page_num")	public int pageNum;
	
	public LetterListRequest(Context context, long update_time, int direction, int page_num) {
		super(context);
		this.updateTime = update_time;
		this.direction = direction;
		this.pageNum = page_num;
	}

	@Override
	public String buildUrl() {
		// The signature input is deviceInfo, then updateTime, direction and pageNum with no
		// separator, so 0, 1 and 20 add "0120".
		signature = SignUtil.md5Sign(deviceInfo + updateTime+ direction+ pageNum);
		return buildQuery(this);
	}

}
