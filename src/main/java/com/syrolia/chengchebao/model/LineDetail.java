/*
 * Serializable holder for one line's names, operating hours, fare text and stop list, filled in
 * through its setters.
 */
package com.syrolia.chengchebao.model;

import java.io.Serializable;
import java.util.ArrayList;

public class LineDetail implements Serializable{

	private String fullname;
	private String simplename;
	// 运营时间
	private String working_time;
	// 票价信息
	private String prices;
	// 站点列表
	private ArrayList<Station> stations;
	

	public String getWorking_time() {
		return working_time;
	}
	public String getPrices() {
		return prices;
	}


	public ArrayList<Station> getStations() {
		return stations;
	}
	
	public void setWorking_time(String working_time) {
		this.working_time = working_time;
	}
	public void setPrices(String prices) {
		this.prices = prices;
	}

	/**
	 * The list is stored as given, so later changes the caller makes to it show through
	 * getStations; Station is Serializable, so the list serializes with this object.
	 */
	public void setStations(ArrayList<Station> stations) {
		this.stations = stations;
	}
	
	public String getFullname() {
		return fullname;
	}
	public void setFullname(String fullname) {
		this.fullname = fullname;
	}
	public String getSimplename() {
		return simplename;
	}
	public void setSimplename(String simplename) {
		this.simplename = simplename;
	}
	
}
