/*
 * Holds an update package URL, its description and an update type.
 */
package com.autonavi.love.data;

public class Version {
	public String PackageURL;
	public String UpdateDesc;
	public String div;
	public int type;// 更新包类型
}
