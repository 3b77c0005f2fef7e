/*
 * Serializable record of one check-in: ratings, status and category codes, location, line and
 * stations, trip feedback flags, score, creation time, author and free text. Every field is a
 * plain property read and written through its own getter and setter with no validation, so the
 * ranges in the field list are not enforced here. The user field links each check-in to a User
 * object.
 */
package com.syrolia.chengchebao.model;

import java.io.Serializable;

public class Sign implements Serializable{
/**
 * sign_id
		签到ID，long型
comfort
		舒适度，int型（1-5分）
		以1为公交，3位出租车，5为私家车
feeling
		心情，int型（1-5分）
		3为不好不坏，5为高兴，1为很不高兴
waiting_time
		等车时间，int型，单位分钟 
sign_status
		签到状态，int型
		1：上车，0：下车，2：取消乘坐，
		3：继续等车
category
		签到类型，1为签到，2为涂鸦。int型
loc_type
		通过GPS或用户选择
		选择是1
city_id
		城市
lat_e6
		最近一个车站，纬度，long型
lon_e6		
		最近一个车站，经度，long型
line
		用户乘坐的线路
		签到状态为上车和下车时纳入考虑
		string型
cur_station
		当前车站
		string型
dst_station
		目标车站
		string型
		签到状态为上车和下车时纳入考虑
dst_intro
		目的地描述字段
		推荐，地铁出口/写字楼/广场/
		商城/公交站牌/其它。string型
purpose
		乘坐目的
		string型
traffic_jam（到达时候填好，History时填好）
		是否堵车，int型，1为堵车，0为不堵车
thief（到达时候填小偷，History时把除了小偷之外的填好）
		是否有小偷，int型，1为有小偷，0为没有。
special（过后填写）
		是否有特殊事件，比如彭水事件、
		修路等。int型，1有特殊事件，0
		没有特殊事件。
tags（过后填写）
		车内标签词，如冷气、通风、
		有座位等，string类型
crowded(到达时候填拥挤度，History时把除了拥挤度之外的填好)
		拥挤度。int型，1为不挤、2为很挤、
		3为bmw挤爆了。
score(到达时候会填)
		得分积分,int型
content
	签到内容
        string类型
         */
	private long sign_id;
	private long city_id;
	/**
	 * Number fields start at 0 when unset; for comfort and feeling that lies outside the
	 * documented 1 to 5 scale, and for traffic_jam, thief and special it equals the documented no.
	 */
	private int comfort;
	private int feeling;
	private int waiting_time;
	/**
	 * Holds the documented codes 0 to 3 as a raw int; no constant or check limits it.
	 */
	private int sign_status;
	private int category;
	private int loc_type;
	/**
	 * Station coordinates are longs, the same type as Station.lat_e6 and lon_e6, so values pass
	 * between the two classes without type conversion.
	 */
	private long lat_e6;
	private long lon_e6;
	/**
	 * Per the field list, line and dst_station matter only for getting-on and getting-off
	 * check-ins, yet the class stores them for every status.
	 */
	private String line;
	private String dst_station;
	private String cur_station;
	private String dst_intro;
	private String purpose;
	private int traffic_jam;
	private int thief;
	private int special;
	private String tags;
	private int crowded;
	private int score;
	/**
	 * Creation time is kept as an unparsed String, unlike the Date fields in Route.
	 */
	private String created_time;
	/**
	 * Holds a reference to the author's User object; setUser stores it as given.
	 */
	private User user;
	private String content;
	public long getSign_id() {
		return sign_id;
	}
	public void setSign_id(long sign_id) {
		this.sign_id = sign_id;
	}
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
	public String getCreated_time() {
		return created_time;
	}
	public void setCreated_time(String created_time) {
		this.created_time = created_time;
	}
	public User getUser() {
		return user;
	}
	public void setUser(User user) {
		this.user = user;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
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
	
}
