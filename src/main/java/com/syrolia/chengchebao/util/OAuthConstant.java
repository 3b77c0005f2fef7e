/*
 * A process-wide singleton that holds the request token, the access token and the OAuth object
 * between the steps of an authorisation. Nothing is written to storage, so a killed process loses
 * a binding in progress.
 */
package com.syrolia.chengchebao.util;

import com.tencent.weibo.beans.OAuth;

import weibo4android.http.AccessToken;
import weibo4android.http.RequestToken;

/**
 * Keeps the OAuth state of a Weibo binding between starting it and the callback that finishes it.
 */
public class OAuthConstant {

	private static OAuthConstant instance = null;

	private RequestToken requestToken;
	private AccessToken accessToken;
	private OAuth oAuth = new OAuth();

	/**
	 * synchronized, so two threads calling it at the same time get the same instance.
	 */
	public static synchronized OAuthConstant getInstance() {
		if (instance == null) {
			instance = new OAuthConstant();
		}
		return instance;
	}

	public RequestToken getRequestToken() {
		return requestToken;
	}

	public void setRequestToken(RequestToken requestToken) {
		this.requestToken = requestToken;
	}

	public void setAccessToken(AccessToken accessToken) {
		this.accessToken = accessToken;
	}

	public OAuth getOAuth() {
		return oAuth;
	}
}
