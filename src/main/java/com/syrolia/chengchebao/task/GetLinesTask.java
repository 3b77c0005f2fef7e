/*
 * Loads the bus line list for the current city. When no city is known yet and a location was
 * given, it geocodes the location to a city, stores the city id and telephone code, and then
 * either downloads the lines (caching them in memory, in the local store and as a version) or
 * reads them locally. Otherwise it uses the memory cache, falling back to the local store filtered
 * by keyword. The listener gets 0 on success or 1 on an exception, but it is not called at all
 * while another task is downloading.
 */
package com.syrolia.chengchebao.task;

import android.content.Context;
import android.location.Address;
import android.location.Location;

import com.syrolia.chengchebao.R;
import com.syrolia.chengchebao.helper.UserHelper;
import com.syrolia.chengchebao.model.City;
import com.syrolia.chengchebao.model.Line;
import com.syrolia.chengchebao.service.DataService;
import com.syrolia.chengchebao.service.GeoService;
import com.syrolia.chengchebao.util.LocalMemory;
import com.syrolia.ui.base.BaseAsyncTask;
import com.syrolia.ui.base.CloudApp;
import com.syrolia.ui.util.Utils;
import com.sydedex.mapapi.Geocoder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GetLinesTask extends BaseAsyncTask<Void, Void, Integer> {
	private Context ctx;
	private String keyword;
	private Location l;
	private List<Line> lines = new ArrayList<Line>();
	private OnGetLine getLineListener;

	public GetLinesTask(Context context) {
		this.ctx = context;
	}

	/**
	 * This constructor and the keyword one leave ctx and l null; the geocoder path needs l, which
	 * only the Location constructor sets, so a null ctx is never reached.
	 */
	public GetLinesTask(Context context, OnGetLine listener) {
		this.getLineListener = listener;
	}

	public GetLinesTask(Context context, String keyword,
			OnGetLine listener) {
		this.keyword = keyword;
		this.getLineListener = listener;
	}

	public GetLinesTask(Location l, OnGetLine listener) {
		this.ctx = CloudApp.getContext(); // the geocoder below needs one
		this.getLineListener = listener;
		this.l = l;
	}

	@Override
	protected Integer doInBackground(Void... params) {
		try {
			// The flag is set during a remote download; a concurrent task returns 9, which
			// onPostExecuteCore filters out, so its listener is never called.
			if(LocalMemory.getInstance().isGetLines()){
				return 9;
			}else{
			DataService ds = new DataService();
			if (UserHelper.getCityId() == -1 && l != null) {
				GeoService gs = new GeoService();
				Geocoder coder = new Geocoder(ctx,
						ctx.getResources().getString(R.string.sydedex_api_key));
				City city = null;
				try {
					List<Address> address = coder.getFromLocation(l.getLatitude(),
							l.getLongitude(), 1);
					@SuppressWarnings("unused")
					String key = address.get(0).getAdminArea();
					for (int i = 0; i < address.size(); i++) {
						city = gs.getCityByCityName(address.get(i).getAdminArea(), address.get(i).getLocality());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// When no city is resolved, nothing is stored and lines stays empty, so the
				// listener gets result 0 with an empty list.
				if (city == null || city.getCity_id() == -1) {
				} else {
					LocalMemory.getInstance().setCityId(city.getCity_id());
					long formated_city_id = 0;
					// A city with flag 1 keeps its id as is; any other city has its id passed
					// through Utils.formatCityId before it is stored and used.
					if(city.getFlag()==1){
						formated_city_id = city.getCity_id();
					}else{
						formated_city_id = Utils.formatCityId(city
								.getCity_id());
					}
					UserHelper.putCurrentCityId(formated_city_id);
					UserHelper.putTelCode(city.getTel_code());
					if (ds.needSyncLine(formated_city_id)) {
						LocalMemory.getInstance().setGetLines(true);
						JSONObject json = ds
								.getLinesFromRemote(formated_city_id);
						try {
							if (json.getBoolean("success")) {
								String linestr = json.getString("lines");
								// The server sends all lines as one comma-separated string; for
								// example, "1,2,K3" yields three Line objects.
								String[] linesArray = linestr.split(",");
								List<Line> linesList = new ArrayList<Line>();
								for (int i = 0; i < linesArray.length; i++) {
									linesList.add(new Line(linesArray[i]));
								}
								LocalMemory.getInstance().setLines(linesList);
								ds.putLines(linesList, formated_city_id);
								gs.updateVersion(formated_city_id);
								lines = new ArrayList<Line>(linesList);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}finally{
							// The flag is cleared whether parsing succeeds or throws, so later
							// tasks can download again.
							LocalMemory.getInstance().setGetLines(false);
						}
					} else {
						lines = new ArrayList<Line>(ds.getLines(
								formated_city_id, keyword));
					}
				}
			} else {
				lines = LocalMemory.getInstance().getLines();
				// The keyword filters only the local query, which runs on a null or empty memory
				// cache; only an unfiltered result is cached, as the list of all lines.
				if (lines == null || lines.size() == 0) {
					lines = new ArrayList<Line>(ds.getLines(
							UserHelper.getCityId(), keyword));
					if (keyword == null)
						LocalMemory.getInstance().setLines(lines);
				}
			}
			}
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
			return 1;
		}
	}

	@Override
	protected void onPostExecuteCore(Integer result) {
		if (getLineListener != null && result != 9)
			getLineListener.onGetLineFinish(result, lines);
	}

	public interface OnGetLine {
		public void onGetLineFinish(int result, List<Line> lineList);
	}
}
