// Stand-in for the map SDK (com.sydedex.mapapi): keyword search over the data set's places, optionally within a radius.
package com.sydedex.mapapi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import android.content.Context;

public class PoiSearch {

	public static class Query {
		final String keyword;
		final String cityCode;

		/** cityCode is the city's telephone code; the data set has no categories. */
		public Query(String keyword, String category, String cityCode) {
			this.keyword = keyword == null ? "" : keyword.trim();
			this.cityCode = cityCode;
		}
	}

	public static class SearchBound {
		final GeoPoint center;
		final int radius;

		/** radius in metres. */
		public SearchBound(GeoPoint center, int radius) {
			this.center = center;
			this.radius = radius;
		}
	}

	private final Query query;
	private SearchBound bound;

	public PoiSearch(Context context, Query query) {
		this.query = query;
	}

	public PoiSearch(Context context, String key, Query query) {
		this(context, query);
	}

	public void setBound(SearchBound bound) {
		this.bound = bound;
	}

	/**
	 * Places whose name or address holds the keyword, nearest first within a bound. The places
	 * lie in the data set's first city, so a code naming another of its cities finds none.
	 */
	public PoiPagedResult searchPOI() throws IOException {
		CityData data = CityData.load();
		List<PoiItem> found = new ArrayList<PoiItem>();
		for (int i = 1; i < data.cities.size(); i++) {
			if (data.cities.get(i).telCode.equals(query.cityCode))
				return new PoiPagedResult(found);
		}
		for (PoiItem p : data.places) {
			if (!p.getTitle().contains(query.keyword) && (p.getSnippet() == null || !p.getSnippet().contains(query.keyword)))
				continue;
			if (bound != null && CityData.distance(bound.center, p.getPoint()) > bound.radius)
				continue;
			found.add(p);
		}
		if (bound != null) {
			Collections.sort(found, new Comparator<PoiItem>() {
				public int compare(PoiItem a, PoiItem b) {
					return CityData.distance(bound.center, a.getPoint()) - CityData.distance(bound.center, b.getPoint());
				}
			});
		}
		return new PoiPagedResult(found);
	}
}
