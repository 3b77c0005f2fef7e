/*
 * Refreshes the weather shown by the app as a background task: it first puts the last saved
 * weather into the shared LocalMemory, then, if coordinates are set, fetches fresh weather and
 * stores it both in memory and through UserHelper. The optional listener is called when the task
 * finishes.
 */
package com.syrolia.chengchebao.task;

import android.location.Location;

import com.syrolia.chengchebao.helper.UserHelper;
import com.syrolia.chengchebao.model.Weather;
import com.syrolia.chengchebao.service.DataService;
import com.syrolia.chengchebao.util.LocalMemory;
import com.syrolia.ui.base.BaseAsyncTask;
import com.syrolia.ui.util.Utils;

public class GetWeather extends BaseAsyncTask<Void, Integer, Integer> {
	
	public static interface OnGetWeather {
		void onGetWeatherFinish();
	}
	
	/**
	 * Latitude and longitude in E6 form; zero means no position was given, and the fetch is
	 * skipped.
	 */
	private long lat;
	private long lon;
	private OnGetWeather getWeatherListener;
	
	public GetWeather(Location location, OnGetWeather listener) {
		// A null location leaves both coordinates at 0.
		if (location != null) {
			this.lat = Utils.toE6(location.getLatitude());
			this.lon = Utils.toE6(location.getLongitude());
		}
		this.getWeatherListener = listener;
	}

	public GetWeather(long lat, long lon, OnGetWeather listener) {
		this.lat = lat;
		this.lon = lon;
		this.getWeatherListener = listener;
	}
	
	@Override
	protected Integer doInBackground(Void ...args) {
		DataService ds = new DataService();
		// The cached weather goes in first so that LocalMemory holds a value even when the fetch
		// fails or is skipped.
		LocalMemory.getInstance().setWeather(UserHelper.getLastWeather());
		// Only the latitude is checked.
		if (lat != 0) {
			Weather weather = ds.getWeather(lat, lon);
			if (weather != null) {
				LocalMemory.getInstance().setWeather(weather);
				UserHelper.saveWeather(weather);
			}
		}
		return 0;
	}
	
	@Override
	protected void onPostExecuteCore(Integer result) {
		if(getWeatherListener != null) {
			getWeatherListener.onGetWeatherFinish();
		}
	}
}
