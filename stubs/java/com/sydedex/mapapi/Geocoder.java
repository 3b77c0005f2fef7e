// Stand-in for the map SDK (com.sydedex.mapapi): reverse geocoding to the data set's nearest city and district.
package com.sydedex.mapapi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import android.content.Context;
import android.location.Address;

public class Geocoder {

	public Geocoder(Context context, String key) {
	}

	/**
	 * The city nearest the device point, if within 100 km (admin area its province, locality its
	 * name); when that is the data set's own city, its nearest district as sub-locality.
	 */
	public List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
		CityData data = CityData.load();
		List<Address> result = new ArrayList<Address>();
		CityData.Named city = CityData.nearest(data.cities, latitude, longitude);
		if (city == null || maxResults < 1 || CityData.distance(latitude, longitude, city.lat, city.lon) > 100000)
			return result;
		Address address = new Address(Locale.CHINA);
		address.setAdminArea(city.province);
		address.setLocality(city.name);
		CityData.Named district = CityData.nearest(data.districts, latitude, longitude);
		if (city == data.cities.get(0) && district != null)
			address.setSubLocality(district.name);
		address.setLatitude(latitude);
		address.setLongitude(longitude);
		result.add(address);
		return result;
	}
}
