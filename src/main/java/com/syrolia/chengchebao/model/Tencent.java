/*
 * Holds a linked account's user id, access token and token secret; the id starts at -1 until
 * setTencent_userid is called, and both strings start null.
 */
package com.syrolia.chengchebao.model;

public class Tencent {
//	tencent_userid
//	QQ用户id
//	tencent_access_token
//	QQ token
//	tencent_access_secret
//	QQ tokenSecret
	private long tencent_userid = -1;
	private String tencent_access_token;
	private String tencent_access_secret;
	
	public long getTencent_userid() {
		return tencent_userid;
	}
	public void setTencent_userid(long tencent_userid) {
		this.tencent_userid = tencent_userid;
	}
	public String getTencent_access_token() {
		return tencent_access_token;
	}
	public void setTencent_access_token(String tencent_access_token) {
		this.tencent_access_token = tencent_access_token;
	}
	public String getTencent_access_secret() {
		return tencent_access_secret;
	}
	public void setTencent_access_secret(String tencent_access_secret) {
		this.tencent_access_secret = tencent_access_secret;
	}
	
	
	
}
