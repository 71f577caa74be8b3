/*
 * Response that adds the favour_users list of Favorite entries to the common fields.
 */
package com.autonavi.server.aos.responsor;

import com.autonavi.love.data.Favorite;

import java.util.ArrayList;

public class BbsVisitorResponsor extends AosResponsor {
	public ArrayList<Favorite> favour_users;
}
