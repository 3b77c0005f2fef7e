// Stand-in for the map SDK (com.sydedex.mapapi): follows the device's location and compass and marks the location on a MapView.
package com.sydedex.mapapi;

import java.util.LinkedList;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

public class MyLocationOverlay extends Overlay implements LocationListener {

	private final Context context;
	private final MapView mapView;
	private final LinkedList<Runnable> firstFix = new LinkedList<Runnable>();
	private Location lastFix;

	/** Hands orientation readings on in the old (sensor, values) form; values[0] is the heading in degrees. */
	private final SensorEventListener compass = new SensorEventListener() {
		public void onSensorChanged(SensorEvent event) {
			MyLocationOverlay.this.onSensorChanged(SensorManager.SENSOR_ORIENTATION, event.values);
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	public MyLocationOverlay(Context context, MapView mapView) {
		this.context = context;
		this.mapView = mapView;
	}

	/** Listens to every location provider the device has (the passive one would repeat their fixes); false when it has none. */
	public boolean enableMyLocation() {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		boolean any = false;
		for (String provider : lm.getProviders(true)) {
			if (LocationManager.PASSIVE_PROVIDER.equals(provider))
				continue;
			try {
				lm.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
				any = true;
			} catch (RuntimeException e) {
				// a provider this app may not use
			}
		}
		return any;
	}

	public void disableMyLocation() {
		((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
	}

	public boolean enableCompass() {
		SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor = sm.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		return sensor != null && sm.registerListener(compass, sensor, SensorManager.SENSOR_DELAY_UI);
	}

	public void disableCompass() {
		((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).unregisterListener(compass);
	}

	/** Runs the runnable on a new thread now if there is a fix (true), else at the first fix. */
	public boolean runOnFirstFix(Runnable runnable) {
		if (lastFix != null) {
			new Thread(runnable).start();
			return true;
		}
		firstFix.addLast(runnable);
		return false;
	}

	public void onLocationChanged(Location location) {
		lastFix = location;
		for (Runnable r : firstFix)
			new Thread(r).start();
		firstFix.clear();
		mapView.postInvalidate();
	}

	public void onSensorChanged(int sensor, float[] values) {
		mapView.postInvalidate();
	}

	@Override
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		if (!shadow && lastFix != null)
			drawMyLocation(canvas, mapView, lastFix, CityData.toMap(lastFix.getLatitude(), lastFix.getLongitude()), when);
		return false;
	}

	/** A blue dot at the device's place on the map. */
	protected void drawMyLocation(Canvas canvas, MapView mapView, Location lastFix, GeoPoint myLocation, long when) {
		Point p = mapView.getProjection().toPixels(myLocation, null);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.BLUE);
		canvas.drawCircle(p.x, p.y, 8, paint);
	}
}
