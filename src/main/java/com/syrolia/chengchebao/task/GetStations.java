/*
 * Loads the details and stations of the lines that match a name in the current city. It tries the
 * local store first, and only when that returns nothing asks the server, saving each fetched
 * detail locally. The station listener gets a code (0 or 2) with the list, and then the base
 * task's listener is notified.
 */
package com.syrolia.chengchebao.task;

import com.syrolia.chengchebao.cond.LineList;
import com.syrolia.chengchebao.helper.JsonHelper;
import com.syrolia.chengchebao.helper.UserHelper;
import com.syrolia.chengchebao.model.LineDetail;
import com.syrolia.chengchebao.model.Station;
import com.syrolia.chengchebao.service.DataService;
import com.syrolia.ui.base.BaseAsyncTask;
import com.syrolia.ui.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetStations extends BaseAsyncTask<Void, Void, Integer> {
	private String fullName;
	private List<LineDetail> lineDetail = new ArrayList<LineDetail>();
	private OnGetStations getStationsListener;

	public GetStations(String fullName, OnGetStations listener) {
		this.fullName = fullName;
		this.getStationsListener = listener;
	}

	@Override
	protected Integer doInBackground(Void... params) {
		DataService ds = new DataService();
		LineList cond = new LineList();
		// For a full line name, the local query uses its simple name followed by "(", while the
		// remote request below always uses the bare simple name.
		if (Utils.isFullLineName(fullName)) {
			cond.setLine(Utils.toSimpleLineName(fullName) + "(");
		} else {
			cond.setLine(fullName);
		}
		cond.setCity_id(UserHelper.getCityId());
		List<LineDetail> localDetails = ds.getLineDetailsFromLocal(cond);
		// A null or empty local result triggers the remote fetch; any non-empty local result is
		// returned with code 0 and no network call.
		if (localDetails == null || localDetails.size() <= 0) {
			cond.setCity_id(UserHelper.getCityId());
			cond.setLine(Utils.toSimpleLineName(fullName));
			JSONObject json = ds.getStationsFromRemote(cond);
			try {
				if (json.getBoolean("success")) {
					JSONArray array = json.getJSONArray("lines");
					for (int i = 0; i < array.length(); i++) {
						JSONObject j = (JSONObject) array.get(i);
						LineDetail rl = JsonHelper.jsonToObject(j,
								LineDetail.class);
						// Each detail gets a simple name derived from its full name, and is saved
						// under the current city and full name before it is added to the result.
						rl.setSimplename(Utils.toSimpleLineName(rl.getFullname()));
						ArrayList<Station> stations = JsonHelper
								.jsonToArray(j.getJSONArray("stations"),
										Station.class);
						rl.setStations(stations);
						ds.putLineDetail(rl, UserHelper.getCityId(),
								rl.getFullname());
						lineDetail.add(rl);
					}
					// A successful response with no lines still returns 0 with an empty list.
					return 0;
				} else {
					return 2;
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Details saved before the exception remain in the local store and in lineDetail,
				// so the listener gets a partial list with code 2.
				return 2;
			}
		} else {
			lineDetail = new ArrayList<LineDetail>(localDetails);
		}
		return 0;
	}

	@Override
	protected void onPostExecuteCore(Integer result) {
		if (getStationsListener != null) {
			getStationsListener.onGetStationsFinish(result, lineDetail);
		}
		// listener is a field inherited from BaseAsyncTask; it runs after the station listener.
		if (listener != null) {
			listener.doOnPostExecuteCore();
		}
	}

	public interface OnGetStations {
		public void onGetStationsFinish(int result, List<LineDetail> stations);
	}

}
