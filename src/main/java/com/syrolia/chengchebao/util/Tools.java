package com.syrolia.chengchebao.util;

import com.syrolia.chengchebao.model.Station;
import com.syrolia.ui.helper.LocationHelper;

import java.util.List;

/**
 * Picks the station nearest to the current position.
 */
public class Tools {
	/**
	 * Returns 0 for an empty list; on a tie the earlier index is kept because the comparison is
	 * strict.
	 */
	public static int getNearestStationPos(List<Station> stations) {
		float minDistance = Float.MAX_VALUE;
		int position = 0;
		for (int i = 0; i< stations.size(); i++) {
			Station station = stations.get(i);
			float distanceBetween = LocationHelper.distance(station.getG_lat_e6(), station.getG_lon_e6());
			if(distanceBetween < minDistance) {
				minDistance = distanceBetween;
				position = i;
			}
		}
		return position;
	}
}
