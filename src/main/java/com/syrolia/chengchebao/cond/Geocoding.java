/*
 * Query parameters for reverse geocoding; language has no setter, so every instance asks for
 * zh-CN.
 */
package com.syrolia.chengchebao.cond;

/**
 * Reverse-geocoding query: latlng is "lat,lng" in degrees. The answer is asked for in Chinese,
 * the language the cities table names places in.
 */
public class Geocoding {
	private String latlng;
	private boolean sensor;
	private String language = "zh-CN";

	public String getLatlng() {
		return latlng;
	}

	public void setLatlng(String latlng) {
		this.latlng = latlng;
	}

	/**
	 * It is named getSensor, not isSensor, so HttpHelper.toParam, which looks only for "get"
	 * methods, finds it; a false value is still sent.
	 */
	public boolean getSensor() {
		return sensor;
	}

	public void setSensor(boolean sensor) {
		this.sensor = sensor;
	}

	public String getLanguage() {
		return language;
	}
}
