/*
 * Resolves a Location to a City in the background by reverse-geocoding it and looking the city up
 * by province and locality names, falls back to a coordinate lookup when geocoding throws, and
 * hands the City (possibly null) to the listener.
 */
package com.syrolia.chengchebao.task;

import android.content.Context;
import android.location.Address;
import android.location.Location;

import com.syrolia.chengchebao.R;
import com.syrolia.chengchebao.model.City;
import com.syrolia.chengchebao.service.GeoService;
import com.syrolia.ui.base.BaseAsyncTask;
import com.syrolia.ui.util.Utils;
import com.sydedex.mapapi.Geocoder;

import java.util.List;

public class GetCity extends BaseAsyncTask<Void, Integer, Integer> {
	private City city;
	private Context ctx;
	private Location l;

	private OnGetCity getCityListener;

	public GetCity(Context context, Location l, OnGetCity listener) {
		this.ctx = context;
		this.l = l;
		this.getCityListener = listener;
	}

	@Override
	protected Integer doInBackground(Void... params) {
		GeoService gs = new GeoService();
		try {
			Geocoder coder = new Geocoder(ctx,
					ctx.getResources().getString(R.string.sydedex_api_key));
			List<Address> address = coder.getFromLocation(l.getLatitude(),
					l.getLongitude(), 1);
			// Only one address is requested, and the loop keeps the last lookup; an empty list
			// leaves city null.
			for (int i = 0; i < address.size(); i++) {
				city = gs.getCityByCityName(address.get(i).getAdminArea(), address.get(i).getLocality());
			}
		} catch (Exception e) {
			e.printStackTrace();
			// The fallback lookup works from the coordinates alone and runs only when geocoding or
			// the name lookup throws.
			city = gs.getCityId(Utils.toE6Int(l.getLatitude()),
					Utils.toE6Int(l.getLongitude()));
		}
		// The return value is ignored; onPostExecuteCore reports only the city.
		return 0;
	}

	@Override
	protected void onPostExecuteCore(Integer result) {
		if (getCityListener != null) {
			getCityListener.onGetCityFinish(city);
		}
	}

	public interface OnGetCity {
		public void onGetCityFinish(City city);
	}

}
