/*
 * Holds a point in microdegrees, a city and a search window for a nearby-station query.
 */
package com.syrolia.chengchebao.cond;

/**
 * Query for stations near a point: distance in metres, count per page, cursor the paging offset.
 */
public class StationNearby {
	private int loc_type;
	/**
	 * In microdegrees, as Utils.toE6 gives them: 31.2345678 degrees becomes 31234567.
	 */
	private long lat_e6;
	private long lon_e6;
	/**
	 * Through HttpHelper.toParam, a city_id of 0 is left out unless putZero is true. So is a point
	 * on the equator or the prime meridian, where lat_e6 or lon_e6 is 0.
	 */
	private long city_id;
	private int distance;
	private int count;
	private int cursor;

	public int getLoc_type() {
		return loc_type;
	}

	public void setLoc_type(int loc_type) {
		this.loc_type = loc_type;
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

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public int getCursor() {
		return cursor;
	}

	public void setCursor(int cursor) {
		this.cursor = cursor;
	}
}
