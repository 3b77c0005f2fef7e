// Stand-in for the map SDK (com.sydedex.mapapi): route planning over the data set's bus lines.
package com.sydedex.mapapi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import android.content.Context;

public class Route {

	static final int BUS = 0;
	/** The farthest walk, in metres, to or from a station. */
	static final int MAX_WALK = 2000;

	public static class FromAndTo {
		final GeoPoint from;
		final GeoPoint to;

		public FromAndTo(GeoPoint from, GeoPoint to) {
			this.from = from;
			this.to = to;
		}
	}

	private final List<Segment> steps;
	private final int walk;

	private Route(List<Segment> steps) {
		this.steps = steps;
		int w = 0;
		for (Segment s : steps)
			if (!(s instanceof BusSegment))
				w += s.getLength();
		this.walk = w;
	}

	public int getStepCount() {
		return steps.size();
	}

	public Segment getStep(int index) {
		return steps.get(index);
	}

	/** What to do in step index: a first line such as "步行至外滩", then the details. */
	public String getStepedDescription(int index) {
		return steps.get(index).description;
	}

	GeoPoint getStartPos() {
		return steps.get(0).shape[0];
	}

	GeoPoint getEndPos() {
		GeoPoint[] last = steps.get(steps.size() - 1).shape;
		return last[last.length - 1];
	}

	/**
	 * Mode 0 (bus): for each line (one direction), walk to its station nearest the start, ride to
	 * the later station nearest the end, walk on; a plan counts when neither walk passes MAX_WALK
	 * and both together are shorter than walking straight there. Least walking first. Other modes
	 * (driving) go straight from one point to the other, as the data set has no roads.
	 * Throws IOException when no plan is found.
	 */
	public static List<Route> calculateRoute(Context context, FromAndTo fromAndTo, int mode) throws IOException {
		GeoPoint from = fromAndTo.from;
		GeoPoint to = fromAndTo.to;
		List<Route> routes = new ArrayList<Route>();
		if (mode != BUS) {
			List<Segment> steps = new ArrayList<Segment>();
			steps.add(walk(from, to, "驾车至终点"));
			routes.add(new Route(steps));
			return routes;
		}
		CityData data = CityData.load();
		int direct = CityData.distance(from, to);
		for (CityData.Line line : data.lines) {
			GeoPoint[] pos = new GeoPoint[line.stations.length];
			for (int k = 0; k < pos.length; k++)
				pos[k] = data.stations.get(line.stations[k]);
			int board = nearest(pos, from, 0);
			int alight = board < 0 ? -1 : nearest(pos, to, board + 1);
			if (alight < 0)
				continue;
			int walkA = CityData.distance(from, pos[board]);
			int walkB = CityData.distance(pos[alight], to);
			if (walkA > MAX_WALK || walkB > MAX_WALK || walkA + walkB >= direct)
				continue;
			List<Segment> steps = new ArrayList<Segment>();
			steps.add(walk(from, pos[board], "步行至" + line.stations[board]));
			String[] names = new String[alight - board + 1];
			GeoPoint[] poses = new GeoPoint[names.length];
			System.arraycopy(line.stations, board, names, 0, names.length);
			System.arraycopy(pos, board, poses, 0, names.length);
			steps.add(new BusSegment(line.name, names, poses, line.stations[line.stations.length - 1]));
			steps.add(walk(pos[alight], to, "步行至终点"));
			routes.add(new Route(steps));
		}
		if (routes.isEmpty())
			throw new IOException("no bus plan between these points");
		Collections.sort(routes, new Comparator<Route>() {
			public int compare(Route a, Route b) {
				return a.walk - b.walk;
			}
		});
		return routes;
	}

	private static Segment walk(GeoPoint a, GeoPoint b, String firstLine) {
		return new Segment(new GeoPoint[] { a, b }, firstLine + "\n约" + CityData.distance(a, b) + "米");
	}

	/** Index from start on of the station nearest p; -1 when none. */
	private static int nearest(GeoPoint[] pos, GeoPoint p, int start) {
		int best = -1;
		int min = Integer.MAX_VALUE;
		for (int k = start; k < pos.length; k++) {
			int d = CityData.distance(p, pos[k]);
			if (d < min) {
				min = d;
				best = k;
			}
		}
		return best;
	}
}
