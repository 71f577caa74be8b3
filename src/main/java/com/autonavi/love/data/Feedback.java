/*
 * Data holder for a feedback and its reply. Equality and hash look only at feedback_id, so a
 * HashSet or a contains() check treats an updated copy, with a new reply or read flag, as the same
 * entry.
 */
package com.autonavi.love.data;

/**
 * A feedback the user wrote and the reply to it (notice type 1). reply_time is 0 until replied.
 * isRead is kept on the device only. Two copies of one feedback are equal by feedback_id.
 */
public class Feedback {
	public int feedback_id;
	public String body;
	public String reply;
	public long reply_time;
	public boolean isRead;

	@Override
	public boolean equals(Object o) {
		return o instanceof Feedback && ((Feedback) o).feedback_id == feedback_id;
	}

	@Override
	public int hashCode() {
		return feedback_id;
	}
}
