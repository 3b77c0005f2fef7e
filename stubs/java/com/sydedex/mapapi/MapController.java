// Stand-in for the map SDK (com.sydedex.mapapi): moves and zooms a MapView.
package com.sydedex.mapapi;

public class MapController {

	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public int setZoom(int zoom) {
		return mapView.setZoom(zoom);
	}

	public boolean zoomIn() {
		int z = mapView.getZoomLevel();
		return mapView.setZoom(z + 1) != z;
	}

	public boolean zoomOut() {
		int z = mapView.getZoomLevel();
		return mapView.setZoom(z - 1) != z;
	}

	public void setCenter(GeoPoint point) {
		mapView.setCenter(point);
	}
}
