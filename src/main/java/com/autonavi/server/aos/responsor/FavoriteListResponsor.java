package com.autonavi.server.aos.responsor;

import com.autonavi.love.data.Zfavorite;

import java.util.List;

/**
 * 获取我常去的地点列表
 */

public class FavoriteListResponsor extends AosResponsor {
	/**
	 * 常去的地点列表
	 */
	public List<Zfavorite> favorites;
}
