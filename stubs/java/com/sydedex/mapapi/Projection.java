// Stand-in for the map SDK (com.sydedex.mapapi): maps points to a MapView's pixels, linearly around its centre.
package com.sydedex.mapapi;

import android.graphics.Point;

public class Projection {

	private final MapView mapView;

	Projection(MapView mapView) {
		this.mapView = mapView;
	}

	/** Pixels per degree of longitude: the world is 256 pixels wide at zoom 0. */
	private double scale() {
		return 256.0 * (1 << mapView.getZoomLevel()) / 360.0;
	}

	/** A degree of latitude is longer on screen than one of longitude by 1/cos(latitude). */
	private double latScale() {
		return scale() / Math.cos(Math.toRadians(mapView.getMapCenter().getlongLatitudeE6() / 1E6));
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null)
			out = new Point();
		GeoPoint c = mapView.getMapCenter();
		out.x = (int) Math.round(mapView.getWidth() / 2.0 + (in.getlongLongitudeE6() - c.getlongLongitudeE6()) / 1E6 * scale());
		out.y = (int) Math.round(mapView.getHeight() / 2.0 - (in.getlongLatitudeE6() - c.getlongLatitudeE6()) / 1E6 * latScale());
		return out;
	}

	public GeoPoint fromPixels(int x, int y) {
		GeoPoint c = mapView.getMapCenter();
		long lon = c.getlongLongitudeE6() + Math.round((x - mapView.getWidth() / 2.0) / scale() * 1E6);
		long lat = c.getlongLatitudeE6() - Math.round((y - mapView.getHeight() / 2.0) / latScale() * 1E6);
		return new GeoPoint(lat, lon);
	}
}
