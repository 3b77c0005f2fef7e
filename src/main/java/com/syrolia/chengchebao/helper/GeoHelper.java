/*
 * Moves points between two coordinate frames by a fixed microdegree offset, measures distances
 * between points, and geocodes an address through an HTTP JSON web service. getFromLocationName
 * chains the two network steps: getLocationInfo fetches and parses the reply, then getGeoPoint
 * turns each result into an Address holding latitude, longitude and the long name of the first
 * address component. Every distance overload ends in Location.distanceBetween, and the int
 * overload first scales microdegrees to degrees. HTTP protocol errors, JSON errors and missing
 * keys are rethrown as IOException.
 */
package com.syrolia.chengchebao.helper;

import android.location.Address;
import android.location.Location;

import com.sydedex.mapapi.GeoPoint;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeoHelper {

	/**
	 * Shifts the point only when satellite mode is off; in satellite mode the same point comes
	 * back unchanged.
	 */
	public static GeoPoint getDisplayPointFromRealPoint(GeoPoint point,boolean isSatelliteModeOn){
		GeoPoint dPoint ;
		if(!isSatelliteModeOn)  {
			dPoint = fromRealCoordToMapCoord(point);
		} else {
			dPoint = point;
		}
		return dPoint;
	}
	
	/**
	 * The branch is the reverse of getDisplayPointFromRealPoint: the shift back runs only in
	 * satellite mode.
	 */
	public static GeoPoint getDisplayPointFromMapPoint(GeoPoint point,boolean isSatelliteModeOn){
		GeoPoint dPoint ;
		if(isSatelliteModeOn)  {
			dPoint = fromMapCoordToRealCoord(point);
		} else {
			dPoint = point;
		}
		return dPoint;
	}
	//LatitudeE6 +2200
	//LongitudeE6 -4200  
	public static GeoPoint fromMapCoordToRealCoord(GeoPoint point){
		// Exact inverse of fromRealCoordToMapCoord: real (30000000, 120000000) maps to (29997800,
		// 120004200), and this method turns that back into the real point. Both build a new
		// GeoPoint and leave the argument as it was.
		GeoPoint newPoint = new GeoPoint(point.getLatitudeE6()+2200,point.getLongitudeE6()-4200);
		return newPoint;
	}
	
	//LatitudeE6 -2200
	//LongitudeE6 +4200  
	public static GeoPoint fromRealCoordToMapCoord(GeoPoint point){
		GeoPoint newPoint = new GeoPoint(point.getLatitudeE6()-2200,point.getLongitudeE6()+4200);
		return newPoint;
	}
	
	/**
	 * 两点间距离，单位m
	 */
	public static float DistanceOfTwoPoints(double la1, double lo1, double la2,
			   double lo2) {
		// distanceBetween writes the distance into results[0], and only that slot is read, so one
		// element is enough.
		float  results[] = new float[1];			
		Location.distanceBetween(la1, lo1, la2, lo2, results);
		
		return results[0];
	}
	
	public static float DistanceOfTwoPoints(int la1e6,int lo1e6,int la2e6,int lo2e6){
		// Multiplying by 1.0 forces double division, so 31234567 becomes 31.234567 degrees instead
		// of truncating to 31.
		return DistanceOfTwoPoints( 1.0*la1e6/1000000,1.0*lo1e6/ 1000000,1.0*la2e6/ 1000000,1.0*lo2e6/ 1000000);
	}
	
	public static float DistanceOfTwoPoints(GeoPoint p1,GeoPoint p2){
		return DistanceOfTwoPoints(p1.getLatitudeE6(), p1.getLongitudeE6(), p2.getLatitudeE6(), p2.getLongitudeE6());
	}
	
	
	public static JSONObject getLocationInfo(String address, int maxResults, double lowerLeftLatitude, double lowerLeftLongitude,
		      double upperRightLatitude, double upperRightLongitude) throws IOException{

		String bounds = "";
		try {
			// Only the pipe between the two corners is percent-encoded, giving lat,lng%7Clat,lng;
			// the decimal numbers go in as they are.
			bounds = String.valueOf(lowerLeftLatitude) + ',' + String.valueOf(lowerLeftLongitude) 
					+ URLEncoder.encode("|", "utf-8") + String.valueOf(upperRightLatitude) + ',' + String.valueOf(upperRightLongitude);
		} catch (UnsupportedEncodingException e) {
			return null;
		}

		String uriAPI = "http://ditu.google.cn/maps/api/geocode/json?";
		// The address text is UTF-8 percent-encoded; region, language and sensor are fixed query
		// parameters.
		String url = uriAPI + "address=" + URLEncoder.encode(address, "utf-8") + "&region=cn&bounds="+bounds+"&language=zh-CN&sensor=true";
		HttpGet httpRequest = new HttpGet(url); 
		HttpClient httpclient = new DefaultHttpClient(); 
		StringBuilder sb = new StringBuilder();  
		try {
			HttpResponse response = httpclient.execute(httpRequest);
	         
	         //从服务器获得一个输入流  
	         HttpEntity resEntity = response.getEntity();  
	         // The reply is read as UTF-8 line by line and the lines are joined without separators
	         // before parsing.
	         BufferedReader reader = new BufferedReader(new InputStreamReader(resEntity.getContent(),"UTF-8"));
	         //InputStreamReader 没有缓冲，效率低，需要加上缓冲区BufferReader  
	         String line = null;
	         while( (line = reader.readLine()) != null) {  
	            sb.append( line );  
	         }  
	         reader.close();  
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			// Protocol errors become a bare IOException, the method's only checked exception; IO
			// errors from execute or from reading propagate unchanged.
			throw new IOException();
		}  
		
		JSONObject jsonObject = new JSONObject();
		try {
			// A reply that does not parse as a JSON object also becomes IOException, so the empty
			// object made above is never returned.
			jsonObject = new JSONObject(sb.toString());
		} catch (JSONException e) {
			e.printStackTrace();
			throw new IOException();
		}
		return jsonObject;

		}
	
	  public static List<Address> getGeoPoint(JSONObject jsonObject) throws IOException {

		    List<Address> lstAddress = new ArrayList<Address>();
		    
		    try {
		      // A missing results key throws JSONException and so IOException, while an empty
		      // results array gives an empty list.
		      JSONArray array = (JSONArray) jsonObject.get("results");
		      int len = array.length();
		      for(int i=0;i<len;i++)
		      {
		    	  JSONObject item = array.getJSONObject(i);
		    	  double lat = item.getJSONObject("geometry").getJSONObject("location").getDouble("lat");
		          double lon = item.getJSONObject("geometry").getJSONObject("location").getDouble("lng");
		          String name = "";
		          JSONArray address_components =  (JSONArray) item.get("address_components");
		          // Only the first address component names the Address, and a result with no
		          // components fails the whole call, not just that item.
		          JSONObject addObj = address_components.getJSONObject(0);
		          name = addObj.getString("long_name");
		          
              Address address = new Address(Locale.CHINA);
              address.setLatitude(lat);
              address.setLongitude(lon);
              address.setFeatureName(name);

              lstAddress.add(address);		                        
		      }

		    } catch (JSONException e) {
		    	e.printStackTrace();
		    	throw new IOException();
		    }

		    return lstAddress;

		  }
	  
	  public static List<Address> getFromLocationName(String address, int maxResults, double lowerLeftLatitude, double lowerLeftLongitude,
			  double upperRightLatitude, double upperRightLongitude)throws IOException {
		JSONObject jsonObject = getLocationInfo(address, maxResults, lowerLeftLatitude, lowerLeftLongitude, upperRightLatitude, upperRightLongitude);
		   return getGeoPoint(jsonObject);
	  }
	
}
