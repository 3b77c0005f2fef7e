/*
 * Serializable description of one stop: its line, name, direction, sequence number, optional
 * supplement, two coordinate pairs, distance, city and location type. toString gives the label to
 * show, appending the supplement in brackets when there is one.
 */
package com.syrolia.chengchebao.model;

import java.io.Serializable;

public class Station implements Serializable{
	/**
	 *  
	 * station					车站名，string型
	 * lat_e6					纬度，long型
	 * lon_e6					经度，long型
	 * seq						站点顺序号，int型。
	 * 							“走到第几站啦”，根据站点序号来判断
	 * direction				1:上行；0：下行
	 * 
	 */
	private String line;
	private String station;
	/**
	 * An int code here, whereas Line stores direction as a String, so the two need converting
	 * before they can be compared.
	 */
	private int direction;
	private int seq;
	private String supplement;
	private long lat_e6;
	private long lon_e6;
	private long g_lat_e6;
	private long g_lon_e6;
	
	
	private int distance;
	
	public String getLine() {
		return line;
	}
	public String getStation() {
		return station;
	}
	public int getDirection() {
		return direction;
	}
	public int getSeq() {
		return seq;
	}
	public String getSupplement() {
		return supplement;
	}
	public long getLat_e6() {
		return lat_e6;
	}
	public long getLon_e6() {
		return lon_e6;
	}
	public void setLine(String line) {
		this.line = line;
	}
	public void setStation(String station) {
		this.station = station;
	}
	public void setDirection(int direction) {
		this.direction = direction;
	}
	public void setSeq(int seq) {
		this.seq = seq;
	}
	public void setSupplement(String supplement) {
		this.supplement = supplement;
	}
	public void setLat_e6(long lat_e6) {
		this.lat_e6 = lat_e6;
	}
	public void setLon_e6(long lon_e6) {
		this.lon_e6 = lon_e6;
	}
	public long getCity_id() {
		return city_id;
	}
	public void setCity_id(long city_id) {
		this.city_id = city_id;
	}
	public int getDistance() {
		return distance;
	}
	public void setDistance(int distance) {
		this.distance = distance;
	}
	public String toString(){
		// Example: name "Central" with supplement "North Gate" gives "Central(North Gate)"; a null
		// or empty supplement gives "Central" alone.
		return (supplement == null || "".equals(supplement))?station:station+"("+supplement+")";
	}
	public int getLoc_type() {
		return loc_type;
	}
	public void setLoc_type(int loc_type) {
		this.loc_type = loc_type;
	}
	/**
	 * Declared below the methods but an ordinary instance field, defaulting to 0 like the others
	 * until set.
	 */
	private long city_id;
	private int loc_type;
	
	
	public long getG_lat_e6() {
		return g_lat_e6;
	}
	public void setG_lat_e6(long g_lat_e6) {
		this.g_lat_e6 = g_lat_e6;
	}
	public long getG_lon_e6() {
		return g_lon_e6;
	}
	public void setG_lon_e6(long g_lon_e6) {
		this.g_lon_e6 = g_lon_e6;
	}
}
