// Stand-in for the Tencent Weibo SDK (com.tencent.weibo): the OAuth state of one sign-in (not rebuilt).
package com.tencent.weibo.beans;

public class OAuth {

	/** 0 success, 1 request-token failure, 2 access-token failure. */
	private int status = 0;
	private String oauth_token = "";
	private String oauth_token_secret = "";
	private String oauth_verifier = "";
	private String oauth_callback = "null";

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getOauth_token() {
		return oauth_token;
	}

	public void setOauth_token(String oauth_token) {
		this.oauth_token = oauth_token;
	}

	public String getOauth_token_secret() {
		return oauth_token_secret;
	}

	public void setOauth_token_secret(String oauth_token_secret) {
		this.oauth_token_secret = oauth_token_secret;
	}

	public String getOauth_verifier() {
		return oauth_verifier;
	}

	public void setOauth_verifier(String oauth_verifier) {
		this.oauth_verifier = oauth_verifier;
	}

	public String getOauth_callback() {
		return oauth_callback;
	}

	public void setOauth_callback(String oauth_callback) {
		this.oauth_callback = oauth_callback;
	}
}
