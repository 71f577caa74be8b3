/*
 * Lookup request whose signature covers the whole phoneNumbers string. It extends ApiRequest
 * directly, so AccountRequest's encryption switch does not apply, and phoneNumbers carries no
 * @Param annotation.
 */
package com.autonavi.server.aos.account;

import android.content.Context;

import com.autonavi.love.net.SignUtil;
import com.autonavi.server.aos.request.ApiRequest;
import com.autonavi.server.aos.request.Endpoint;

@Endpoint(value = "account/contacts_lookup/?")
public class ContactsLookup extends ApiRequest {

	public String phoneNumbers;

	public ContactsLookup(Context context, String phoneNumbers) {
		super(context);
		this.phoneNumbers = phoneNumbers;
	}

	@Override
	public String buildUrl() {
		signature = SignUtil.md5Sign(phoneNumbers);
		return buildQuery((Object) this);
	}

}
