/*
 * Response that adds one NoticeItem, held as invite, to the common status fields.
 */
package com.autonavi.server.aos.responsor;

import com.autonavi.love.data.notice.NoticeItem;

public class InvitationResponsor extends AosResponsor {

	public NoticeItem invite;

}
