// Stand-in for the map SDK (com.sydedex.mapapi): the search services' data, read from the project's data set stubs/data/city.txt.
package com.sydedex.mapapi;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import android.location.Location;

/**
 * The data set holds device (WGS84) coordinates. The map's own coordinates lie 2200 E6 south and
 * 4200 E6 east of them (the shift the app applies in GeoHelper.fromRealCoordToMapCoord), so the
 * map services hand out and take points shifted that way.
 */
final class CityData {

	static final String PATH = "stubs/data/city.txt";

	/** city: name, province, tel code; district: name. */
	static final class Named {
		final String name;
		final String province;
		final String telCode;
		final double lat, lon;

		Named(String name, String province, String telCode, double lat, double lon) {
			this.name = name;
			this.province = province;
			this.telCode = telCode;
			this.lat = lat;
			this.lon = lon;
		}
	}

	static final class Line {
		final String name;
		final String[] stations;

		Line(String name, String[] stations) {
			this.name = name;
			this.stations = stations;
		}
	}

	final List<Named> cities = new ArrayList<Named>();
	final List<Named> districts = new ArrayList<Named>();
	final Map<String, GeoPoint> stations = new HashMap<String, GeoPoint>();
	final List<Line> lines = new ArrayList<Line>();
	final List<PoiItem> places = new ArrayList<PoiItem>();

	static CityData load() throws IOException {
		CityData d = new CityData();
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(PATH), "UTF-8"));
		try {
			String s;
			while ((s = in.readLine()) != null) {
				s = s.trim();
				if (s.length() == 0 || s.startsWith("#"))
					continue;
				String[] f = s.split("\\|", -1);
				if (f[0].equals("city")) {
					d.cities.add(new Named(f[2], f[3], f[4], Double.parseDouble(f[5]), Double.parseDouble(f[6])));
				} else if (f[0].equals("district")) {
					d.districts.add(new Named(f[1], null, null, Double.parseDouble(f[2]), Double.parseDouble(f[3])));
				} else if (f[0].equals("station")) {
					d.stations.put(f[1], toMap(Double.parseDouble(f[2]), Double.parseDouble(f[3])));
				} else if (f[0].equals("line")) {
					d.lines.add(new Line(f[1] + "(" + f[2] + ")", f[5].split("\\s*,\\s*")));
				} else if (f[0].equals("place")) {
					d.places.add(new PoiItem(toMap(Double.parseDouble(f[3]), Double.parseDouble(f[4])), f[1], f[2].length() == 0 ? null : f[2]));
				}
			}
			for (Line l : d.lines)
				for (String st : l.stations)
					if (!d.stations.containsKey(st))
						throw new IOException("line " + l.name + " names unknown station " + st);
		} catch (RuntimeException e) {
			throw new IOException("bad record in " + PATH, e);
		} finally {
			in.close();
		}
		return d;
	}

	static GeoPoint toMap(double lat, double lon) {
		return new GeoPoint(Math.round(lat * 1E6) - 2200, Math.round(lon * 1E6) + 4200);
	}

	static double distance(double lat1, double lon1, double lat2, double lon2) {
		float[] r = new float[1];
		Location.distanceBetween(lat1, lon1, lat2, lon2, r);
		return r[0];
	}

	/** Metres between two map points. */
	static int distance(GeoPoint a, GeoPoint b) {
		return (int) Math.round(distance(a.getlongLatitudeE6() / 1E6, a.getlongLongitudeE6() / 1E6,
				b.getlongLatitudeE6() / 1E6, b.getlongLongitudeE6() / 1E6));
	}

	static Named nearest(List<Named> list, double lat, double lon) {
		Named best = null;
		double min = Double.MAX_VALUE;
		for (Named n : list) {
			double d = distance(lat, lon, n.lat, n.lon);
			if (d < min) {
				min = d;
				best = n;
			}
		}
		return best;
	}
}
