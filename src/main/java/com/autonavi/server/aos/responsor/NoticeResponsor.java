/*
 * Generic response whose notice_list element type is chosen by the caller through T.
 */
package com.autonavi.server.aos.responsor;

import java.util.ArrayList;

public class NoticeResponsor<T> extends AosResponsor {
	public ArrayList<T> notice_list;
}
