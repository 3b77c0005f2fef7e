/*
 * Shows current weather and a short forecast, and lets the user refresh by location or pick
 * another city. Each fetch runs a GetWeather task whose completion callback takes no data. The
 * result is read back from the shared LocalMemory singleton and drawn by fillWeather. On start,
 * the cached weather is drawn at once, then a new fetch is started.
 */
package com.syrolia.chengchebao.activity;

import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrolia.chengchebao.R;
import com.syrolia.chengchebao.dialog.CityDialog;
import com.syrolia.chengchebao.helper.ToastHelper;
import com.syrolia.chengchebao.model.City;
import com.syrolia.chengchebao.model.Weather;
import com.syrolia.chengchebao.task.GetWeather;
import com.syrolia.chengchebao.util.LocalMemory;
import com.syrolia.ui.base.BaseActivity;
import com.syrolia.ui.helper.LocationHelper;

import java.util.List;

public class WeatherActivity extends BaseActivity {
	private CityDialog dialog;
	private TextView currentCityName;
	private Button weatherRefresh, changeCity;
	/**
	 * Set only by the refresh button; getWeather passes whatever it holds to the task.
	 */
	Location location;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.app_weather);
		((Button) findViewById(R.id.NavigationLeftButton))
				.setText(getString(R.string.btn_historyback));
		((Button) findViewById(R.id.NavigationLeftButton)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
			
		});
		currentCityName = (TextView) findViewById(R.id.city_name);
		
		weatherRefresh = (Button) findViewById(R.id.weather_refresh);
		weatherRefresh.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				location = LocationHelper.getInstance()
						.getMostRecentLocation();

				// With no fix, or a provider named "empty", refresh does nothing and starts no
				// request.
				if (location == null
						|| "empty".equals(location.getProvider())) {
					return;
				}
				getWeather();
			}
		});
		
		changeCity = (Button) findViewById(R.id.changeCityButton);
		changeCity.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A new dialog is built on each tap. Choosing a city renames the header, shows a
				// wait dialog and fetches weather by that city's coordinates.
				dialog = new CityDialog(WeatherActivity.this, new CityDialog.OnCityChange() {
					
					@Override
					public void onCityChangeSubmit(City city) {
						currentCityName.setText(city.getName());
						
						
						waitDialog(null, "获取天气中...");
						new GetWeather(city.getLat(), city.getLon(), new GetWeather.OnGetWeather() {
							@Override
							public void onGetWeatherFinish() {
								// The task's result is taken from LocalMemory, not from the
								// callback; a missing condition counts as failure and shows an
								// error toast.
								Weather w = LocalMemory.getInstance().getWeather();
								if (w != null && w.getCondition()!=null) {
									fillWeather(w);
								} else {
									ToastHelper.showError("无法获得 " + city.getName() + " 的天气");
								}
								// The wait dialog is closed on both success and failure.
								closeWaitDialog();
							}
						}).execute();
						// The city dialog is dismissed as soon as the task starts, without waiting
						// for its result.
						dialog.dismiss();
					}
				}, false);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.show();
				
			}
			
		});
	
	
		// Draws cached weather first so the screen is not blank, then asks for fresh data;
		// location has not been set by this class at this point.
		fillWeather(LocalMemory.getInstance().getWeather());
		getWeather();
	}
	private void getWeather() {
		// Unlike the city path, this shows no wait dialog and ignores a result without a
		// condition.
		new GetWeather(location, new GetWeather.OnGetWeather() {

			@Override
			public void onGetWeatherFinish() {
				Weather w = LocalMemory.getInstance().getWeather();

				if (w != null && w.getCondition()!=null) {
					fillWeather(w);
				}
			}

		}).execute();
	}

	/**
	 * Draws only when the condition is non-empty and not the literal text "null". The icon and
	 * condition text come from the first forecast when there is one, otherwise from the current
	 * weather.
	 */
	private void fillWeather(final Weather w) {
		try {
			if (w.getCondition() != null
					&& !("".equals(w.getCondition()))
					&& !("null".equals(w.getCondition()))) {
				if (w.getForecasts().size() > 0) {
					((ImageView) findViewById(R.id.weather_icon))
							.setImageResource(Weather
									.typeToSmallResId(w.getForecasts().get(0)
											.getType()));
					((TextView) findViewById(R.id.weather_condition))
							.setText(w.getForecasts().get(0).getCondition());
				} else {
					((ImageView) findViewById(R.id.weather_icon))
							.setImageResource(Weather.typeToSmallResId(w
									.getType()));
					((TextView) findViewById(R.id.weather_condition))
							.setText(w.getCondition());
				}
				((TextView) findViewById(R.id.weather_current_tmep))
						.setText(w.getTemp() + "℃");
				((TextView) findViewById(R.id.weather_humidity)).setText(w
						.getHumidity());
				((TextView) findViewById(R.id.weather_wind)).setText(w
						.getWind());
				// Index 0 supplies the whole-day range; indexes 1 to 3 fill the three following
				// day rows.
				List<Weather.Forecast> f = w.getForecasts();
				if (f != null && f.size() > 1) {
					((TextView) findViewById(R.id.weather_temp)).setText("全天："
							+ f.get(0).getTempLow() + "℃ ~ "
							+ f.get(0).getTempHigh() + "℃");
					((ImageView) findViewById(R.id.weather1_icon))
							.setImageResource(Weather.typeToResId(f.get(1)
									.getType()));
					((TextView) findViewById(R.id.weather1_temp))
							.setText(f.get(1).getTempLow() + "℃ ~ "
									+ f.get(1).getTempHigh() + "℃");
					((TextView) findViewById(R.id.weather1_condition))
							.setText(f.get(1).getCondition());
					((TextView) findViewById(R.id.weather1_day)).setText(f
							.get(1).getDayOfWeek());

					((ImageView) findViewById(R.id.weather2_icon))
							.setImageResource(Weather.typeToResId(f.get(2)
									.getType()));
					((TextView) findViewById(R.id.weather2_temp))
							.setText(f.get(2).getTempLow() + "℃ ~ "
									+ f.get(2).getTempHigh() + "℃");
					((TextView) findViewById(R.id.weather2_condition))
							.setText(f.get(2).getCondition());
					((TextView) findViewById(R.id.weather2_day)).setText(f
							.get(2).getDayOfWeek());

					((ImageView) findViewById(R.id.weather3_icon))
							.setImageResource(Weather.typeToResId(f.get(3)
									.getType()));
					((TextView) findViewById(R.id.weather3_temp))
							.setText(f.get(3).getTempLow() + "℃ ~ "
									+ f.get(3).getTempHigh() + "℃");
					((TextView) findViewById(R.id.weather3_condition))
							.setText(f.get(3).getCondition());
					((TextView) findViewById(R.id.weather3_day)).setText(f
							.get(3).getDayOfWeek());

				}

			}
		} catch (Exception e) {
			// Any exception, such as a null w from an empty cache, only prints a stack trace, and
			// views not yet reached keep their old content.
			e.printStackTrace();
		}
	}
}
