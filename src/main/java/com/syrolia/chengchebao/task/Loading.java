/*
 * Runs the startup sequence in the background, reporting progress to a listener at 35, 45 and 100.
 * It creates the database, tries an automatic login, then settles the current city. A saved city
 * id is used directly; otherwise the city is found from the location and saved through UserHelper.
 * In both cases the bus line list for that city is then loaded into LocalMemory by syncLines.
 */
package com.syrolia.chengchebao.task;

import android.location.Address;
import android.location.Location;

import com.syrolia.chengchebao.R;
import com.syrolia.chengchebao.helper.DatabaseHelper;
import com.syrolia.chengchebao.helper.JsonHelper;
import com.syrolia.chengchebao.helper.UserHelper;
import com.syrolia.chengchebao.model.City;
import com.syrolia.chengchebao.model.Line;
import com.syrolia.chengchebao.model.User;
import com.syrolia.chengchebao.service.DataService;
import com.syrolia.chengchebao.service.GeoService;
import com.syrolia.chengchebao.util.LocalMemory;
import com.syrolia.ui.base.BaseAsyncTask;
import com.syrolia.ui.base.CloudApp;
import com.syrolia.ui.util.AutoLog;
import com.syrolia.ui.util.Utils;
import com.sydedex.mapapi.Geocoder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Loading extends BaseAsyncTask<Void, Integer, Integer> {

	public static interface LoadingListener {
		void onProgressChange(int progress);
	}

	/**
	 * Device location used to find the city; it may be null.
	 */
	Location l;
	LoadingListener listener;

	public Loading(Location l, LoadingListener listener) {
		this.l = l;
		this.listener = listener;
	}

	@Override
	protected Integer doInBackground(Void... params) {

		try {
			DatabaseHelper.getInstance().create();
		} catch (Exception e) {
			e.printStackTrace();
		}
		publishProgress(35);

		autoLogin();
		publishProgress(45);

		GeoService gs = new GeoService();
		// -1 from UserHelper means no city has been saved yet.
		if (UserHelper.getCityId() != -1) {
			long formated_city_id = UserHelper.getCityId();
			LocalMemory.getInstance().setCityId(formated_city_id);
			// Progress reaches 100 before syncLines runs, so the line download happens after the
			// listener has seen 100.
			publishProgress(100);
			syncLines(formated_city_id);
		} else {
			publishProgress(100);
			City city = null;
			Geocoder coder = new Geocoder(CloudApp.getContext(), CloudApp
					.getContext().getResources().getString(R.string.sydedex_api_key));
			
			try {
				// A null location throws here and lands in the catch, which then uses the fixed
				// coordinates below.
				List<Address> address = coder.getFromLocation(l.getLatitude(), l.getLongitude(), 1);
				for(int i=0;i<address.size(); i++) {
					// Each address overwrites city, so the last one wins; at most one result is
					// requested.
					city = gs.getCityByCityName(address.get(i).getAdminArea(), address.get(i).getLocality());
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Fallback lookup by E6 coordinates when geocoding fails or throws.
				city = gs.getCityId(Utils.toE6Int(l == null ? 31.212984:l.getLatitude()), Utils.toE6Int(l == null?121.593595:l.getLongitude()));
			}
			if (city != null) {
				if (city.getCity_id() != -1) {
					// LocalMemory receives the raw id, while UserHelper and syncLines receive the
					// id after the flag check below.
					LocalMemory.getInstance().setCityId(city.getCity_id());
					// Flag 1 keeps the id as is; any other flag passes it through
					// Utils.formatCityId.
					long city_id = city.getFlag() == 1 ? city.getCity_id()
							: Utils.formatCityId(city.getCity_id());
					UserHelper.putCurrentCityName(city.getName());
					UserHelper.putCurrentCityId(city_id);
					UserHelper.putTelCode(city.getTel_code());
					syncLines(city_id);
				} else {
					// A fixed placeholder name is stored when no city id was found.
					UserHelper.putCurrentCityName("未知城市");
				}
			} else {
				UserHelper.putCurrentCityName("未知城市");
			}
			// The route restore runs only in this branch, that is, when no city was saved before.
			if (DatabaseHelper.getInstance().needToUpgrade) {
				DatabaseHelper.getInstance().restoreRoute();
			}
		}
		return 0;
	}

	@Override
	protected void onProgressUpdateCore(Integer... progress) {
		// Only the first progress value is passed on.
		listener.onProgressChange(progress[0]);
	}

	/**
	 * Logs the stored user in again if it has a non-empty email.
	 */
	private void autoLogin() {
		DataService ds = new DataService();
		User u = UserHelper.getCurrentUser();
		if (u != null && u.getEmail() != null && !"".equals(u.getEmail())) {

			try {
				JSONObject json = ds.autologin();
				if (json != null && json.getBoolean("success")) {
					User serverUser = JsonHelper.jsonToObject(json, User.class);
					if (serverUser != null) {
						// The server copy replaces the local user, but the local mileage and
						// travel time are kept.
						serverUser.setTotal_mileage(u.getTotal_mileage());
						serverUser.setTotal_travel_time(u.getTotal_travel_time());
						u = serverUser;
						UserHelper.setLogin();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Runs on every outcome, so the user is saved again even when login fails, keeping
				// the local copy.
				UserHelper.saveUserToLocal(u);
			}

		}

	}

	/**
	 * Loads the line list for a city, either downloading it when DataService reports it needs
	 * syncing or reading the local copy.
	 */
	private void syncLines(long formated_city_id) {
		DataService ds = new DataService();
		GeoService gs = new GeoService();
		if (ds.needSyncLine(formated_city_id)) {
			// The flag stays true during the download and is cleared in the finally block even if
			// parsing fails.
			LocalMemory.getInstance().setGetLines(true);
			long startTime = System.currentTimeMillis();
			JSONObject json = ds.getLinesFromRemote(formated_city_id);
			long endTime = System.currentTimeMillis();
			AutoLog.i("copy city lines data from remote use:" + (endTime - startTime));
			try {
				if (json.getBoolean("success")) {
					// The lines come as one comma-separated string; "1,2" gives two Line objects.
					String[] linesArray = json.getString("lines").split(",");
					List<Line> linesList = new ArrayList<Line>();
					for (int i = 0; i < linesArray.length; i++) {
						linesList.add(new Line(linesArray[i]));
					}
					LocalMemory.getInstance().setLines(linesList);
					ds.putLines(linesList, formated_city_id);
					// The version is updated only after the lines have been stored.
					gs.updateVersion(formated_city_id);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				LocalMemory.getInstance().setGetLines(false);
			}
		} else {
			LocalMemory.getInstance().setLines(
					ds.getLines(formated_city_id, null));
		}
	}

}
