// Stand-in for the map SDK (com.sydedex.mapapi): one step of a Route (a walk, or a drive with no bus).
package com.sydedex.mapapi;

public class Segment {

	final GeoPoint[] shape;
	final String description;
	private final int length;

	Segment(GeoPoint[] shape, String description) {
		this.shape = shape;
		this.description = description;
		int len = 0;
		for (int i = 1; i < shape.length; i++)
			len += CityData.distance(shape[i - 1], shape[i]);
		this.length = len;
	}

	/** Metres. */
	public int getLength() {
		return length;
	}
}
