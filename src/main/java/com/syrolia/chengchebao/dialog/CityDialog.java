/*
 * Dialog with two chained spinners for picking a province and then a city, optionally filled from
 * the device location, that reports the chosen City to a callback. Loading provinces selects one,
 * whose selection starts a background load of its cities; the city spinner's selection writes the
 * city_id field that submit reads. isFirstTime and isAutoDetect decide, when a city list arrives,
 * whether to preselect the saved or the detected city.
 */
package com.syrolia.chengchebao.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.syrolia.chengchebao.R;
import com.syrolia.chengchebao.helper.UserHelper;
import com.syrolia.chengchebao.model.City;
import com.syrolia.chengchebao.model.Line;
import com.syrolia.chengchebao.service.DataService;
import com.syrolia.chengchebao.service.GeoService;
import com.syrolia.chengchebao.task.GetCity;
import com.syrolia.chengchebao.util.LocalMemory;
import com.syrolia.ui.base.BaseAsyncTask;
import com.syrolia.ui.helper.LocationHelper;
import com.syrolia.ui.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CityDialog extends Dialog
{
	private List<City> provinces;
	private List<City> cities;
	private ArrayAdapter<City> cityAdpt;
	private ArrayAdapter<City> provinceAdpt;
	private Spinner city;
	private Spinner province;
	/**
	 * Id of the city shown in the city spinner; only its selection listener writes it, and submit
	 * and GetLinesTask read it.
	 */
	private long city_id;
	private Location l;
	AlertDialog waitDialog;
	/**
	 * True until the first city list has loaded, so the saved user city is preselected only once.
	 */
	private boolean isFirstTime=true;
	/**
	 * Set when a location lookup finishes and cleared once the detected city has been picked from
	 * a city list; -1 in detected_city_id means none yet.
	 */
	private boolean isAutoDetect=false;
	private long detected_city_id=-1;
	private OnCityChange listener;
	/**
	 * When true, submit stores the city as the user's current city and syncs its lines; only the
	 * constructors that take a listener can make it true.
	 */
	private boolean isChangeCurrentCity=false;
	private Context ctx;
	public CityDialog(Context context,  int theme)
	{
		super(context, theme);
		ctx=context;

	}
	public CityDialog(Context context, OnCityChange listener)
	{
		super(context,R.style.NotitleDialog);
		ctx=context;

		this.listener=listener;
		isChangeCurrentCity=true;

	}
	public CityDialog(Context context, OnCityChange listener, boolean isChangeCurrentCity)
	{
		super(context,R.style.dialog);
		ctx=context;

		this.listener=listener;
		this.isChangeCurrentCity=isChangeCurrentCity;

	}
	public CityDialog(Context context,  boolean cancelable,
			DialogInterface.OnCancelListener cancelListener)
	{
		super(context, cancelable, cancelListener);
		ctx=context;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		setContentView(R.layout.city_change);
		province = (Spinner) findViewById(R.id.province);
		city = (Spinner) findViewById(R.id.city);
		provinceAdpt = new ArrayAdapter<City>(ctx,
				android.R.layout.simple_spinner_item, new City[]{})
		{
		};
		cityAdpt = new ArrayAdapter<City>(ctx,
				android.R.layout.simple_spinner_item, new City[]{})
		{
		};
		province.setAdapter(provinceAdpt);
		city.setAdapter(cityAdpt);
		province.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id)
			{
				// Each province change loads that province's cities in the background; the city
				// spinner is refreshed only when that task completes.
				new Cities().execute(provinces.get(position)
						.getCity_id());

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});
		city.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id)
			{
				city_id = cities.get(position).getCity_id();

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}

		});

		findViewById(R.id.auto_city).setOnClickListener(
				new android.view.View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						// Uses the cached most recent location; if there is none, or its provider
						// is the string "empty", the click does nothing.
						l=LocationHelper.getInstance()
								.getMostRecentLocation();
						if(l!=null && !"empty".equals(l.getProvider()))
						{
							waitDialog = new AlertDialog.Builder(ctx).create();
							LayoutInflater inflater = LayoutInflater.from(ctx);
							View view = inflater.inflate(R.layout.waiting, null);
							waitDialog.setView(view);
							((TextView)view.findViewById(R.id.waiting_text)).setText("定位中,请稍后...");
							waitDialog.show();
						
							new GetCity(ctx,l,new GetCity.OnGetCity()
							{
								
								@Override
								public void onGetCityFinish(City detectedCity)
								{
									DataService ds=new DataService();
									isAutoDetect=true;
									detected_city_id=detectedCity.getCity_id();
									String p=ds.getProvinceByCityId(detected_city_id);
									// Falls back to position 0 if no province name matches; for
									// example, provinces [A, B, C] with p equal to B's name give
									// position 1.
									int position=0;
									for (int i = 0; i < provinces.size(); i++)
									{
										City c = provinces.get(i);
										if (c.getName().equals(p))
										{
											position=i;
											break;
										}
									}
									// A Spinner does not fire onItemSelected when set to its
									// current position, so if the detected province is already
									// shown, its cities are already loaded and the city is picked
									// here; otherwise, selecting the province loads its cities and
									// Cities picks the city.
									if(province.getSelectedItemPosition()==position)
									{
										if (isAutoDetect && detected_city_id!=-1)
										{
											for (int i = 0; i < cities.size(); i++)
											{
												City c = cities.get(i);
												if (c.getCity_id() == detected_city_id)
												{
													city.setSelection(i);
												}
											}
											isAutoDetect=false;
											}
									}else
									{
										province.setSelection(position);
									}
									if(waitDialog!=null)
									{
									waitDialog.dismiss();
									}
									
								}
							}).execute();
						}
						
					}
				});
		findViewById(R.id.change_submit).setOnClickListener(new android.view.View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				DataService ds=new DataService();
				City city=ds.getCityById(city_id);
				if(isChangeCurrentCity)
				{
					UserHelper.putCurrentCityName(city.getName());
					UserHelper.putCurrentCityId(city.getCity_id());
					UserHelper.putTelCode(city.getTel_code());
					// GetLinesTask reads the city_id field, so it syncs lines for the same city
					// just stored.
					new GetLinesTask().execute();
				}
				// The callback runs in every case, after any storing, and the dialog does not
				// dismiss itself here.
				listener.onCityChangeSubmit(city);
			}
		});
		new Province().execute();
		super.onCreate(savedInstanceState);
	}	
	public class Province extends BaseAsyncTask<Void, Void, Integer>
	{

		@Override
		protected Integer doInBackground(Void... params)
		{
			DataService ds=new DataService();
			provinces=ds.getProvinces();
			// A new adapter replaces the old one; drop-down rows inflate spinner_item fresh on
			// each call and ignore convertView.
			provinceAdpt = new ArrayAdapter<City>(ctx,
					android.R.layout.simple_spinner_item, provinces)
			{
				@Override
				public View getDropDownView(int position, View convertView,
						ViewGroup parent)
				{
					View view = getLayoutInflater().inflate(R.layout.spinner_item,
							parent, false);
					((TextView) view.findViewById(R.id.text1)).setText(getItem(
							position).toString());

					return view;
				}
			};
			return 0;
		}
		@Override
		protected void onPostExecuteCore(Integer result)
		{
			if(result==0)
			{
				provinceAdpt.notifyDataSetChanged();
				province.setAdapter(provinceAdpt);
				// This local city_id shadows the field and holds the saved user city, -1 when
				// there is none; isFirstTime is cleared only after a city list loads.
				long city_id=UserHelper.getCityId();
				if(isFirstTime && city_id!=-1)
				{
					DataService ds=new DataService();
					String p=ds.getProvinceByCityId(city_id);
					for (int i = 0; i < provinces.size(); i++)
					{
						City c = provinces.get(i);
						if (c.getName().equals(p))
						{
							province.setSelection(i);
							return;
						}
					}
				}
			}
		}
		
	}
	public class GetLinesTask extends BaseAsyncTask<Void, Void, Integer>
	{

		@Override
		protected Integer doInBackground(Void... params)
		{
			DataService ds=new DataService();
			GeoService gs=new GeoService();
			long formated_city_id=Utils.formatCityId(city_id);
			if (ds.needSyncLine(formated_city_id))
			{
				// The LocalMemory getLines flag is true only while the remote fetch runs; finally
				// clears it even when parsing throws.
				LocalMemory.getInstance().setGetLines(true);
				JSONObject json = ds.getLinesFromRemote(formated_city_id);
				try
				{
					if (json.getBoolean("success"))
					{
						// lines is one comma-separated string, so "a,b,c" gives three Line
						// objects, which are kept in memory, then stored, then the version is
						// updated.
						String linesArray[] = json.getString("lines").split(",");
						List<Line> linesList = new ArrayList<Line>();
						for (int i = 0; i < linesArray.length; i++)
						{
							linesList.add(new Line(linesArray[i]));
						}
						LocalMemory.getInstance().setLines(linesList);
						ds.putLines(linesList, formated_city_id);
						gs.updateVersion(formated_city_id);
					}
				} catch (Exception e)
				{
					// Any failure, including a missing key or a null response, is printed and
					// swallowed, and the task still returns 0.
					e.printStackTrace();
				} finally
				{
					LocalMemory.getInstance().setGetLines(false);
				}
			}
			return 0;
		}
		
	}
	/**
	 * Loads the cities of the province id passed first, then preselects either the saved city on
	 * first load or the detected city.
	 */
	public class Cities extends BaseAsyncTask<Long, Void, Integer>
	{

		@Override
		protected Integer doInBackground(Long... params)
		{
			DataService ds=new DataService();
			cities=ds.getCities(params[0]);
			cityAdpt = new ArrayAdapter<City>(ctx,
					android.R.layout.simple_spinner_item, cities)
			{
				@Override
				public View getDropDownView(int position, View convertView,
						ViewGroup parent)
				{
					View view = getLayoutInflater().inflate(R.layout.spinner_item,
							parent, false);
					((TextView) view.findViewById(R.id.text1)).setText(getItem(
							position).toString());

					return view;
				}
			};
			return 0;
		}
		@Override
		protected void onPostExecuteCore(Integer result)
		{
			if(result==0)
			{
				cityAdpt.notifyDataSetChanged();
				city.setAdapter(cityAdpt);
				long city_id=UserHelper.getCityId();
				if(isFirstTime && city_id!=-1)
				{
					// The loop does not break, so if several entries share the id, the last one is
					// selected.
					for (int i = 0; i < cities.size(); i++)
					{
						City c = cities.get(i);
						if (c.getCity_id() == city_id)
						{
							city.setSelection(i);
						}
					}
					isFirstTime=false;
				}
				// Runs after the first-time block, so when both apply, the detected city is
				// selected last and wins.
				if(isAutoDetect && detected_city_id!=-1)
				{
					for (int i = 0; i < cities.size(); i++)
					{
						City c = cities.get(i);
						if (c.getCity_id() == detected_city_id)
						{
							city.setSelection(i);
						}
					}
					isAutoDetect=false;
					}
			}
		}
		
	}
	
	public interface OnCityChange
	{
		public void onCityChangeSubmit(City city);
	}

}
