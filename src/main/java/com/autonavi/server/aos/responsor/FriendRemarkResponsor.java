/*
 * Response that adds a remarks list of Remark entries to the common status fields.
 */
package com.autonavi.server.aos.responsor;

import com.autonavi.love.data.Remark;

import java.util.List;

public class FriendRemarkResponsor extends AosResponsor{
	public List<Remark> remarks;
}
