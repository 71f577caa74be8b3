/*
 * Response that adds the dialog_list of LetterListitem entries to the common status fields.
 */
package com.autonavi.server.aos.responsor;

import com.autonavi.love.data.LetterListitem;

import java.util.ArrayList;

public class LetterListResponsor extends AosResponsor {
	public ArrayList<LetterListitem> dialog_list;
}
