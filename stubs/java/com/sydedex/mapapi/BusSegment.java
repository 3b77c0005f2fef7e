// Stand-in for the map SDK (com.sydedex.mapapi): a bus ride within a Route, from the boarding to the alighting station.
package com.sydedex.mapapi;

public class BusSegment extends Segment {

	private final String lineName;
	private final String[] stationNames;
	private final String lastStationName;

	BusSegment(String lineName, String[] stationNames, GeoPoint[] stationPoses, String lastStationName) {
		super(stationPoses, "乘坐" + lineName + "\n经过" + (stationNames.length - 1) + "站,在"
				+ stationNames[stationNames.length - 1] + "下车");
		this.lineName = lineName;
		this.stationNames = stationNames;
		this.lastStationName = lastStationName;
	}

	public String getLineName() {
		return lineName;
	}

	/** The stations ridden, boarding and alighting ones included. */
	public String[] getStationNames() {
		return stationNames;
	}

	public GeoPoint[] getStationPoses() {
		return shape;
	}

	/** Stations ridden, the boarding one counted. */
	public int getStopNumber() {
		return stationNames.length;
	}

	/** The line's terminus: the way the bus heads. */
	public String getLastStationName() {
		return lastStationName;
	}
}
