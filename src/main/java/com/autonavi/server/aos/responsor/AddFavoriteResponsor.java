/*
 * Response that adds one Zfavorite to the common AosResponsor status fields.
 */
package com.autonavi.server.aos.responsor;

import com.autonavi.love.data.Zfavorite;

public class AddFavoriteResponsor extends AosResponsor {
	public Zfavorite favorite;
}
