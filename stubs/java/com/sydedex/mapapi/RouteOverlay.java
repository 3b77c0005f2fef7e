// Stand-in for the map SDK (com.sydedex.mapapi): draws a Route on a MapView; its start and end markers can be dragged.
package com.sydedex.mapapi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.MotionEvent;

public class RouteOverlay extends Overlay {

	private static final int TOUCH_RADIUS = 24;

	private final Route route;
	private final GeoPoint[] ends = new GeoPoint[2];
	private RouteMessageHandler handler;
	private int dragging = -1;

	public RouteOverlay(Context context, Route route) {
		this.route = route;
		ends[0] = route.getStartPos();
		ends[1] = route.getEndPos();
	}

	public void registerRouteMessage(RouteMessageHandler handler) {
		this.handler = handler;
	}

	public void addToMap(MapView mapView) {
		if (!mapView.getOverlays().contains(this))
			mapView.getOverlays().add(this);
		mapView.invalidate();
	}

	public void removeFromMap(MapView mapView) {
		mapView.getOverlays().remove(this);
		mapView.invalidate();
	}

	/** Puts dragged markers back at the route's own start and end. */
	public void restoreOverlay(MapView mapView) {
		ends[0] = route.getStartPos();
		ends[1] = route.getEndPos();
		addToMap(mapView);
	}

	public GeoPoint getStartPos() {
		return ends[0];
	}

	public GeoPoint getEndPos() {
		return ends[1];
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow)
			return;
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStrokeWidth(6);
		Point a = new Point();
		Point b = new Point();
		for (int i = 0; i < route.getStepCount(); i++) {
			Segment s = route.getStep(i);
			paint.setColor(s instanceof BusSegment ? Color.BLUE : Color.GRAY);
			for (int k = 1; k < s.shape.length; k++) {
				mapView.getProjection().toPixels(s.shape[k - 1], a);
				mapView.getProjection().toPixels(s.shape[k], b);
				canvas.drawLine(a.x, a.y, b.x, b.y, paint);
			}
		}
		for (int i = 0; i < 2; i++) {
			paint.setColor(i == 0 ? Color.GREEN : Color.RED);
			mapView.getProjection().toPixels(ends[i], a);
			canvas.drawCircle(a.x, a.y, 10, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		GeoPoint pos = mapView.getProjection().fromPixels((int) event.getX(), (int) event.getY());
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			for (int i = 0; i < 2; i++) {
				if (near(mapView, ends[i], event.getX(), event.getY())) {
					dragging = i;
					if (handler != null)
						handler.onDragBegin(mapView, this, i, ends[i]);
					return true;
				}
			}
			return false;
		}
		if (dragging < 0)
			return false;
		int index = dragging;
		ends[index] = pos;
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			if (handler != null)
				handler.onDrag(mapView, this, index, pos);
		} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			dragging = -1;
			if (handler != null)
				handler.onDragEnd(mapView, this, index, pos);
		}
		return true;
	}

	@Override
	public boolean onTap(GeoPoint point, MapView mapView) {
		Point p = new Point();
		mapView.getProjection().toPixels(point, p);
		for (int i = 0; i < route.getStepCount(); i++) {
			if (near(mapView, route.getStep(i).shape[0], p.x, p.y))
				return handler != null && handler.onRouteEvent(mapView, this, 0, i);
		}
		return false;
	}

	private static boolean near(MapView mapView, GeoPoint g, float x, float y) {
		Point p = mapView.getProjection().toPixels(g, null);
		return Math.abs(p.x - x) <= TOUCH_RADIUS && Math.abs(p.y - y) <= TOUCH_RADIUS;
	}
}
