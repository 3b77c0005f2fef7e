// Stand-in for the map SDK (com.sydedex.mapapi): the Activity that hosts a MapView.
package com.sydedex.mapapi;

import android.app.Activity;

public abstract class MapActivity extends Activity {

	public static final int MAP_MODE_VECTOR = 2;

	/** The plain map has one look, so the mode changes nothing. */
	public void setMapMode(int mode) {
	}
}
