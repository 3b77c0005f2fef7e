/*
 * A plain bean for one city row.
 */
package com.syrolia.chengchebao.model;

/**
 * A row of the cities table. city_id stays -1 until it is set, so an empty lookup reads as "no
 * city". toString gives the name, which is what the spinners show.
 */
public class City {
	private long city_id = -1;
	private String name;
	private String tel_code;
	/**
	 * Used as a plain int; its values are not read anywhere here.
	 */
	private int flag;
	private long lat;
	private long lon;

	public long getCity_id() {
		return city_id;
	}
	public void setCity_id(long city_id) {
		this.city_id = city_id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getTel_code() {
		return tel_code;
	}
	public void setTel_code(String tel_code) {
		this.tel_code = tel_code;
	}
	public int getFlag() {
		return flag;
	}
	public void setFlag(int flag) {
		this.flag = flag;
	}
	public long getLat() {
		return lat;
	}
	public void setLat(long lat) {
		this.lat = lat;
	}
	public long getLon() {
		return lon;
	}
	public void setLon(long lon) {
		this.lon = lon;
	}

	@Override
	public String toString() {
		// Returns name unchanged, so a City whose name was never set gives null.
		return name;
	}
}
