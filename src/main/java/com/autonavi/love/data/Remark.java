/*
 * Pairs a user ID with the remark name set for that user.
 */
package com.autonavi.love.data;

public class Remark {
	public String uid;// 用户ID
	public String remark;// 备注名

}
