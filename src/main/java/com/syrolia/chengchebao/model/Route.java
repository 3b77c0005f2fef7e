/*
 * Records one ride: its city and line, the waiting, boarding and end times, sampled location and
 * sensor series, estimated distance, two linked check-in ids and game values. The two start-time
 * getters fall back on each other and then on the current time, so they never return null, while
 * getEndTime can.
 */
package com.syrolia.chengchebao.model;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class Route implements Serializable{
	private long city_id;
	private String lineName;
	private Date startWaitingTime;
	private Date startGetonTime;
	private Date endTime;
	//地理位置数据序列
	private List<Double> geoData;
	//传感器数据序列
	private List<Float> sensorData;
	//里程估算
	private double distance;
	// 开始等待的签到ID
	private long waitSignId = 0;
	// 上车的签到ID
	private long getOnSignId = 0;
	
	/**
	 * Separate from the two check-in ids; it stays 0 until setId is called.
	 */
	private long id;
	//游戏相关参数
    private float hp;
    private float cost;
    private float mood;
    
    private String cityName;
	
    public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public long getCity_id() {
		return city_id;
	}
	public void setCity_id(long city_id) {
		this.city_id = city_id;
	}
	public String getLineName() {
		return lineName;
	}
	public void setLineName(String lineName) {
		this.lineName = lineName;
	}
	public Date getStartWaitingTime() {
		// Example: with no waiting time and boarding at 08:05, this returns 08:05, which is a zero
		// wait; with both unset, each call builds a fresh Date, so two calls can differ.
		return startWaitingTime == null?(startGetonTime!=null?startGetonTime:(new Date())):startWaitingTime;
	}
	public void setStartWaitingTime(Date startWaitingTime) {
		this.startWaitingTime = startWaitingTime;
	}
	public Date getStartGetonTime() {
		// Mirrors the fallback above: an unset boarding time takes the waiting time, so a ride
		// that has only a waiting time reads as boarding at that moment.
		return startGetonTime==null?(startWaitingTime!=null?startWaitingTime:new Date()):startGetonTime;
	}
	public void setStartGetonTime(Date startGetonTime) {
		this.startGetonTime = startGetonTime;
	}
	public Date getEndTime() {
		return endTime;
	}
	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}
	public List<Double> getGeoData() {
		return geoData;
	}
	public void setGeoData(List<Double> geoData) {
		this.geoData = geoData;
	}
	public List<Float> getSensorData() {
		return sensorData;
	}
	public void setSensorData(List<Float> sensorData) {
		this.sensorData = sensorData;
	}
	public double getDistance() {
		return distance;
	}
	public void setDistance(double distance) {
		this.distance = distance;
	}
	public float getMood() {
		return mood;
	}
	public void setMood(float mood) {
		this.mood = mood;
	}
	public float getHp() {
		return hp;
	}
	public void setHp(float hp) {
		this.hp = hp;
	}
	public float getCost() {
		return cost;
	}
	public void setCost(float cost) {
		this.cost = cost;
	}
	public String getCityName() {
		return cityName;
	}
	public void setCityName(String cityName) {
		this.cityName = cityName;
	}
	public long getWaitSignId() {
		return waitSignId;
	}
	public long getGetOnSignId() {
		return getOnSignId;
	}
	public void setWaitSignId(long waitSignId) {
		this.waitSignId = waitSignId;
	}
	public void setGetOnSignId(long getOnSignId) {
		this.getOnSignId = getOnSignId;
	}
	
	
	
	
}
