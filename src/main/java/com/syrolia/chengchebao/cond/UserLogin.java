/*
 * Holds the login name or email and the password for a login request.
 */
package com.syrolia.chengchebao.cond;

/**
 * Login form; email may also hold the user name.
 */
public class UserLogin {
	private String email;
	private String pwd;

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPwd() {
		return pwd;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}
}
