/*
 * Response that adds the memo_list of Memo entries to the common status fields.
 */
package com.autonavi.server.aos.responsor;

import com.autonavi.love.data.Memo;

import java.util.ArrayList;

public class MemoListResponsor extends AosResponsor {
	public ArrayList<Memo> memo_list;
}
