/*
 * Response that adds one Friendship, held as profile, to the common status fields.
 */
package com.autonavi.server.aos.responsor;

import com.autonavi.love.data.Friendship;

public class FootprintChangeSwitchResponsor extends AosResponsor {

	public Friendship profile;

}
