/*
 * Response that adds the letters list of Letter entries to the common status fields.
 */
package com.autonavi.server.aos.responsor;

import com.autonavi.love.data.Letter;

import java.util.ArrayList;

public class GetMyLetterResponsor extends AosResponsor {

	public ArrayList<Letter> letters;
}
