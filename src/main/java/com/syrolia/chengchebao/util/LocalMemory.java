/*
 * A process-wide singleton holding state shared across screens and tasks: current weather, city
 * id, the loaded bus lines, a download-in-progress flag, the map activity and a running flag.
 * Loading and GetWeather write into it and other code reads from it.
 */
package com.syrolia.chengchebao.util;

import com.syrolia.chengchebao.activity.MapShowActivity;
import com.syrolia.chengchebao.model.Line;
import com.syrolia.chengchebao.model.Weather;

import java.util.List;

public class LocalMemory {
	public static LocalMemory instance = null;
	private Weather weather = null;
	/**
	 * -1 until a city is set.
	 */
	private long cityId = -1;
	
	private List<Line> lines;
	
	private boolean isGetLines = false;
	
	private MapShowActivity mapAct;
	
	private boolean isRunning = false;
	
	/**
	 * Synchronized so that two threads cannot both create an instance.
	 */
	public static synchronized LocalMemory getInstance() {
		if(instance == null) {
			instance = new LocalMemory();
		}
		return instance;
	}

	public Weather getWeather() {
		// Never returns null: an empty Weather is created and kept when none is set.
		if(weather == null) {
			weather = new Weather();
		}
		return weather;
	}
	
	public void setWeather(Weather w) {
		this.weather = w;
	}
	

	public long getCityId() {
		return cityId;
	}
	public void setCityId(long cityId) {
		this.cityId = cityId;
	}

	/**
	 * May be null until Loading has called setLines.
	 */
	public List<Line> getLines() {
		return lines;
	}

	public void setLines(List<Line> lines) {
		this.lines = lines;
	}

	public boolean isGetLines() {
		return isGetLines;
	}

	public void setGetLines(boolean isGetLines) {
		this.isGetLines = isGetLines;
	}

	public MapShowActivity getMapAct() {
		return mapAct;
	}

	public void setMapAct(MapShowActivity mapAct) {
		this.mapAct = mapAct;
	}

	public boolean isRunning() {
		return isRunning;
	}

	public void setRunning(boolean isRunning) {
		this.isRunning = isRunning;
	}
			
}
