/*
 * Estimates position from the current GSM cell and decides when a reported location needs
 * correcting. An eight-slot ring cache of CellInfo keyed by cid and lac holds two things for each
 * cell: the last position the device reported there, and a "fixed" position from a remote cell
 * lookup. updateLocation files each incoming location under the current cell and starts
 * GettingLocationFromCellTask when a lookup is due. That task posts mcc, mnc, cid and lac as JSON,
 * passes the result to OnNewLocationListener and then stores it through updateFixedLocation.
 * checkFixedLocation uses GPS freshness, the Wi-Fi scan count that WifiReceiver keeps and the
 * operator codes read by initCellInfo.
 */
package com.syrolia.chengchebao.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.syrolia.ui.base.BaseAsyncTask;
import com.syrolia.ui.base.CloudApp;
import com.syrolia.ui.helper.UmengHelper;
import com.syrolia.ui.util.AutoLog;
import com.syrolia.ui.util.Utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 位置服务提供类
 *
 */
public class LocationService  {

	/**
	 * 180000 ms. Inside this window checkFixedLocation trusts the last scan count; past it, a new
	 * scan starts.
	 */
	static final int WIFI_SCAN_INTERVAL = 3 * 60 * 1000;
	static final float WIFI_LOCATION_METERS = 150f;//视为可以认定为基于WIFI定位的精度（米）
	/**
	 * 120000 ms. A GPS fix younger than this is accepted without correction, for example one taken
	 * 30 s ago.
	 */
	static final int GPS_TIMEOUT_INTERVAL = 2 * 60 * 1000;
	
	/**
	 * Parsed from the network operator string as the first three digits and the rest, so "12345"
	 * gives mcc 123 and mnc 45; a parse failure sets the fallback pair in initCellInfo.
	 */
	private int mcc;
	private int mnc;
	private final int MAX_CACHED_CELL_INFO = 8;
	/**
	 * Ring buffer written only through putCell, with nextPosInCellInfo as the slot it overwrites
	 * next.
	 */
	private CellInfo[] cellInfo = new CellInfo[MAX_CACHED_CELL_INFO];
	private int nextPosInCellInfo = 0;
	/**
	 * This initializer runs before the constructor fills the array, so
	 * getLocationFromRecentCellInfo needs updateLocation to have returned 1 first.
	 */
	private CellInfo recentCellInfo = cellInfo[nextPosInCellInfo];

	private OnNewLocationListener onNewLocationListener;
	
	WifiManager wifiManager;
	WifiReceiver receiverWifi;
    List<ScanResult> wifiList;    
	
	int wifiLastScanResultNum = 0;
	long wifiLastScanTime = 0;
	
	/**
	 * With the value 1, a single other cached cell whose stored position is almostSame as the new
	 * location is enough to start a lookup.
	 */
	final int PROBLEM_CELL_NUM = 1;//出现几个位置相近的不同基站后，才获取一次基于基站的定位
	     
	/**
	 * Result of the last checkFixedLocation call, shown only by getDebugInfo.
	 */
	private boolean locationFixedStatus = false;

	/**
	 * Built when the class loads, so initCellInfo's system-service calls and receiver registration
	 * happen at that moment.
	 */
	public static LocationService _global_service = new LocationService();

	public static LocationService getInstance() {
		return _global_service;
	}
	
	public interface OnNewLocationListener {
		public void onLocationChanged(Location location);
	}

	public LocationService() {
		initCellInfo();
	}

	/**
	 * Zero in fixedLatitude marks a cell with no lookup result. Readers test that field alone to
	 * choose between the fixed and the reported position.
	 */
	private class CellInfo {
		private int cid;
		private int lac;
		private double latitude;
		private double longitude;
		private float accuracy;

		private double fixedLatitude;
		private double fixedLongitude;
		private float fixedAccuracy;
	
		/**
		 * Clears the fixed fields so a reused slot doesn't keep the previous cell's lookup result.
		 */
		public void setBasicInfo(int cid, int lac, double latitude,
				double longitude, float accuracy) {
			this.cid = cid;
			this.lac = lac;
			this.latitude = latitude;
			this.longitude = longitude;
			this.accuracy = accuracy;
			this.fixedLatitude = 0;
			this.fixedLongitude = 0;
			this.fixedAccuracy = 0;
		}
		
		/**
		 * Leaves the fixed fields alone, so a cell keeps its lookup result while its reported
		 * position moves.
		 */
		public void updateExistedLocation(double latitude, double longitude, float accuracy){
			this.latitude = latitude;
			this.longitude = longitude;
			this.accuracy = accuracy;
		}

		public void setFixedLocation(double fixedLatitude,
				double fixedLongitude, float fixedAccuracy) {
			this.fixedLatitude = fixedLatitude;
			this.fixedLongitude = fixedLongitude;
			this.fixedAccuracy = fixedAccuracy;
		}
		
		public int getCid(){
			return cid;
		}
		
		public int getLac(){
			return lac;
		}

		public double getLatitude() {
			return latitude;
		}

		public double getLongitude() {
			return longitude;
		}

		public float getAccuracy() {
			return accuracy;
		}

		public double getFixedLatitude() {
			return fixedLatitude;
		}

		public double getFixedLongitude() {
			return fixedLongitude;
		}

		public float getFixedAccuracy() {
			return fixedAccuracy;
		}
	}

	/**
	 * Every slot gets an object, so the loops never meet null; unused slots read as cid 0, lac 0.
	 * Wi-Fi setup sits after the operator parse in the same try, so a parse failure also leaves
	 * wifiManager null, which turns off the Wi-Fi branch of checkFixedLocation.
	 */
	private void initCellInfo() {
		for (int i = 0; i < MAX_CACHED_CELL_INFO; i++) {
			cellInfo[i] = new CellInfo();
		}
		
		TelephonyManager tm = (TelephonyManager)CloudApp.getContext().getSystemService(Context.TELEPHONY_SERVICE);
    	String operator = tm.getNetworkOperator();
    	try{
	    	mcc = Integer.parseInt(operator.substring(0, 3));
	    	mnc = Integer.parseInt(operator.substring(3));
	    	
	    	wifiManager = (WifiManager)CloudApp.getContext().getSystemService(Context.WIFI_SERVICE);
	    	receiverWifi = new WifiReceiver();
	    	CloudApp.getContext().registerReceiver(receiverWifi, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    	}catch(Exception e){
    		mcc = 460;
    		mnc = 0;
    		UmengHelper.onEvent(CloudApp.getContext(), "event_init_cell_error");
    	}
	}
	
	/**
	 * The provider is always NETWORK_PROVIDER and the time is now, so checkFixedLocation's GPS
	 * branch never accepts these locations.
	 */
	public Location buildLocation(double latitude, double longitude, float accuracy){
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(accuracy);
		location.setTime(System.currentTimeMillis());
		location.setProvider(LocationManager.NETWORK_PROVIDER);
		return location;
	}
	
	public Location getLocationFromRecentCellInfo(){
		return buildLocation(recentCellInfo.getFixedLatitude(), recentCellInfo.getFixedLongitude(), 0);
	}
	
	/**
	 * Returns the first matching slot's fix if it has one, else that cell's last reported
	 * position, or null when the cell isn't cached.
	 */
	private Location getFixedLocationFromCellCache(int cid, int lac){
		for(CellInfo ci : cellInfo){
			if(cid == ci.getCid() && lac == ci.getLac()){
				Location location = null;
				if(ci.getFixedLatitude() != 0){
					location = buildLocation(ci.getFixedLatitude(), ci.getFixedLongitude(), ci.getFixedAccuracy());
				}else{
					location = buildLocation(ci.getLatitude(), ci.getLongitude(), ci.getAccuracy());
				}
				return location;
			}
		}
		return null;
	}
	
	/**
	 * Does no duplicate check, so callers search first. After eight puts the index wraps to 0 and
	 * the oldest cell is evicted.
	 */
	private CellInfo putCell(int cid, int lac, double latitude,
			double longitude, float accuracy){
		CellInfo cell = cellInfo[nextPosInCellInfo];
		cell.setBasicInfo(cid, lac, latitude, longitude, accuracy);
		nextPosInCellInfo++;
		if(nextPosInCellInfo >= MAX_CACHED_CELL_INFO){
			nextPosInCellInfo = 0;
		}
		return cell; 
	}

	/**
	 * Returns 0 when no GSM cell is readable or nothing was started, 1 when the current cell
	 * already has a fix (recentCellInfo then points at it), and 2 when a lookup task was started.
	 */
	public int updateLocation(Location l, boolean updateNow) {
		int ret = 0;

		double lat = l.getLatitude();
		double lon = l.getLongitude();
		float accuracy = l.getAccuracy();
		
		TelephonyManager tm = (TelephonyManager) CloudApp.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		GsmCellLocation cl;
		int cid, lac;
		try{
			// On a non-GSM phone the cast throws, and the catch returns 0.
			cl = (GsmCellLocation) tm.getCellLocation();
			if(cl == null){
				UmengHelper.onEvent(CloudApp.getContext(), "event_cannot_get_cid");
				return 0;				
			}
			cid = cl.getCid();
			lac = cl.getLac();
		}catch(Exception e){
			UmengHelper.onEvent(CloudApp.getContext(), "event_not_gsm");
			return 0;
		}		

		CellInfo existedCell = null;
		int existedLocation = 0;
		// One pass does two jobs: it finds the current cell (the last match wins) and counts other
		// cells recorded at almost the same spot, a sign that the device sees a different tower
		// from the same place.
		for (CellInfo ci : cellInfo) {
			if (cid == ci.getCid() && lac == ci.getLac()) {
				existedCell = ci;
			}else{
				if(Utils.almostSame(lat, ci.getLatitude())
						&& Utils.almostSame(lon, ci.getLongitude())){
					existedLocation++;
				}
			}
		}
		if(existedCell != null){
			if(existedCell.getFixedLatitude() != 0){
				ret = 1;
				recentCellInfo = existedCell;
			}else if(updateNow){
				// A cell cached without a fix, its lookup failed or never started: updateNow
				// forces one, as for a new cell.
				new GettingLocationFromCellTask().execute(new Integer[] {
						cid, lac });
				ret = 2;
			}
			// Runs after the decision, so the almostSame checks above compared against the
			// previous reported position.
			existedCell.updateExistedLocation(lat, lon, accuracy);
		}else{			
			// Stored before the task starts, so updateFixedLocation later finds this slot unless
			// eight newer cells have pushed it out.
			putCell(cid, lac, lat, lon, accuracy);
			if (existedLocation >= PROBLEM_CELL_NUM || updateNow) {
				// 可以获取一次基于CELL_ID的定位
				new GettingLocationFromCellTask().execute(new Integer[] {
						cid, lac });
				ret = 2;
			}			
		}		
		
		return ret;
	}

	/**
	 * Writes the fix into every matching slot. If the cell was evicted while the lookup ran, it is
	 * put back with a zero reported position.
	 */
	public void updateFixedLocation(int cid, int lac, Location updatedLocation) {
		boolean foundCell = false;
		for (CellInfo ci : cellInfo) {
			if (cid == ci.getCid() && lac == ci.getLac()) {
				ci.setFixedLocation(updatedLocation.getLatitude(),
						updatedLocation.getLongitude(), updatedLocation.getAccuracy());
				foundCell = true;
			}
		}
		if(!foundCell){
			CellInfo ci = putCell(cid, lac, 0, 0, 0);
			ci.setFixedLocation(updatedLocation.getLatitude(),
					updatedLocation.getLongitude(), updatedLocation.getAccuracy());
		}
	}
	
	/**
	 * On a cache hit the listener is called at once; on a miss it is called only later, when the
	 * task succeeds. A hit with no listener set is dropped.
	 */
	public void getLocationFromCell(){
		TelephonyManager systemService = (TelephonyManager) CloudApp.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		GsmCellLocation cl;
		int cid, lac;
		try{
			cl = (GsmCellLocation) systemService.getCellLocation();
			if(cl == null){
				UmengHelper.onEvent(CloudApp.getContext(), "event_cannot_get_cid");
				return;
			}
			cid = cl.getCid();
			lac = cl.getLac();
		}catch(Exception e){
			UmengHelper.onEvent(CloudApp.getContext(), "event_not_gsm");
			return;
		}	
		Location location = getFixedLocationFromCellCache(cid, lac);
		if(location != null){
			if(onNewLocationListener != null)
				onNewLocationListener.onLocationChanged(location);
		}else{
			new GettingLocationFromCellTask().execute(new Integer[] { cid, lac });
		}
	}

	/**
	 * Keeps only the size of the latest scan, and only that count is used in checkFixedLocation.
	 */
	class WifiReceiver extends BroadcastReceiver { 
        public void onReceive(Context c, Intent intent) { 
        	if (wifiManager != null){
        		wifiList = wifiManager.getScanResults();
        		if( wifiList != null)
        			wifiLastScanResultNum = wifiList.size();
        	}
        }
    }
	
	/**
	 * Returns true when the location should be corrected. Example: a network location with 100 m
	 * accuracy, a scan one minute old and 5 results returns false. wifiLastScanTime starts at 0,
	 * so the first call with wifiCheck starts a scan and doesn't accept on Wi-Fi grounds.
	 */
	public boolean checkFixedLocation(Location location, boolean wifiCheck){
		locationFixedStatus = false;
		
		/* 这种情况下，location是基于GPS的定位，我们也认为是准的 */
		if (LocationManager.GPS_PROVIDER.equals(location.getProvider())
				&& (System.currentTimeMillis() - location.getTime()) < GPS_TIMEOUT_INTERVAL){
			return false;
		}
		
		/* 这种情况下，location是基于Wifi的定位，也认为是准的；超过扫描间隔时重新扫描Wifi */
		if(wifiManager != null && wifiCheck){
			if(wifiManager.isWifiEnabled()){
				if((System.currentTimeMillis() - wifiLastScanTime) < WIFI_SCAN_INTERVAL){
					if(wifiLastScanResultNum > 0 && location.getAccuracy() <= WIFI_LOCATION_METERS)
						return false;
				}else{
					// Starting a scan doesn't return early: this call falls through to the
					// operator check with the old count unused.
					wifiManager.startScan();
					wifiLastScanTime = System.currentTimeMillis();
				}			
			}
		}
		
		/* 国内指定运营商网络下的定位需要修正 */
		if(mcc == 460){
			// The mnc values for which correction applies; membership sets locationFixedStatus and
			// returns true.
			int supportedMNCForFixed[] = new int[]{0};
			for(int m : supportedMNCForFixed){
				if(m == mnc){
					locationFixedStatus = true;
					return true;
				}
			}
		}

		return false;
	}
	
	public void setOnNewLocationListener(OnNewLocationListener onNewLocationListener){
		this.onNewLocationListener = onNewLocationListener;
	}
	
	public String getDebugInfo(){
		StringBuilder sb = new StringBuilder();
		sb.append("调试信息：\n");
		sb.append("定位修正检测：");
		sb.append(locationFixedStatus);
		
		
		TelephonyManager tm = (TelephonyManager) CloudApp.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		CellLocation cell = tm.getCellLocation();
		// No cell, or a non-GSM phone, shows GsmCellLocation's unknown values, cid=-1,lac=-1.
		GsmCellLocation cl = cell instanceof GsmCellLocation ? (GsmCellLocation) cell : new GsmCellLocation();
		int cid = cl.getCid();
		int lac = cl.getLac();
		
		sb.append("\n基站信息：");
		sb.append("cid="); sb.append(cid); sb.append(",");
		sb.append("lac="); sb.append(lac); sb.append("\n");
		
		sb.append("Wifi信息：");
		if(wifiManager != null && wifiManager.isWifiEnabled()){
			sb.append("已打开。当前信号源数目：");
			sb.append(wifiManager.getScanResults().size());
		}else{
			sb.append("已关闭");
		}
		
		sb.append("\nCELL缓存信息：\n");
		// Prints all eight slots, unused ones included, as zero entries.
		for(CellInfo ci : cellInfo){
			sb.append("cid="); sb.append(ci.getCid()); sb.append(",");
			sb.append("lac="); sb.append(ci.getLac()); sb.append(" ");
			sb.append("pos:(");
			sb.append(Utils.formatDecimal4(ci.getLatitude())); sb.append(",");
			sb.append(Utils.formatDecimal4(ci.getLongitude())); sb.append(",");
			sb.append(Utils.formatDecimal(ci.getAccuracy())); 
			sb.append("), ");
			sb.append("fixed:(");
			sb.append(Utils.formatDecimal4(ci.getFixedLatitude())); sb.append(",");
			sb.append(Utils.formatDecimal4(ci.getFixedLongitude())); sb.append(",");
			sb.append(Utils.formatDecimal(ci.getFixedAccuracy()));
			sb.append(")\n");
		}
				
		return sb.toString();
	}
	
	
	/**
	 * doInBackground stores cid, lac and the result in fields so onPostExecuteCore can use them
	 * after the request.
	 */
	private class GettingLocationFromCellTask extends BaseAsyncTask<Integer, Integer, Integer> {

		private Location updatedLocation;
		int cid, lac;

		/**
		 * Sends one tower with the outer mcc and mnc, joins the response lines without separators
		 * and reads latitude, longitude and accuracy from its location object. Any failure gives
		 * null and is logged; the finally block aborts the post so the connection is released in
		 * every case.
		 */
		private Location _getLocationFromCell(int mcc, int mnc, int cid, int lac) {

			Location location = null;

			DefaultHttpClient client = new DefaultHttpClient();
			HttpPost post = new HttpPost("http://www.google.com/loc/json");
			JSONObject holder = new JSONObject();
			try {
				holder.put("version", "1.1.0");
				holder.put("host", "maps.google.com");
				holder.put("address_language", "zh_CN");
				holder.put("request_address", true);
				holder.put("radio_type", "");		
				holder.put("carrier", "");

				JSONObject tower = new JSONObject();
				tower.put("mobile_country_code", mcc);
				tower.put("mobile_network_code", mnc);
				tower.put("cell_id", cid);
				tower.put("location_area_code", lac);

				JSONArray towerarray = new JSONArray();
				towerarray.put(tower);
				holder.put("cell_towers", towerarray);

				StringEntity query = new StringEntity(holder.toString());
				post.setEntity(query);

				HttpResponse resp = client.execute(post);
				HttpEntity entity = resp.getEntity();

				BufferedReader buffReader = new BufferedReader(
						new InputStreamReader(entity.getContent()));
				StringBuffer strBuff = new StringBuffer();
				String result = null;
				while ((result = buffReader.readLine()) != null) {
					strBuff.append(result);
				}

				JSONObject json = new JSONObject(strBuff.toString());
				JSONObject subjson = new JSONObject(json.getString("location"));
				double latitude = subjson.getDouble("latitude");
				double longitude = subjson.getDouble("longitude");
				float accuracy = (float) subjson.getDouble("accuracy");
				location = buildLocation(latitude, longitude, accuracy);
			} catch (Exception e) {
				location = null;
				AutoLog.e(e.getMessage());
				UmengHelper.onEvent(CloudApp.getContext(), "event_location_sync_error");
			} finally {
				post.abort();
			}

			return location;
		}

		protected Integer doInBackground(Integer... params) {

			this.cid = params[0];
			this.lac = params[1];

			updatedLocation = _getLocationFromCell(mcc, mnc, cid, lac);
			// The returned value is a constant; the outcome travels in updatedLocation.
			return 0;
		}

		protected void onPostExecuteCore(Integer result) {
			if (updatedLocation != null) {
				if (onNewLocationListener != null) {
					onNewLocationListener.onLocationChanged(updatedLocation);
				}
				// The listener is notified before the cache stores the fix. A failed lookup leaves
				// the cell without a fix, so the next forced update retries.
				updateFixedLocation(cid, lac, updatedLocation);
			}
		}
	}
}
