/*
 * Subclass of the map view that adds clear, which tears the map down and empties the view; its
 * constructors pass straight to the base class.
 */
package com.syrolia.ui.views;

import android.content.Context;
import android.util.AttributeSet;

import com.sydedex.mapapi.MapView;

/**
 * 自定义云地图View
 * 
 */
public class CloudMapView extends MapView {

	public CloudMapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CloudMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CloudMapView(Context context, String appId, String authString) {
		super(context, appId, authString);
	}

	public CloudMapView(Context context, String hexM) {
		super(context, hexM);
	}

	/**
	 * 释放
	 */
	public void clear() {
		// An exception in any step is printed and skips the remaining steps, but the GC request
		// after the block still runs.
		try {
			VdestoryMap();
			clearAnimation();
			clearDisappearingChildren();
			removeAllViews();
		} catch (Exception e) {
			e.printStackTrace();
		}
		 System.gc();
	}
}
