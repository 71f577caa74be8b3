/*
 * Response that adds one Friendship, held as friendship, to the common status fields.
 */
package com.autonavi.server.aos.responsor;

import com.autonavi.love.data.Friendship;

public class InvitationDealResponsor extends AosResponsor {

	public Friendship friendship;

}
