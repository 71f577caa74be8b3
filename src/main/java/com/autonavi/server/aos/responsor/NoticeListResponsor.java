package com.autonavi.server.aos.responsor;

import com.autonavi.love.data.notice.NoticeItem;

import java.util.ArrayList;

/**
 * 获取通知列表
 */
public class NoticeListResponsor extends AosResponsor {
	/**
	 * 返回的通知记录
	 */
	public ArrayList<NoticeItem> notice_list;

}
