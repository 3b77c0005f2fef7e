/*
 * Describes current weather and a forecast list, and maps weather to drawable resources. A type
 * code is one of the ten constants below; urlToType derives it from the end of an icon URL, and
 * typeToResId and typeToSmallResId turn it into large or small drawable ids. Forecast is an inner
 * class, so each one belongs to a Weather instance and is made through getForecastInstance.
 */
package com.syrolia.chengchebao.model;

import com.syrolia.chengchebao.R;

import java.io.Serializable;
import java.util.List;

public class Weather implements Serializable{
	public static final int SUNNY = 1;
	public static final int RAIN = 2;
	public static final int SLEET = 3;
	public static final int CLOUDY = 4;
	public static final int SNOW = 5;
	public static final int STORM = 6;
	public static final int MOSTLY_SUNNY = 7;
	public static final int MOSTLY_CLOUDY = 8;
	public static final int SUNNY_RAIN = 9;
	public static final int FOG = 10;


	private String condition;
	private String temp;
	private String humidity;
	private String wind;
	private List<Forecast> forecasts;
	// 标注天气的类型，使用前面定义的常量
	private int type;

	/**
	 * Non-static, so it needs an enclosing Weather, and serializing a Forecast also carries that
	 * Weather with it.
	 */
	public class Forecast implements Serializable{
		private String dayOfWeek;
		private String tempLow;
		private String tempHigh;
		private String condition;
		private int type;
		
		public int getType() {
			return type;
		}
		public void setType(int type) {
			this.type = type;
		}
		public String getDayOfWeek() {
			return dayOfWeek;
		}
		public void setDayOfWeek(String dayOfWeek) {
			this.dayOfWeek = dayOfWeek;
		}
		public String getTempLow() {
			return tempLow;
		}
		public void setTempLow(String tempLow) {
			this.tempLow = tempLow;
		}
		public String getTempHigh() {
			return tempHigh;
		}
		public void setTempHigh(String tempHigh) {
			this.tempHigh = tempHigh;
		}
		public String getCondition() {
			return condition;
		}
		public void setCondition(String condition) {
			this.condition = condition;
		}
	}

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	public String getTemp() {
		return temp;
	}

	public void setTemp(String temp) {
		this.temp = temp;
	}

	public String getHumidity() {
		return humidity;
	}

	public void setHumidity(String humidity) {
		this.humidity = humidity;
	}

	public String getWind() {
		return wind;
	}

	public void setWind(String wind) {
		this.wind = wind;
	}

	public List<Forecast> getForecasts() {
		return forecasts;
	}

	public void setForecasts(List<Forecast> forecasts) {
		this.forecasts = forecasts;
	}
	/**
	 * Lets code outside this class build a Forecast bound to this Weather without the outer.new
	 * syntax.
	 */
	public Weather.Forecast getForecastInstance(){
		return new Forecast();
	}
	/**
	 * Checks run in order and the first suffix match wins, so longer names must come first:
	 * chance_of_rain.gif before rain.gif, mostly_cloudy.gif before cloudy.gif, mostly_sunny.gif
	 * before sunny.gif, and rain_snow.gif before snow.gif.
	 */
	public static int urlToType(String url){
		// url must not be null, since endsWith is called on it directly.
		if(url.endsWith("chance_of_rain.gif")){
			return SUNNY_RAIN;
		}else if(url.endsWith("mostly_cloudy.gif")){
			return MOSTLY_CLOUDY;
		}else if(url.endsWith("cloudy.gif") || url.endsWith("overcast.gif")){
			return CLOUDY;
		}else if(url.endsWith("mostly_sunny.gif")){
			return MOSTLY_SUNNY;
		}else if(url.endsWith("rain.gif")){
			return RAIN;
		}else if(url.endsWith("rain_snow.gif") || url.endsWith("sleet.gif")){
			return SLEET;
		}else if((url.endsWith("snow.gif") || url.endsWith("chance_of_snow.gif") || url.endsWith("flurries.gif"))){
			return SNOW;
		}else if(url.endsWith("sunny.gif")){
			return SUNNY;
		}else if((url.endsWith("storm.gif") || url.endsWith("chance_of_storm.gif")||url.endsWith("chance_of_tstorm.gif") || url.endsWith("thunderstorm.gif"))){
			return STORM;
		}else if((url.endsWith("fog.gif") || url.endsWith("dust.gif") || url.endsWith("haze.gif"))){
			return FOG;
		}
		
		// No suffix matched; 0 is not one of the constants, and both resource lookups below turn
		// it into the sunny image.
		return 0;
	}
	
	public static int typeToResId(int t){
		// Sunny is the default, so 0 or any unknown code shows the sunny drawable; example:
		// typeToResId(4) gives R.drawable.cloudy.
		int resId = R.drawable.sunny;
		switch(t){
		case SUNNY:
			resId = R.drawable.sunny;
			break;
		case RAIN:
			resId = R.drawable.rain;
			break;
		case SLEET:
			resId = R.drawable.sleet;
			break;
		case CLOUDY:
			resId = R.drawable.cloudy;
			break;
		case SNOW:
			resId = R.drawable.snow;
			break;
		case STORM:
			resId = R.drawable.storm;
			break;
		case MOSTLY_SUNNY:
			resId = R.drawable.mostly_sunny;
			break;
		case MOSTLY_CLOUDY:
			resId = R.drawable.mostly_cloudy;
			break;
		case SUNNY_RAIN:
			resId = R.drawable.sunny_rain;
			break;
		case FOG:
			resId = R.drawable.fog;
			break;
		}
		
		return resId;
	}

	public static int typeToSmallResId(int t){
		// Same mapping as typeToResId, but to the small drawables, with the same sunny fallback
		// for unknown codes.
		int resId = R.drawable.sunny_small;
		switch(t){
		case SUNNY:
			resId = R.drawable.sunny_small;
			break;
		case RAIN:
			resId = R.drawable.rain_small;
			break;
		case SLEET:
			resId = R.drawable.sleet_small;
			break;
		case CLOUDY:
			resId = R.drawable.cloudy_small;
			break;
		case SNOW:
			resId = R.drawable.snow_small;
			break;
		case STORM:
			resId = R.drawable.storm_small;
			break;
		case MOSTLY_SUNNY:
			resId = R.drawable.mostly_sunny_small;
			break;
		case MOSTLY_CLOUDY:
			resId = R.drawable.mostly_cloudy_small;
			break;
		case SUNNY_RAIN:
			resId = R.drawable.sunny_rain_small;
			break;
		case FOG:
			resId = R.drawable.fog_small;
			break;
		}
		
		return resId;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
	
}
