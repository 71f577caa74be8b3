/*
 * Response that adds a Version object, new_version, to the common status fields.
 */
package com.autonavi.server.aos.responsor;

import com.autonavi.love.data.Version;

public class AppInitResponsor extends AosResponsor {
	/**
	 * 升级信息 客户端新版的版本信息
	 */
	public Version new_version;
}
