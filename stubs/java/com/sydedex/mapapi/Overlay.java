// Stand-in for the map SDK (com.sydedex.mapapi): something a MapView draws over the map and offers taps to.
package com.sydedex.mapapi;

import android.graphics.Canvas;
import android.view.MotionEvent;

public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** Returns true to be drawn again soon (an animation); the map redraws only on change here. */
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		draw(canvas, mapView, shadow);
		return false;
	}

	/** A tap on the map at point; true stops it reaching the overlays below. */
	public boolean onTap(GeoPoint point, MapView mapView) {
		return false;
	}

	/** Every touch on the map, before it counts as a tap; true keeps it. */
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		return false;
	}
}
