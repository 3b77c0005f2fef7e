/*
 * Serializable set of search parameters: named start and end places with their coordinates, a bus
 * line and the time of the previous request, all set and read through plain accessors.
 */
package com.syrolia.chengchebao.model;

import java.io.Serializable;

public class Search implements Serializable {
	/**
	 * start_place
	 *起始地位名，string型
	 * start_lat
	 *起始点位的纬度，long型
	 * start_lng
	 *起始点位的经度，long型
	 * end_place
	 *终点的地名，string型
	 * end_lat
	 *终点的纬度，long型
	 * end_lng
	 *终点的经度，long型
	 * line
	 *公交线路
	 * last_update_time
	 *上次请求时间戳
	 *string型
     */
	private String start_place;
	/**
	 * Coordinates are held as long integers, not floating point, matching the long type given in
	 * the list above.
	 */
	private long start_lat;
	private long start_lng;
	private String end_place;
	private long end_lat;
	private long end_lng;
	private String line;
	/**
	 * Kept as a String, as documented above; this class neither parses nor checks it.
	 */
	private String last_update_time;
	public String getLine() {
		return line;
	}
	public String getStart_place() {
		return start_place;
	}
	public long getStart_lat() {
		return start_lat;
	}
	public long getStart_lng() {
		return start_lng;
	}
	public String getEnd_place() {
		return end_place;
	}
	public long getEnd_lat() {
		return end_lat;
	}
	public long getEnd_lng() {
		return end_lng;
	}
	public void setLine(String line) {
		this.line = line;
	}
	public void setStart_place(String start_place) {
		this.start_place = start_place;
	}
	public void setStart_lat(long start_lat) {
		this.start_lat = start_lat;
	}
	public void setStart_lng(long start_lng) {
		this.start_lng = start_lng;
	}
	public void setEnd_place(String end_place) {
		this.end_place = end_place;
	}
	public void setEnd_lat(long end_lat) {
		this.end_lat = end_lat;
	}
	public void setEnd_lng(long end_lng) {
		this.end_lng = end_lng;
	}
	public String getLast_update_time() {
		return last_update_time;
	}
	public void setLast_update_time(String last_update_time) {
		this.last_update_time = last_update_time;
	}
	
	
}
