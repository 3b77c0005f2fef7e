/*
 * Holds a linked account's user id, access token and token secret; the id starts at -1, so a -1
 * shows it was never set, and both strings start null.
 */
package com.syrolia.chengchebao.model;

public class Sina {
//	sina_userid
//	微博用户id
//	sina_access_token
//	微博token
//	sina_access_secret
//	微博tokenSecret
	private long sina_userid = -1;
	private String sina_access_token;
	private String sina_access_secret;
	public long getSina_userid() {
		return sina_userid;
	}
	public void setSina_userid(long sina_userid) {
		this.sina_userid = sina_userid;
	}
	public String getSina_access_token() {
		return sina_access_token;
	}
	public void setSina_access_token(String sina_access_token) {
		this.sina_access_token = sina_access_token;
	}
	public String getSina_access_secret() {
		return sina_access_secret;
	}
	public void setSina_access_secret(String sina_access_secret) {
		this.sina_access_secret = sina_access_secret;
	}
	
	
}
