/*
 * Response that adds the notice_list of Feedback entries to the common status fields.
 */
package com.autonavi.server.aos.responsor;

import com.autonavi.love.data.Feedback;

import java.util.ArrayList;

public class FeedbackUnreadResponsor extends AosResponsor{
	public ArrayList<Feedback> notice_list;
}
