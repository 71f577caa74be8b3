/*
 * Sends API calls to one shared base URL, which is chosen by setDomain and is the same for every
 * client. request appends the path to that URL, adds the session's userId and token to the
 * caller's bundle, and passes the work to HttpUtil.request. setDomain must run before request;
 * otherwise the URL stays null and nothing is sent.
 */
package com.ixnoria.sdk.network;

import android.os.Bundle;

import com.ixnoria.sdk.core.EngineFacade.ServerDomain;
import com.ixnoria.sdk.core.SessionInfo;
import com.ixnoria.sdk.logging.Logger;

import java.io.IOException;
import java.net.MalformedURLException;

public class ApiClient {


	/**
	 * Static, so it is shared by every client. It stays null until setDomain is given a listed
	 * domain, and an unlisted domain keeps the previous value. When the system property
	 * ixnoria.api.url is set, setDomain takes that URL instead, whatever the domain.
	 */
	private static String baseUrl = null;

	public static void setDomain( ServerDomain domain ) {
		String overrideUrl = System.getProperty("ixnoria.api.url");
		if (overrideUrl != null) {
			baseUrl = overrideUrl;
			return;
		}
		if (domain == ServerDomain.A_CLUSTER) {
			baseUrl = "https://a.sdkservice.example/api";
		} else if (domain == ServerDomain.AMAP_CLUSTER) {
			baseUrl = "https://sdkservice.amap.example/api";
		} else if (domain == ServerDomain.WWW_CLUSTER) {
			baseUrl = "https://www.sdkservice.example/api";
		} else if (domain == ServerDomain.B_CLUSTER) {
			baseUrl = "https://b.sdkservice.example/api";
		} else if (domain == ServerDomain.C_CLUSTER) {
			baseUrl = "https://c.sdkservice.example/api";
		} else if (domain == ServerDomain.D_CLUSTER) {
			baseUrl = "https://d.sdkservice.example/api";
		} else if (domain == ServerDomain.E_CLUSTER) {
			baseUrl = "https://e.sdkservice.example/api";
		}else if (domain == ServerDomain.DEV_CLUSTER){
			baseUrl = "http://192.168.2.47:8088/api";
		}
	}

	protected SessionInfo session;

	public ApiClient() {

	}

	public ApiClient(SessionInfo session) {
		this.session = session;
	}

	public String request(String path, Bundle parameters, String httpMethod) throws MalformedURLException, IOException, NullPointerException {
		String result;

		// With no base URL, HttpUtil.request gets a null URL and throws NullPointerException when
		// it first uses it; this method declares that exception.
		if (baseUrl == null) {
			Logger.logError("ALNetwork" , "Domain is not set. Please choose a proper domain by calling Ixnoria.setDomain(ALDomain domain)");
			result = HttpUtil.request(null , httpMethod, parameters);
		} else {
			// This changes the caller's bundle before the URL is built, so the same bundle later
			// holds userId and token.
			addSessionParams(parameters);
			String urlStr = baseUrl;

			// Plain concatenation, for example "<base>/api" plus "/user/" gives
			// "<base>/api/user/". A null path sends the request to the base URL itself.
			if (path != null) {
				urlStr += path;
			}

			result = HttpUtil.request(urlStr,httpMethod, parameters);
		}

		return result;
	}

	/**
	 * Without a session the bundle is left unchanged. With a session, a null bundle throws
	 * NullPointerException.
	 */
	public void addSessionParams(Bundle parameters ) {
		if (session != null) {
			parameters.putString("userId", String.valueOf(session.userId));
			parameters.putString("token", session.token);

		}
	}

}
