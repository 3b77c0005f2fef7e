// Stand-in for the Tencent Weibo SDK (com.tencent.weibo): OAuth sign-in is not rebuilt; tokens are made here.
package com.tencent.weibo.utils;

import java.util.UUID;

import com.tencent.weibo.beans.OAuth;

public class OAuthClient {

	/** Hands out a request token; status 1 when no callback was given. */
	public OAuth requestToken(OAuth oauth) throws Exception {
		if (oauth.getOauth_callback() == null || oauth.getOauth_callback().length() == 0) {
			oauth.setStatus(1);
			return oauth;
		}
		oauth.setOauth_token(UUID.randomUUID().toString().replace("-", ""));
		oauth.setOauth_token_secret(UUID.randomUUID().toString().replace("-", ""));
		oauth.setStatus(0);
		return oauth;
	}

	/** Trades the request token and verifier for an access token; status 2 when either is missing. */
	public OAuth accessToken(OAuth oauth) throws Exception {
		if (isEmpty(oauth.getOauth_token()) || isEmpty(oauth.getOauth_verifier())) {
			oauth.setStatus(2);
			return oauth;
		}
		oauth.setOauth_token(oauth.getOauth_token() + oauth.getOauth_verifier());
		oauth.setStatus(0);
		return oauth;
	}

	private static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
