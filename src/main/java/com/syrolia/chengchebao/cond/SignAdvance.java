/*
 * Mutable bean carrying every field that Sign has, plus a content string, a tags string and a set
 * of int fields: crowded, score, traffic_jam, thief, special, comfort, feeling and waiting_time.
 * Every field is private and reached only through a getter and setter pair that store and return
 * the value with no checks or derived state. Numeric fields default to zero and strings to null,
 * except purpose, which starts empty.
 */
package com.syrolia.chengchebao.cond;

public class SignAdvance {
	private long city_id;
	private int loc_type;
	private int category;
	private int sign_status;
	private long lat_e6;
	private long lon_e6;
	/**
	 * Extra text field that Sign does not have; it is null until setContent runs.
	 */
	private String content;
	private int permission;

	public long getCity_id() {
		return city_id;
	}

	public void setCity_id(long city_id) {
		this.city_id = city_id;
	}

	public int getLoc_type() {
		return loc_type;
	}

	public void setLoc_type(int loc_type) {
		this.loc_type = loc_type;
	}

	public int getCategory() {
		return category;
	}

	public void setCategory(int category) {
		this.category = category;
	}

	public int getPermission() {
		return permission;
	}

	public void setPermission(int permission) {
		this.permission = permission;
	}

	public int getSign_status() {
		return sign_status;
	}

	public void setSign_status(int sign_status) {
		this.sign_status = sign_status;
	}

	public long getLat_e6() {
		return lat_e6;
	}

	public void setLat_e6(long lat_e6) {
		this.lat_e6 = lat_e6;
	}

	public long getLon_e6() {
		return lon_e6;
	}

	public void setLon_e6(long lon_e6) {
		this.lon_e6 = lon_e6;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getLine() {
		return line;
	}

	public void setLine(String line) {
		this.line = line;
	}

	public String getDst_station() {
		return dst_station;
	}

	public void setDst_station(String dst_station) {
		this.dst_station = dst_station;
	}

	public String getCur_station() {
		return cur_station;
	}

	public void setCur_station(String cur_station) {
		this.cur_station = cur_station;
	}

	public String getDst_intro() {
		return dst_intro;
	}

	public void setDst_intro(String dst_intro) {
		this.dst_intro = dst_intro;
	}

	public String getPurpose() {
		return purpose;
	}

	public void setPurpose(String purpose) {
		this.purpose = purpose;
	}

	public int getCrowded() {
		return crowded;
	}

	public void setCrowded(int crowded) {
		this.crowded = crowded;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public int getTraffic_jam() {
		return traffic_jam;
	}

	public void setTraffic_jam(int traffic_jam) {
		this.traffic_jam = traffic_jam;
	}

	public int getThief() {
		return thief;
	}

	public void setThief(int thief) {
		this.thief = thief;
	}

	public int getSpecial() {
		return special;
	}

	public void setSpecial(int special) {
		this.special = special;
	}

	public String getTags() {
		return tags;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public int getComfort() {
		return comfort;
	}

	public int getFeeling() {
		return feeling;
	}

	public void setComfort(int comfort) {
		this.comfort = comfort;
	}

	public void setFeeling(int feeling) {
		this.feeling = feeling;
	}

	public int getWaiting_time() {
		return waiting_time;
	}

	public void setWaiting_time(int waiting_time) {
		this.waiting_time = waiting_time;
	}

	/**
	 * These fields are declared after the accessors; where they sit has no effect, and each still
	 * starts at Java's default for its type.
	 */
	private String line;
	private String dst_station;
	private String cur_station;
	private String dst_intro;
	/**
	 * The only string field with an initializer, so getPurpose on a fresh instance returns an
	 * empty string rather than null; setPurpose(null) still stores null.
	 */
	private String purpose = "";
	/**
	 * The int fields from here down have no initializer and read 0 until set; nothing here limits
	 * them to a range.
	 */
	private int crowded;
	private int score;
	private int traffic_jam;
	private int thief;
	private int special;
	private String tags;
	private int comfort;
	private int feeling;
	private int waiting_time;
	public long getSign_id() {
		return sign_id;
	}

	public void setSign_id(long sign_id) {
		this.sign_id = sign_id;
	}

	/**
	 * Declared last, after its accessors; it is 0 until setSign_id runs.
	 */
	private long sign_id;
}
