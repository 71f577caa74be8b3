/*
 * Invites a list of uids to a card; buildUrl signs cardId followed by uids.
 */
package com.autonavi.server.aos.request;

import android.content.Context;

import com.autonavi.love.net.SignUtil;

@Endpoint(value = "card/invite/?")
public class CardInviteRequest extends ApiRequest {
	
	@Param(value = "cardID")
	public int cardId;
	
	@Param(value = "uids")
	public String uids;
	
	
	public CardInviteRequest(Context context, int cardId,String uids) {
		super(context);
		this.cardId = cardId;
		this.uids = uids;
	}

	@Override
	public String buildUrl() {
		// An int plus a String joins as text, so cardId 5 and uids "a,b" sign "5a,b".
		signature = SignUtil.md5Sign(cardId+uids);
		return buildQuery(this);
	}

}
