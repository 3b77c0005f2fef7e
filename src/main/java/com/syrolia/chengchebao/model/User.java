/*
 * A plain Serializable bean for a user's profile and travel totals.
 */
package com.syrolia.chengchebao.model;

import java.io.Serializable;

/**
 * The signed-in user or another user as the server sends it. total_mileage is in metres and
 * total_travel_time in seconds.
 */
public class User implements Serializable {
	/**
	 * No serialVersionUID is declared, so changing the fields changes the one Java computes, and
	 * copies serialised earlier can no longer be read back.
	 */
	private long user_id;
	private String username;
	private String email;
	private String photo_url;
	private String sex;
	private long city_id;
	private int score;
	/**
	 * An int of metres holds up to about 2,147,483 km. 12500 is 12.5 km, which
	 * Utils.formatDecimal(12500 / 1000.0) shows as "12.5".
	 */
	private int total_mileage;
	/**
	 * In seconds: 3725 is 1 h 2 min 5 s.
	 */
	private int total_travel_time;

	public long getUser_id() {
		return user_id;
	}
	public void setUser_id(long user_id) {
		this.user_id = user_id;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getPhoto_url() {
		return photo_url;
	}
	public void setPhoto_url(String photo_url) {
		this.photo_url = photo_url;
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
	public int getScore() {
		return score;
	}
	public void setScore(int score) {
		this.score = score;
	}
	public int getTotal_mileage() {
		return total_mileage;
	}
	public void setTotal_mileage(int total_mileage) {
		this.total_mileage = total_mileage;
	}
	public int getTotal_travel_time() {
		return total_travel_time;
	}
	public void setTotal_travel_time(int total_travel_time) {
		this.total_travel_time = total_travel_time;
	}
}
