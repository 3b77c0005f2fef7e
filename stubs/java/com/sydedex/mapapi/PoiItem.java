// Stand-in for the map SDK (com.sydedex.mapapi): one place found by PoiSearch.
package com.sydedex.mapapi;

public class PoiItem {

	private final GeoPoint point;
	private final String title;
	private final String snippet;

	PoiItem(GeoPoint point, String title, String snippet) {
		this.point = point;
		this.title = title;
		this.snippet = snippet;
	}

	public GeoPoint getPoint() {
		return point;
	}

	public String getTitle() {
		return title;
	}

	/** The address, or null when the data set gives none. */
	public String getSnippet() {
		return snippet;
	}
}
