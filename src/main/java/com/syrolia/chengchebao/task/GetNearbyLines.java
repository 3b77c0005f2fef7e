/*
 * Fetches the stations within a distance of a point from the server, sorts them nearest first
 * relative to that point, and gives the list to the listener. Coordinates arrive as microdegree
 * longs or as a Location. The longer constructors replace a zero distance or count with the
 * defaults; the shorter ones leave distance, count and cursor at 0. On any failure the listener
 * still gets the initial empty list.
 */
package com.syrolia.chengchebao.task;

import android.location.Location;

import com.syrolia.chengchebao.cond.StationNearby;
import com.syrolia.chengchebao.helper.JsonHelper;
import com.syrolia.chengchebao.helper.UserHelper;
import com.syrolia.chengchebao.model.Station;
import com.syrolia.chengchebao.service.DataService;
import com.syrolia.ui.base.BaseAsyncTask;
import com.syrolia.ui.helper.LocationHelper;
import com.syrolia.ui.util.AutoLog;
import com.syrolia.ui.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetNearbyLines extends BaseAsyncTask<Void, Integer, Integer> {
	private long lat, lon;
	private int distance, count, cursor;
	public static final int DEFAULT_DISTANCE = 2500, DEFAULT_COUNT = 50;
	private List<Station> nearbyList = new ArrayList<Station>();
	private OnGetNearbyLine getNearbyListener;

	public GetNearbyLines(long latE6, long lonE6, int distance, int cursor,
			int count, OnGetNearbyLine listener) {
		this.lat = latE6;
		this.lon = lonE6;
		// A zero argument means "use the default": distance 0 becomes 2500, while 800 stays 800.
		if (distance == 0)
			this.distance = DEFAULT_DISTANCE;
		else
			this.distance = distance;
		if (count == 0)
			this.count = DEFAULT_COUNT;
		else
			this.count = count;
		this.cursor = cursor;
		this.getNearbyListener = listener;
	}

	public GetNearbyLines(long latE6, long lonE6, OnGetNearbyLine listener) {
		this.lat = latE6;
		this.lon = lonE6;
		this.getNearbyListener = listener;
	}

	public GetNearbyLines(Location l, int distance, int cursor, int count,
			OnGetNearbyLine listener) {
		// A null Location leaves both coordinates at 0.
		if (l != null) {
			this.lat = Utils.toE6(l.getLatitude());
			this.lon = Utils.toE6(l.getLongitude());
		}
		if (distance == 0)
			this.distance = DEFAULT_DISTANCE;
		else
			this.distance = distance;
		if (count == 0)
			this.count = DEFAULT_COUNT;
		else
			this.count = count;
		this.cursor = cursor;
		this.getNearbyListener = listener;
	}

	public GetNearbyLines(Location l, OnGetNearbyLine listener) {
		if (l != null) {
			this.lat = Utils.toE6(l.getLatitude());
			this.lon = Utils.toE6(l.getLongitude());
		}
		this.getNearbyListener = listener;
	}

	@Override
	protected Integer doInBackground(Void... params) {
		DataService ds = new DataService();
		StationNearby cond = new StationNearby();
		cond.setLoc_type(LocationHelper.getInstance().getLocationType());
		cond.setLat_e6(lat);
		cond.setLon_e6(lon);
		cond.setCity_id(UserHelper.getCityId());
		cond.setDistance(distance);
		cond.setCount(count);
		cond.setCursor(cursor);
		try {
			JSONObject json = ds.getNearbyStation(cond);
			// Result codes: 0 on success, 1 when the server reports failure, and 2 on an
			// exception.
			if (json.getBoolean("success")) {
				// 排序
				JSONArray array = json.getJSONArray("stations");
				nearbyList = JsonHelper.jsonToArray(array, Station.class);
				// Sorting also fills in each station's distance through the comparator.
				if (nearbyList.size() > 0) {
					ComparatorDis comparator = new ComparatorDis();
					Collections.sort(nearbyList, comparator);
				}
				return 0;
			} else {
				return 1;
			}
		} catch (JSONException e) {
			AutoLog.e(e.getMessage());
		} catch (Exception e) {
			AutoLog.e(e.getMessage());
			e.printStackTrace();
		}
		return 2;
	}

	@Override
	protected void onPostExecuteCore(Integer result) {
		// The result code is not passed on, so the listener cannot tell a failure from an area
		// with no stations.
		if (getNearbyListener != null) {
			getNearbyListener.onGetNearbyLineFinish(nearbyList);
		}
	}

	public class ComparatorDis implements Comparator<Station> {
		@Override
		public int compare(Station n1, Station n2) {
			// A station missing either g coordinate falls back to its plain lat/lon; the fallback
			// is written into the station, so later comparisons reuse it.
			if (n1.getG_lat_e6() == 0 || n1.getG_lon_e6() == 0) {
				n1.setG_lat_e6(n1.getLat_e6());
				n1.setG_lon_e6(n1.getLon_e6());
			}
			if (n2.getG_lat_e6() == 0 || n2.getG_lon_e6() == 0) {
				n2.setG_lat_e6(n2.getLat_e6());
				n2.setG_lon_e6(n2.getLon_e6());
			}
			int disToN1 = LocationHelper.distance(lat, lon, n1.getG_lat_e6(),
					n1.getG_lon_e6());
			// Distances are stored as a side effect of comparing; a one-station list is never
			// compared, so that station's distance is not set here.
			n1.setDistance(disToN1);
			int disToN2 = LocationHelper.distance(lat, lon, n2.getG_lat_e6(),
					n2.getG_lon_e6());
			n2.setDistance(disToN2);
			// Ascending order puts the nearest station first.
			return disToN1 > disToN2 ? 1 : (disToN1 < disToN2 ? -1 : 0);
		}
	}

	public interface OnGetNearbyLine {
		public void onGetNearbyLineFinish(List<Station> list);
	}
}
