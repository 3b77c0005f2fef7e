/*
 * Holds the fields of a registration request.
 */
package com.syrolia.chengchebao.cond;

/**
 * Registration form: sex is "m", "f" or "n"; city_id is a cities.city_id.
 */
public class UserRegister {
	private String email;
	private String pwd;
	private String username;
	private String sex;
	/**
	 * Through HttpHelper.toParam a value of 0 is left out unless putZero is true, but -1 (the id
	 * of a City never loaded) is sent.
	 */
	private long city_id;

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

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public long getCity_id() {
		return city_id;
	}

	public void setCity_id(long city_id) {
		this.city_id = city_id;
	}
}
