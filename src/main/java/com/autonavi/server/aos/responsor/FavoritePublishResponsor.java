/*
 * Response that adds a single Favorite, held as favour, to the common fields.
 */
package com.autonavi.server.aos.responsor;

import com.autonavi.love.data.Favorite;

public class FavoritePublishResponsor extends AosResponsor {
	public Favorite favour;
}
