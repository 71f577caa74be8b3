/*
 * Queries notices; all its fields are marked @SignedParam. The plain constructor leaves the paging
 * fields as "" and noticeType null. The type constructor presets create time "0", page size "100",
 * direction "0" and isRead 0. The paging constructor leaves noticeType for setNoticeType.
 */
package com.autonavi.server.aos.request;

import android.content.Context;

import com.autonavi.love.net.SignUtil;

@Endpoint(value = "notice/?")
public class NoticeRequest extends ApiRequest {

	
	
	@SignedParam(value = "direction")
	public String direction = "";
	
	@SignedParam(value = "create_time")
	public String createTime = "";
	
	@SignedParam(value = "page_num")
	public String pageNum = "";
	
	@SignedParam(value = "is_read")
	public int  isRead;
	
	@SignedParam(value = "notice_type")
	public String noticeType;

	
	public NoticeRequest(Context context) {
		super(context);
	}
	
	public NoticeRequest(Context context, String noticeType) {
		super(context);
		this.createTime = "0";
		this.pageNum ="100";
		this.direction = "0";
		this.isRead = 0;
		this.noticeType = noticeType;
	}
	
	public NoticeRequest(Context context, String direction, String createTime, String pageNum, int isRead) {
		super(context);
		this.createTime = createTime;
		this.pageNum = pageNum;
		this.direction = direction;
		this.isRead = isRead;
	}
	
	public void setNoticeType(String noticeType) {
		this.noticeType = noticeType;
	}

	@Override
	public String buildUrl() {
		// A null noticeType is signed as "", not "null"; type "2" with the type constructor's
		// presets adds "2001000" after deviceInfo.
		signature = SignUtil.md5Sign(deviceInfo+(noticeType==null?"":noticeType)+direction+createTime+pageNum+isRead);
		return buildQuery(this);
	}
}
