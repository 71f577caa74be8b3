/*
 * Builds the URL for account requests from the subclass's own annotated public fields, read by
 * reflection. The subclass's @Endpoint path is appended to the server URL, each field becomes a
 * query parameter, and the common parameters follow. The whole query is then DES-encrypted into
 * one q parameter, unless encryption is switched off. Subclasses set their fields and signature in
 * buildUrl, then pass themselves to buildQuery.
 */
package com.autonavi.server.aos.account;

import android.content.Context;
import android.text.TextUtils;

import com.autonavi.love.util.DesCipher;
import com.autonavi.server.aos.request.ApiRequest;
import com.autonavi.server.aos.request.Endpoint;
import com.autonavi.server.aos.request.Param;
import com.autonavi.server.aos.request.SignedParam;
import com.autonavi.server.aos.serverkey;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AccountRequest extends ApiRequest {

	/**
	 * Per-instance switch, on by default. When false, the query is appended as plain text instead
	 * of as q=<encrypted value>.
	 */
	public final AtomicBoolean encryptEnabled = new AtomicBoolean(true);

	public AccountRequest(Context context) {
		super(context);
	}

	@Override
	protected String buildQuery(Object object) {
		// The class must carry @Endpoint, because point.value() below is read without a null
		// check. getFields returns public fields, inherited ones included, in no guaranteed order,
		// so parameter order can vary between runs.
		Class<?> Klass = object.getClass();
		Field[] fields = Klass.getFields();

		StringBuffer buff = new StringBuffer(getServerUrl());
		StringBuffer query = new StringBuffer();

		try {
			Endpoint point = (Endpoint) Klass.getAnnotation(Endpoint.class);
			buff.append(point.value());

			for (Field field : fields) {
				if (field.isAnnotationPresent(Param.class)) {
					Param p = field.getAnnotation(Param.class);
					String value = (field.getType() == String.class) ? encodeValue(String
							.valueOf(field.get(object)))
							: String.valueOf(field.get(object));
					// Every parameter starts with &, so with an endpoint such as
					// account/register/? the plain URL reads …account/register/?&phone_number=…
					// followed by the common parameters.
					query.append("&").append(p.value()).append("=")
							.append(value);
				} else if (field.isAnnotationPresent(SignedParam.class)) {
					// optional parameter: left out when empty
					SignedParam p = field.getAnnotation(SignedParam.class);
					String value;
					if (field.getType() == String.class) {
						Object v = field.get(object);
						if (v == null) {
							value = "";
						} else {
							value = encodeValue(String.valueOf(v));
						}
					} else {
						value = String.valueOf(field.get(object));
					}

					// Optional parameters whose value is null or empty are left out entirely
					// rather than sent as key= with nothing after it.
					if (!TextUtils.isEmpty(value)) {
						query.append("&").append(p.value()).append("=")
								.append(value);
					}
				}
			}
			query.append(getCommonParams());
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		}

        String afterEnc = "";
        try {
            String ss = query.toString();
            if (encryptEnabled.get()) {
                // The whole query string is encrypted with the key from serverkey, Base64-encoded
                // and passed through encodeValue. Because endpoints end in ?, the URL becomes
                // …/?q=<value>. Any exception in this block falls back to the unencrypted query.
                ss = encodeValue(DesCipher.getInstance(serverkey.getSsoKey()).encryptToBase64(ss));
                afterEnc = "q=" + ss;
            } else {
                afterEnc = ss;
            }
        } catch (Exception e) {
            afterEnc = query.toString();
        }

		return buff.append(afterEnc).toString();
	}
}
