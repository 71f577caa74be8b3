/*
 * Sends a letter that may link a feed. Its fields carry no @Param marks; instead each constructor
 * fills its own name-value list, adding to_uid and body only when they are non-null and feed_id
 * only when it is non-zero, then passes the list to addCommonParams.
 */
package com.autonavi.server.aos.request;

import android.content.Context;

import com.autonavi.love.net.SignUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

@Endpoint(value = "letter/send/?")
public class LetterSendRequest extends ApiRequest {
	public String toUid;
	public long feedId;
	public String body;
	
	/**
	 * This list is filled once, in the constructor, so later changes to the public fields alter
	 * the signature but not these pairs.
	 */
	public List<NameValuePair> params = new ArrayList<NameValuePair>();
	
	public LetterSendRequest(Context context, String toUid, String body) {
		super(context);
		this.toUid = toUid;
		this.body = body;
		if(toUid!=null) params.add(new BasicNameValuePair("to_uid", toUid));
		if(body!=null) params.add(new BasicNameValuePair("body", body));
		if(feedId!=0) params.add(new BasicNameValuePair("feed_id", feedId+""));
		super.addCommonParams(params);
	}
	
	public LetterSendRequest(Context context, String toUid, String body, long feedId) {
		super(context);
		this.toUid = toUid;
		this.feedId = feedId;
		this.body = body;
		if(toUid!=null) params.add(new BasicNameValuePair("to_uid", toUid));
		if(body!=null) params.add(new BasicNameValuePair("body", body));
		if(feedId!=0) params.add(new BasicNameValuePair("feed_id", feedId+""));
		super.addCommonParams(params);
	}

	@Override
	public String buildUrl() {
		// A feedId of 0 adds nothing, in line with the omitted feed_id pair: "u", "hi" and 5 sign
		// "uhi5", and with feedId 0 they sign "uhi".
		signature = SignUtil.md5Sign(toUid + body + (feedId==0?"":feedId));
		return buildQuery(this);
	}

}
