// Stand-in for the map SDK (com.sydedex.mapapi): a point in microdegrees (map coordinates).
package com.sydedex.mapapi;

public class GeoPoint {

	private final long latE6;
	private final long lonE6;

	public GeoPoint(int latE6, int lonE6) {
		this((long) latE6, (long) lonE6);
	}

	public GeoPoint(long latE6, long lonE6) {
		this.latE6 = latE6;
		this.lonE6 = lonE6;
	}

	public int getLatitudeE6() {
		return (int) latE6;
	}

	public int getLongitudeE6() {
		return (int) lonE6;
	}

	public long getlongLatitudeE6() {
		return latE6;
	}

	public long getlongLongitudeE6() {
		return lonE6;
	}
}
