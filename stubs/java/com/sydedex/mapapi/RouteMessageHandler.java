// Stand-in for the map SDK (com.sydedex.mapapi): hears what the user does to a RouteOverlay on the map.
package com.sydedex.mapapi;

/** index is 0 for the start marker and 1 for the end marker. */
public interface RouteMessageHandler {

	void onDrag(MapView mapView, RouteOverlay overlay, int index, GeoPoint pos);

	void onDragBegin(MapView mapView, RouteOverlay overlay, int index, GeoPoint pos);

	void onDragEnd(MapView mapView, RouteOverlay overlay, int index, GeoPoint pos);

	/** eventType 0: the start of step index was tapped. True when handled. */
	boolean onRouteEvent(MapView mapView, RouteOverlay overlay, int eventType, int index);
}
