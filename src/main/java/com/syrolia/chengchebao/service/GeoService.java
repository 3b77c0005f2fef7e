/*
 * Turns coordinates into address text and city records by sending a JSON geocode request through
 * HttpHelper and reading the first result into string maps. getPlaceString is the core request.
 * getCityName, getCityId and getLocationDescription each build a Geocoding condition holding a
 * "lat,lng" string and then read keys from the map it returns. The city and version methods
 * delegate to the DatabaseHelper singleton. getLocationDescription and getDebugInfo share the
 * static locationDescriptionMap, a small cache of descriptions keyed by coordinates formatted to
 * four decimals.
 */
package com.syrolia.chengchebao.service;

import android.location.Location;

import com.syrolia.chengchebao.cond.Geocoding;
import com.syrolia.chengchebao.helper.DatabaseHelper;
import com.syrolia.chengchebao.helper.GeoHelper;
import com.syrolia.chengchebao.helper.HttpHelper;
import com.syrolia.chengchebao.model.City;
import com.syrolia.ui.util.Utils;
import com.sydedex.mapapi.GeoPoint;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GeoService {

	private DatabaseHelper helper;
	
    private static final String getplaceString = "http://maps.googleapis.com/maps/api/geocode/json";
    
    public static HashMap<String, String> locationDescriptionMap = new HashMap<String, String>();
    public static final int LOCATION_MAP_MAX_SIZE = 8;
    
    public GeoService(){
    	helper = DatabaseHelper.getInstance();
    }

	/**
	 * Maps formatted_address and cloud_place, plus one entry per address component keyed by that
	 * component's first type with its long_name as the value; a later component whose first type
	 * matches an earlier one replaces it. Empty results, a missing field or a failed request all
	 * land in the catch and give an empty map, never null.
	 */
	public Map<String,String> getPlaceString(Geocoding cond){
		Map<String,String> map = new HashMap<String,String>();
    	JSONObject result = HttpHelper.geoRequestForJSON(getplaceString, HttpHelper.toParamUrl(cond));	
    	try {
    		JSONObject subJsonObj = result.getJSONArray("results").getJSONObject(0);
    		map.put("formatted_address", subJsonObj.getString("formatted_address"));
    		
    		JSONArray addrArray = subJsonObj.getJSONArray("address_components");
    		for(int i = 0 ; i < addrArray.length();i ++){
    			JSONObject o = addrArray.getJSONObject(i);
    			map.put(o.getJSONArray("types").getString(0),o.getString("long_name"));
    		}
    		// Joins administrative_area_level_1, locality, sublocality and route in that order
    		// with no separator; each part goes through Utils.formatEmptyStr because any of the
    		// four keys may be absent.
    		map.put(
    				"cloud_place", 
    				Utils.formatEmptyStr(map.get("administrative_area_level_1")) 
        			+ Utils.formatEmptyStr(map.get("locality")) 
        			+ Utils.formatEmptyStr(map.get("sublocality")) 
        			+ Utils.formatEmptyStr(map.get("route"))
    			);
    		return map;
		} catch (Exception e) {
			e.printStackTrace();			
		}  
    	return new HashMap<String,String>();
	}
	
	/**
	 * Reads geometry.location and stores lat and lng as decimal strings next to formatted_address,
	 * instead of the component entries.
	 */
	public Map<String,String> getplacelocation(Geocoding cond){
		Map<String,String> map = new HashMap<String,String>();
    	JSONObject result = HttpHelper.geoRequestForJSON(getplaceString, HttpHelper.toParamUrl(cond));	
    	try {
    		JSONObject subJsonObj = result.getJSONArray("results").getJSONObject(0);
    		map.put("formatted_address", subJsonObj.getString("formatted_address"));
    		
    		// The value is discarded, but a missing address_components throws. The method then
    		// returns null, unlike getPlaceString.
    		subJsonObj.getJSONArray("address_components");
    		
    		JSONObject o = subJsonObj.getJSONObject("geometry").getJSONObject("location");
    		map.put("lat", String.valueOf(o.getDouble("lat")));
    		map.put("lng", String.valueOf(o.getDouble("lng")));

		} catch (Exception e) {
			e.printStackTrace();	
			map = null;
		}  
    	return map;
	}
	
	/**
	 * E6 integers are converted back to degrees; a failed lookup gives an empty map, so the result
	 * is then null.
	 */
	public String getCityName(int latE6, int lngE6){
		Geocoding cond = new Geocoding();
    	cond.setSensor(true);
    	cond.setLatlng(Utils.e6ToDouble(latE6) +"," + Utils.e6ToDouble(lngE6));
		Map<String,String> map = getPlaceString(cond);
		return map.get("locality");
	}
	
	public City getCityId(int latE6, int lngE6){
		Geocoding cond = new Geocoding();
    	cond.setSensor(true);
    	cond.setLatlng(Utils.e6ToDouble(latE6) +"," + Utils.e6ToDouble(lngE6));
		Map<String,String> map = getPlaceString(cond);
		if(map!=null)
			return helper.getCityIdByName(map.get("administrative_area_level_1"),map.get("locality"));
		return null;
	}
	
	public City getCityByCityName(String cityName, String cityCloudName){		
		return helper.getCityIdByName(cityName, cityCloudName);
	}
	
	public int getVersion(long city_id){
		return helper.getVersion(city_id);
	}
	
	public void updateVersion(long city_id){
		helper.updateVersion(city_id);
	}
	
	/**
	 * Synchronized on the class, so two callers can't change the shared cache at once. Example: a
	 * position formatted as 31.2346 and 121.4737 gives the key 31.2346#121.4737, so fixes that
	 * agree to four decimals share one description.
	 */
	public static synchronized String getLocationDescription(Location location) {
		String lat = Utils.formatDecimal(location.getLatitude(), "#0.0000");
		String lon = Utils.formatDecimal(location.getLongitude(), "#0.0000");
		String key = lat + "#" + lon;
		String description = locationDescriptionMap.get(key);
		if(description == null){
			try{
				GeoService service = new GeoService();
				Geocoding cond = new Geocoding();
				cond.setSensor(true);
				// The cache key uses the raw position, but the request sends the position after
				// GeoHelper.fromRealCoordToMapCoord, passed through E6 integers.
				GeoPoint p = GeoHelper.fromRealCoordToMapCoord(new GeoPoint(Utils.toE6Int(location.getLatitude()), Utils.toE6Int(location.getLongitude())));
				cond.setLatlng(Utils.e6ToDouble(p.getLatitudeE6()) + "," + Utils.e6ToDouble(p.getLongitudeE6()));
				Map<String, String> locationMap = service.getPlaceString(cond);
				if(locationMap != null){
					// Clears only when the size exceeds 8, so the cache grows to 9 entries and
					// then empties completely. A failed lookup stores null, so that key is fetched
					// again on the next call.
					if(locationDescriptionMap.size() > LOCATION_MAP_MAX_SIZE){
						locationDescriptionMap.clear();
					}
					description = locationMap.get("cloud_place"); 
					locationDescriptionMap.put(key, description);
				}
			}catch(Exception e){
				e.printStackTrace();				
			}
		}
		return description;
	}
	
	public static String getDebugInfo(){
		StringBuilder sb = new StringBuilder();
		sb.append("地址缓存调试信息：\n");
		Iterator<Map.Entry<String, String>> iter = locationDescriptionMap.entrySet().iterator();
		while(iter.hasNext()){
			Map.Entry<String,String> entry = iter.next();
			sb.append(entry.getKey());
			sb.append(":");
			sb.append(entry.getValue());
			sb.append("\n");
		}
		return sb.toString();		
	}
}
