/*
 * Tracks a ride inside a bound Android service. A one-second timer counts seconds. Location fixes
 * add up distance and speed and raise an arrival alert near a chosen destination station.
 * Accelerometer peaks build a bump score, which each timer tick moves into a per-second list used
 * to nudge mood and hp. Clients drive it through ServiceBinder: startWaiting and startDriving move
 * the status from none to waiting to driving, stop tears everything down, and getRoute copies the
 * live fields into the Route. The fields are shared by the timer thread, the handler, the sensor
 * callback and the location callback.
 */
package com.syrolia.chengchebao.service;

import android.app.Service;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.syrolia.chengchebao.activity.ArriveAlertDialogActivity;
import com.syrolia.chengchebao.helper.UserHelper;
import com.syrolia.chengchebao.model.Route;
import com.syrolia.chengchebao.model.Station;
import com.syrolia.chengchebao.model.Status;
import com.syrolia.ui.helper.LocationHelper;
import com.syrolia.ui.util.AutoLog;
import com.syrolia.ui.util.Utils;
import com.sydedex.mapapi.GeoPoint;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Timer;
import java.util.TimerTask;

public class SensorService extends Service {
	/**
	 * Holds one of the three STATUS constants. stopService sets it back to STATUS_NONE, and only
	 * the binder's start methods move it forward.
	 */
	private int current_status = STATUS_NONE;
	public static final int STATUS_NONE = 0;
	public static final int STATUS_WAITING = 1;
	public static final int STATUS_DRIVING = 2;
	// 计程时间
	private double distance = 0;
	/**
	 * Holds the last Location.getSpeed() value, which Android gives in metres per second; the
	 * binder's getSpeed converts it to km/h.
	 */
	private double speed = 0;
	/**
	 * Counts timer ticks since the last reset; it is zeroed by init and again on entering driving.
	 */
	private int sec = 0;
	// 传感器
	private SensorManager sm;
	private Sensor accelerometerSensor;
	//calcute points && mood
	float mood = 1;
	/**
	 * Starts at 1 like mood, and both are clamped to the range 0 to 1 after every adjustment.
	 */
	float hp = 1;
	private SensorEventListener accelerometerListener;
	/**
	 * Gets one entry per timer tick while mood recording is on: the handler appends current_value
	 * and then zeroes it.
	 */
	private List<Float> sensorData;
	/**
	 * Sums 2·atan(a)/π over the accelerometer peaks accepted since the last tick; each term lies
	 * between 0 and 1.
	 */
	private float current_value = 0;

	// data
	private List<Double> geoData;

	/**
	 * Created anew on each start from none and on each switch from driving back to waiting;
	 * getRoute fills it from the live fields.
	 */
	private Route route;

	/**
	 * Copy of the station list given to startAlert; the location callback searches it by name for
	 * dest.
	 */
	private List<Station> stations;
	private String dest;
	private int preDistance;

	/**
	 * Fare value set through the binder and copied into the route by getRoute.
	 */
	private float cost = 0;

	// timer
	private Timer timer;
	/**
	 * Kept in E6 (microdegree) integers, the form GeoPoint takes.
	 */
	private GeoPoint lastPoint; // 用于计算距离

	@Override
	public void onCreate() {
	}

	/**
	 * Stamps the end time on route and copies in the running totals. If no waiting phase was
	 * recorded, the waiting start falls back to the get-on time so both are set. route must
	 * already exist, so a start method has to have run first.
	 */
	private Route getRoute() {
		route.setDistance(distance);
		route.setHp(hp);
		route.setMood(mood);
		route.setGeoData(geoData);
		route.setSensorData(sensorData);
		if (route.getStartWaitingTime() == null)
			route.setStartWaitingTime(route.getStartGetonTime());
		route.setEndTime(new Date());
		route.setCost(cost);
		return route;

	}

	@Override
	public void onDestroy() {
		// Cancels the timer and stops GPS and the sensor when the system destroys the service.
		stopService();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Hands out the same binder instance for every bind, so all clients share one tracking
		// state.
		return serviceBinder;
	}

	/**
	 * Each method reads or writes the outer service's fields directly, so the binder only works
	 * for callers in the same process.
	 */
	public class ServiceBinder extends Binder implements ISensorService {

		@Override
		public boolean isRecord() {
			return isRecord;
		}

		@Override
		public void startRecord() {
			isRecord = true;
		}

		@Override
		public void stopRecord() {
			isRecord = false;
		}

		@Override
		public void setCost(float cost) {
			setCostValue(cost);

		}

		@Override
		public float getCost() {
			return getCostValue();
		}

		@Override
		public List<Float> getTotalPoints() {
			return sensorData;
		}

		@Override
		public double getDistance() {
			return distance;
		}

		@Override
		public int getSeconds() {
			return sec;
		}

		@Override
		public double getSpeed() {
			// Turns metres per second into km/h; for example, 10 m/s gives 36.
			return speed * 3.6;
		}

		@Override
		public void stop() {
			// stopService resets the status to none; the calls after it clear the alert state and
			// both recording flags.
			stopService();
			stopAlert();
			stopRecord();
			stopRecordMood();
		}

		@Override
		public void startWaiting() {
			// Coming from none, it resets the counters, starts a new route and starts the
			// one-second timer.
			if (current_status == STATUS_NONE) {
				AutoLog.i("########### from None to wait");
				SensorService.this.init();
				route = new Route();
				// init has already cancelled the timer and set it to null, so this branch runs.
				if (timer == null) {
					route.setStartWaitingTime(new Date());
					route.setWaitSignId(UserHelper.getCurrentStatus()
							.getWait_sign_id());
					timer = new Timer();
					timer.scheduleAtFixedRate(new TimerTask() {
						@Override
						public void run() {
							SensorService.this.sec += 1;
							// CHECK_INTERVAL is 1800 ticks, so the timeout check runs once per 30
							// minutes of ticks.
							if (SensorService.this.sec % CHECK_INTERVAL == 0) {
								checkTimeOut();
							}
							// The timer runs on its own thread, so the tick is passed to handler,
							// which appends to sensorData on the handler's thread.
							if (isRecordMood) {
								Message message = new Message();
								message.what = 1;
								handler.sendMessage(message);
							}
							if (locationListener != null) {
								locationListener.onTimeChange(sec);
							}
						}
					}, 0, 1000);
				}
				current_status = STATUS_WAITING;
			} else if (current_status == STATUS_WAITING) {
				AutoLog.i("########### wait do nothing");
			} else { // 开车转 等待
				AutoLog.i("########### from None to wait");
				init();
				route = new Route();
				if (timer == null) {
					route.setStartWaitingTime(new Date());
					route.setWaitSignId(UserHelper.getCurrentStatus()
							.getWait_sign_id());
					timer = new Timer();
					timer.scheduleAtFixedRate(new TimerTask() {
						@Override
						public void run() {
							sec += 1;
							AutoLog.e("aaaaa");
							if (SensorService.this.sec % CHECK_INTERVAL == 0) {
								checkTimeOut();
							}
							if (isRecordMood) {
								Message message = new Message();
								message.what = 1;
								handler.sendMessage(message);
							}
							if (locationListener != null) {
								locationListener.onTimeChange(sec);
							}
						}
					}, 0, 1000);
				}
				current_status = STATUS_WAITING;
			}
		}

		@Override
		public void startDriving() {
			Date current_date = new Date();
			if (current_status == STATUS_NONE) { // 无状态转 开车
				AutoLog.i("########### from None to drive");
				init();
				route = new Route();
				route.setStartWaitingTime(current_date);
				route.setStartGetonTime(current_date);
				route.setGetOnSignId(UserHelper.getCurrentStatus()
						.getGeton_sign_id());
				// Fresh lists and zeroed distance, sec and speed make the driving totals count
				// from boarding.
				geoData = new ArrayList<Double>();
				sensorData = new ArrayList<Float>();
				distance = 0;
				// Starts location updates and registers the callback that adds up distance and
				// checks the alert.
				initGPS();
				sec = 0;
				speed = 0;
				if (timer == null) {
					timer = new Timer();
					timer.scheduleAtFixedRate(new TimerTask() {
						@Override
						public void run() {
							sec += 1;
							if (sec % CHECK_INTERVAL == 0) {
								checkTimeOut();
							}
							if (isRecordMood) {
								Message message = new Message();
								message.what = 1;
								handler.sendMessage(message);
							}
							if (locationListener != null) {
								locationListener.onTimeChange(sec);
							}
						}
					}, 0, 1000);
				}
			} else if (current_status == STATUS_WAITING) { // 等待转 开车
				AutoLog.i("########### from wait to drive");
				// Keeps the route created while waiting, so its waiting start time survives; only
				// the boarding time and get-on sign are added.
				route.setStartGetonTime(current_date);
				route.setGetOnSignId(UserHelper.getCurrentStatus()
						.getGeton_sign_id());
				geoData = new ArrayList<Double>();
				sensorData = new ArrayList<Float>();
				distance = 0;
				initGPS();
				sec = 0;
				speed = 0;

				if (timer != null) {
					// Replaces the running timer so the seconds count starts again from boarding.
					timer.cancel();
					timer = null;
					timer = new Timer();
					timer.scheduleAtFixedRate(new TimerTask() {
						@Override
						public void run() {
							sec += 1;
							if (sec % CHECK_INTERVAL == 0) {
								checkTimeOut();
							}
							if (isRecordMood) {
								Message message = new Message();
								message.what = 1;
								handler.sendMessage(message);
							}
							if (locationListener != null) {
								locationListener.onTimeChange(sec);
							}
						}
					}, 0, 1000);
				}

			} else { // 开车转 开车
				AutoLog.i("########### drive do nothing");
			}
			// Set after every branch, the do-nothing branch included.
			current_status = STATUS_DRIVING;
		}

		@Override
		public Route getRoute() {
			return SensorService.this.getRoute();
		}

		@Override
		public void startAlert(List<Station> stations, String dest) {
			// Copying the list means later changes to the caller's list don't affect the
			// destination search.
			SensorService.this.stations = new ArrayList<Station>(stations);
			SensorService.this.dest = dest;
			isAlert = true;
		}

		@Override
		public boolean isAlert() {
			return isAlert;
		}

		@Override
		public void stopAlert() {
			isAlert = false;
			SensorService.this.stations = null;
			SensorService.this.dest = null;
			hasAlert = false;
			destStation = null;
			preStation = null;
			delayAlert = false;
			// Puts both alert thresholds back to their defaults, 500 for network fixes and 200 for
			// GPS fixes.
			network_alert_distance = 500;
			gps_alert_distance = 200;
		}

		@Override
		public void setHasAlert(boolean hasAlert) {
			SensorService.this.hasAlert = hasAlert;
		}

		@Override
		public void setAlertListener(AlertListener alertListener) {
			SensorService.this.alertListener = alertListener;
		}

		@Override
		public void delayAlert() {
			delayAlert = true;
			// Narrows the thresholds to 200 and 100 and clears hasAlert, so a second dialog can
			// open once the rider is closer.
			network_alert_distance = 200;
			gps_alert_distance = 100;
			hasAlert = false;
		}

		@Override
		public boolean isDelayAlert() {
			return delayAlert;
		}

		@Override
		public boolean isRecordMood() {
			return isRecordMood;
		}

		@Override
		public void startRecordMood() {
			isRecordMood = true;
			// Registers the accelerometer; from now on, timer ticks also append to sensorData.
			initSensors();
		}

		@Override
		public void stopRecordMood() {
			isRecordMood = false;
			stopSensor();
		}

		@Override
		public float getHp() {
			// Every call applies one more calculateHp step, so reading hp also changes it. The
			// speed passed here is in km/h, and the double delta is turned into a float through
			// its decimal string.
			hp += Float.parseFloat(String.valueOf(calculateHp(sensorData, getSpeed(), sec)));
			if(hp>1)hp=1;
			if(hp<0)hp=0;
			return hp;
		}

		@Override
		public float getMood() {
			mood += Float.parseFloat(String.valueOf(calculateMood(sensorData, getSpeed(), sec)));
			if(mood>1)mood=1;
			if(mood<0)mood=0;
			return mood;
		}

		@Override
		public void setSensorListener(SensorListener sensorListener) {
			SensorService.this.sensorListener = sensorListener;
		}
	}

	/**
	 * Returns a small delta worked out from the latest per-second scores. A last value over 0.5
	 * subtracts 0.0002. If the last ten values are all at most 0.5, a bonus chosen by speed band
	 * is added. A drain of 0.00001 is always subtracted. Example: ten calm values at speed 25 give
	 * 0.0001 − 0.00001 = 0.00009. An empty list gives 0.
	 */
	private double calculateMood(List<Float> points, double speed, int sec){
		double curr_mood=0;
		double base=0.01;
		int len=points.size();
		if(len==0)curr_mood=0;
		else{
			if(points.get(len-1)>0.5)curr_mood-=0.02*base;
			boolean isSmooth=true;
			// Fewer than ten values never counts as smooth, so no speed bonus is added.
			if(len<10)isSmooth=false;
			else{
				for(int i=0;i<10;i++){
					float p=points.get(len-1-i);
					if(p>0.5)isSmooth=false;
				}
			}
			if(isSmooth){if(speed>40)curr_mood+=0.02*base;
				else if(speed>20)curr_mood+=0.01*base;
				else if(speed>10)curr_mood+=0.005*base;
				else	curr_mood+=0.001*base;
			}
			curr_mood-=0.001*base;
		}
		return curr_mood;
	}

	/**
	 * Has the same shape as calculateMood, but its smooth bonus of 0.00001 exactly cancels the
	 * drain. A calm stretch gives 0. A fresh bump gives −0.0005 − 0.00001 = −0.00051. Any other
	 * case gives −0.00001.
	 */
	private double calculateHp(List<Float> points, double speed, int sec){
		double curr_hp=0;
		double base=0.01;
		int len=points.size();
		if(len==0)curr_hp=0;
		else{
			if(points.get(len-1)>0.5)curr_hp-=0.05*base;
			boolean isSmooth=true;
			if(len<10)isSmooth=false;
			else{
				for(int i=0;i<10;i++){
					float p=points.get(len-1-i);
					if(p>0.5)isSmooth=false;
				}
			}
			if(isSmooth){
				curr_hp+=0.001*base;
			}
			curr_hp-=0.001*base;
		}
		return curr_hp;
	}
	
	/**
	 * Stops the timer, GPS and sensor and sets the status to none; distance and speed are reset
	 * only by startDriving.
	 */
	private void init() {
		stopService();
		sensorData = new ArrayList<Float>();
		geoData = new ArrayList<Double>();
		current_value = 0;
		sec = 0;
		cost = 0;
		mood = 1;
		hp = 1;
		isRecord = false;
	}

	/**
	 * The service stays bound; this only stops the timer, GPS and sensor and resets the status.
	 */
	private void stopService() {
		stopGPS();
		stopSensor();
		if (timer != null) {
			timer.cancel();
			timer = null;
			AutoLog.e("timer is " + timer);
		}
		current_status = STATUS_NONE;
	}

	private void stopGPS() {
		LocationHelper.getInstance().stop();
	}

	private void stopSensor() {
		if (sm != null && accelerometerListener != null)
			sm.unregisterListener(accelerometerListener);
		// sm is set to null, so the next startRecordMood fetches the SensorManager again.
		sm = null;
	}

	private void initGPS() {
		LocationHelper.getInstance().start(false);
		final Location lc = LocationHelper.getInstance()
				.getMostRecentLocation();
		// Seeds lastPoint from the last known fix unless its provider is "empty", so the first
		// live fix can already add distance.
		if (lc != null && !"empty".equals(lc.getProvider())) {
			lastPoint = new GeoPoint((int) (lc.getLatitude() * 1E6),
					(int) (lc.getLongitude() * 1E6));
		}
		LocationHelper.LocationChangeListener locationHandler = new LocationHelper.LocationChangeListener() {
			@Override
			public void onLocationChanged(Location location) {
				final Location lc = location;
				GeoPoint currentPoint = new GeoPoint(Utils.toE6(lc
						.getLatitude()), Utils.toE6(lc.getLongitude()));
				// Stores only GPS fixes taken while recording, as latitude then longitude pairs in
				// one flat list.
				if ("gps".equals(location.getProvider()) && isRecord) {
					geoData.add(lc.getLatitude());
					geoData.add(lc.getLongitude());
				}
				if (lastPoint != null) {
					// jumps over 60 between two fixes are ignored
					distance += (LocationHelper.distance(lastPoint,
							currentPoint) > 60 ? 0 : LocationHelper.distance(
							lastPoint, currentPoint));
					speed = location.getSpeed();
					if (locationListener != null) {
						locationListener.onDistanceChange(distance, speed);
					}
				}
				lastPoint = currentPoint;
				if (isAlert) {
					// Looks up the destination and the station before it by name once, then keeps
					// them until stopAlert. If no name matches, the search repeats on every fix.
					if (destStation == null) {
						for (int i = 0; i < stations.size(); i++) {
							if (stations.get(i).getStation().equals(dest)) {
								destStation = stations.get(i);
								if (i != 0) {
									preStation = stations.get(i - 1);
								}
								break;
							}
						}
					}
					if (destStation != null) {
						// GPS fixes use the tighter threshold and network fixes the wider one;
						// with the defaults, a GPS fix 150 away triggers an alert while a fix 250
						// away does not. Fixes from other providers get no distance report.
						if ("gps".equals(location.getProvider())) {
							int alertDistance = gps_alert_distance;
							int destDis = LocationHelper.distance(
									new GeoPoint(Utils.toE6(location
											.getLatitude()), Utils.toE6(location
											.getLongitude())), new GeoPoint(
											destStation.getG_lat_e6(),
											destStation.getG_lon_e6()));
							if (alertListener != null) {
								alertListener.onDestDistanceChange(
										destStation, destDis,
										location.getProvider());
							}
							if (destDis < alertDistance) {
								// The dialog opens only once while hasAlert stays set, but
								// onDestAlert fires on every fix inside the radius.
								alert(location);
								if (alertListener != null) {
									alertListener.onDestAlert(destStation,
											destDis);
								}
							}
						} else if ("network".equals(location.getProvider())) {
							int alertDistance = network_alert_distance;
							int destDis = LocationHelper.distance(
									new GeoPoint(Utils.toE6(location
											.getLatitude()), Utils.toE6(location
											.getLongitude())), new GeoPoint(
											destStation.getG_lat_e6(),
											destStation.getG_lon_e6()));
							if (alertListener != null) {
								alertListener.onDestDistanceChange(
										destStation, destDis,
										location.getProvider());
							}
							if (destDis < alertDistance) {
								alert(location);
								if (alertListener != null) {
									alertListener.onDestAlert(destStation,
											destDis);
								}
							}
						}
					}
				}
			}
		};
		LocationHelper.getInstance().setOnLocationChangeListener(locationHandler);
	}

	private void alert(Location l) {
		if (!hasAlert) {
			Intent it = new Intent(this, ArriveAlertDialogActivity.class);
			// A service context has no task of its own, so starting an activity from it needs
			// FLAG_ACTIVITY_NEW_TASK.
			it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(it);
			hasAlert = true;
		}
	}

	private void initSensors() {
		// 初始化传感器
		sm = (SensorManager) getApplicationContext().getSystemService(
				SENSOR_SERVICE);

		// 加速度传感器
		accelerometerSensor = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		accelerometerListener = new SensorEventListener() {
			public void onSensorChanged(SensorEvent event) {
				/*
				 * record the accelerometer data together with the time it
				 * was received.
				 */
				float x = event.values[0];
				float y = event.values[1];
				float z = event.values[2];
				AccelData accelData = new AccelData(x, y, z);

				AccelData prevAccelData = accelDataList.getLast();
				if (prevAccelData == null) {
					// List is empty: first data item
					accelData.calcGravity();
					accelDataList.add(accelData);
				} else {
					accelData.calcGravity(prevAccelData);
					// Measures the sample with the filtered gravity estimate taken away, which
					// leaves the quick part of the motion.
					float a = accelData.calcMagnitude();

					/*
					 * Only process the accelerometer data once enough samples
					 * have been collected. Data after the pick-up timestamp
					 * with a magnitude over 1.5g is ignored as the phone is
					 * likely moving and the values will be unreliable.
					 */
					if ((accelDataList.size() > accelIgnoreDataNum)
							&& !(accelData.timestamp > accelPickUpPhoneTimestamp && a > 1.5f)
							&& accelData.timestamp > accelAccelUpDownTimestamp
							&& a > accelAccelThreshold) {
						Bundle bundle = new Bundle();
						bundle.putLong("timestamp", accelData.timestamp);
						bundle.putString("comment", "");
						// Blocks further peaks for 900 ms so a single jolt counts only once.
						accelAccelUpDownTimestamp = accelData.timestamp
								+ accelAccelUpDownTimeout;
						// Example: a = 1 adds 2·(π/4)/π = 0.5.
						current_value = (float) (current_value + 2 * Math.atan(a) / Math.PI);
						if (sensorListener != null) {
							// Here speed is the raw metres-per-second value, while the binder's
							// getters pass km/h.
							Float moodF = Float.parseFloat(String.valueOf(calculateMood(sensorData, speed, sec)));
							mood+=moodF;
							if(mood>1)mood=1;
							if(mood<0)mood=0;
							Float hpF = Float.parseFloat(String.valueOf(calculateHp(sensorData, speed, sec)));
							hp+=hpF;
							if(hp>1)hp=1;
							if(hp<0)hp=0;
							sensorListener.onMoodChange(mood, hp);
						}
					}
					// Appends every sample, accepted or not; the list keeps only the most recent
					// ones.
					accelDataList.add(accelData);
				}
			}

			public void onAccuracyChanged(Sensor sensor, int accuracy) {
			}
		};
		sm.registerListener(accelerometerListener, accelerometerSensor,
				SensorManager.SENSOR_DELAY_NORMAL);
	}

	/* SensorEvent data processing */
	private SensorDataList<AccelData> accelDataList = new SensorDataList<AccelData>();
////////////////////////////////////////////////////////////////////////////////////////////
	private static float kFilteringFactor = 0.6f;
	/**
	 * Dead time in milliseconds after an accepted peak.
	 */
	private static long accelAccelUpDownTimeout = 900;
	private static float accelAccelThreshold = 0.2f;
	/**
	 * Peaks count only once the list holds more than ten samples.
	 */
	private static int accelIgnoreDataNum = 10;
	private long accelAccelUpDownTimestamp = 0;
	/**
	 * Nothing shown assigns this field, so every sample's timestamp is past it and the 1.5 cap
	 * applies to all samples.
	 */
	private long accelPickUpPhoneTimestamp = 0;

	private boolean isRecord = false;
	private boolean isAlert = false;
	/**
	 * Set once the arrival dialog has opened, and blocks further dialogs until it is cleared.
	 */
	private boolean hasAlert = false;
	private boolean delayAlert = false;
	private Station destStation = null;
	private Station preStation = null;
	/**
	 * Alert radii in the units LocationHelper.distance returns; stopAlert and delayAlert switch
	 * them.
	 */
	private int network_alert_distance = 500;
	private int gps_alert_distance = 200;

	/**
	 * 1800 one-second ticks, which is 30 minutes.
	 */
	private static final int CHECK_INTERVAL = 30 * 60;

	private boolean isRecordMood = false;

	/**
	 * Runs on the timer thread. If the saved status is none or waiting and was last updated more
	 * than 7,200,000 ms (two hours) ago, it stops tracking, clears the guide info and saves the
	 * status with current status 2 and a fresh time.
	 */
	public void checkTimeOut() {
		AutoLog.e("####### check is time out?");
		Status status = UserHelper.getCurrentStatus();
			if (status.getCurrent_status() == STATUS_NONE
					|| status.getCurrent_status() == STATUS_WAITING) {
				if ((new Date().getTime() - Utils.stringToDate(
						status.getUpdate_status_time(), "yyyy-MM-dd HH:mm:ss")
						.getTime()) > 1000 * 2 * 60 * 60) { // 更新超过2小时
					stopService();
					// 清空guide信息
					status.setCurrent_status(2);
					status.setGuidePoint(null);
					status.setGuideString(null);
					status.setUpdate_status_time(Utils.dateToString(new Date(),
							"yyyy-MM-dd HH:mm:ss"));
					UserHelper.saveCurrentStatus(status);
				}
			}
	}

	public void setCostValue(float cost) {
		this.cost = cost;
	}

	public float getCostValue() {
		return cost;
	}

	/**
	 * onMoodChange is called from the accelerometer callback on each accepted peak.
	 */
	public interface SensorListener {
		public void onSensorChange(float value, double distance, double speed,
                                   int seconds);

		public void onMoodChange(float mood, float hp);
	}

	/**
	 * onTimeChange is called from the timer thread every second, and onDistanceChange from the
	 * location callback.
	 */
	public interface LocationListener {
		public void onDistanceChange(double distance, double speed);

		public void onTimeChange(int seconds);
	}

	public interface AlertListener {
		public void onDestDistanceChange(Station station, int distance,
                                         String provider);

		public void onDestPassed(Station preStation, int preDistance);

		public void onDestAlert(Station destStation, int destDistance);
	}

	private SensorListener sensorListener;
	/**
	 * Package-private; none of the binder methods sets it.
	 */
	LocationListener locationListener;
	private AlertListener alertListener;

	private ServiceBinder serviceBinder = new ServiceBinder();
	
	/**
	 * Holds the wall-clock time in milliseconds, set when init runs in the constructor.
	 */
	private class SensorData {
		public long timestamp;

		protected void init() {
			this.timestamp = System.currentTimeMillis();
		}
	}

	private class AccelData extends SensorData {
		public float x, y, z;
		public float gravityX = 0.0f, gravityY = 0.0f, gravityZ = 0.0f;
		public float magnitude;

		AccelData(float x, float y, float z) {
			super.init();
			this.x = x;
			this.y = y;
			this.z = z;
		}

		/**
		 * Seeds the gravity estimate for the first sample at 0.6 times the raw value.
		 */
		public void calcGravity() {
			gravityX = x * kFilteringFactor;
			gravityY = y * kFilteringFactor;
			gravityZ = z * kFilteringFactor;
		}

		/**
		 * A low-pass step: the new value is 0.6 times the raw value plus 0.4 times the previous
		 * gravity. Example: raw z 9.8 with previous 5.88 gives 5.88 + 2.352 = 8.232.
		 */
		public void calcGravity(AccelData prevData) {
			gravityX = x * kFilteringFactor + prevData.gravityX
					* (1 - kFilteringFactor);
			gravityY = y * kFilteringFactor + prevData.gravityY
					* (1 - kFilteringFactor);
			gravityZ = z * kFilteringFactor + prevData.gravityZ
					* (1 - kFilteringFactor);
		}

		public float calcMagnitude() {
			float xx = x - gravityX, yy = y - gravityY, zz = z - gravityZ;
			magnitude = (float) Math.sqrt(xx * xx + yy * yy + zz * zz);
			magnitude = Math.abs(magnitude);
			return magnitude;
		}
	}

	/**
	 * Bounded FIFO that drops the oldest item once the limit is passed.
	 */
	private class SensorDataList<Type> {
		private LinkedList<Type> dataList;
		private int maxSize;
		public static final int DEFAULT_MAX_SIZE = 100;

		SensorDataList(int maxSize) {
			this.maxSize = maxSize;
			initMemory();
		}

		SensorDataList() { // constructor with no args
			this.maxSize = DEFAULT_MAX_SIZE;
			initMemory();
		}

		private void initMemory() {
			dataList = new LinkedList<Type>();
		}

		public boolean add(Type data) {
			// Evicts only when the size already exceeds maxSize, so the list settles at maxSize +
			// 1 items, 101 by default.
			if (dataList.size() > maxSize) {
				dataList.removeFirst();
			}
			return dataList.add(data);
		}

		public int size() {
			return dataList.size();
		}

		/** Returns a ListIterator **/
		public ListIterator<Type> listIteratorFromLast() {
			if (dataList.isEmpty())
				return dataList.listIterator();
			// Starting at size lets the caller walk backward with previous().
			return dataList.listIterator(dataList.size());
		}

		public Type getLast() {
			// Returns null when the list is empty; the sensor callback takes that as its
			// first-sample signal.
			return (dataList.isEmpty()) ? null : dataList.getLast();
		}

		/** Call this method when it is time to reset the lists */
		public void clear() {
			dataList.clear();
		}
	}

	//////////////////////////////////////////////////////////////////////
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Runs on the thread whose looper the handler was built with, which for this field is
			// the service's main thread. It moves the last second's score into sensorData and
			// zeroes it, so each entry covers one tick.
			sensorData.add(current_value);
			current_value = 0;
			super.handleMessage(msg);
		}

	};

}
