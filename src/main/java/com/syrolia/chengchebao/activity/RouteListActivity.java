/*
 * Shows the user's past rides as a list and, on tap, either explains why a ride has no track or
 * opens its track on a map. onCreate sets up the navigation bar, binds an adapter to the shared
 * routes list, wires item clicks, then shows a wait dialog and starts GetRoutes. GetRoutes loads
 * rides off the UI thread and, on success, appends them to routes and refreshes the adapter before
 * closing the dialog.
 */
package com.syrolia.chengchebao.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.syrolia.chengchebao.R;
import com.syrolia.chengchebao.helper.ToastHelper;
import com.syrolia.chengchebao.model.Route;
import com.syrolia.chengchebao.service.DataService;
import com.syrolia.ui.base.BaseActivity;
import com.syrolia.ui.base.BaseAsyncTask;
import com.syrolia.ui.base.BaseListAdapter;
import com.syrolia.ui.util.Utils;
import com.ocpsoft.pretty.time.PrettyTime;

import java.util.ArrayList;
import java.util.List;

public class RouteListActivity extends BaseActivity {

	/**
	 * Reads rows straight from routes, so anything added there shows up only after
	 * notifyDataSetChanged.
	 */
	private BaseListAdapter<Route> routeListAdapter = null;
	private ListView routeListView = null;

	/**
	 * Starts empty, so the list is blank until GetRoutes finishes.
	 */
	private List<Route> routes = new ArrayList<Route>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.routelist);

		((TextView) findViewById(R.id.NavigationTitle)).setText("行程回顾");

		((Button) findViewById(R.id.NavigationLeftButton)).setText(getString(R.string.btn_historyback));
		((Button) findViewById(R.id.NavigationLeftButton)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Each call inflates a fresh row and ignores convertView.
		this.routeListAdapter = new BaseListAdapter<Route>(this.routes, new BaseListAdapter.ListAdapterCallback() {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				Route r = RouteListActivity.this.routes.get(position);

				View view = getLayoutInflater().inflate(R.layout.routelist_item, null);

				// Elapsed seconds run from the start of waiting to the end of the ride; for
				// example 3725 s gives 1 h, 2 min, 5 s. The distance is divided by 1000 for
				// kilometres, so 12500 shows as "12.50公里". Speed is distance over those seconds,
				// scaled by 3.6 to turn metres per second into km/h.
				int sec = (int) Utils.diffSeconds(r.getStartWaitingTime(), r.getEndTime());
				int ssec = sec % 60;
				int smin = sec / 60 % 60;
				int shour = sec / 60 / 60;

				((TextView) view.findViewById(R.id.route_hour)).setText(String.valueOf(shour));
				((TextView) view.findViewById(R.id.route_min)).setText(String.valueOf(smin));
				((TextView) view.findViewById(R.id.route_seconds)).setText(String.valueOf(ssec));
				((TextView) view.findViewById(R.id.title)).setText(r.getLineName());
				((TextView) view.findViewById(R.id.distance)).setText(Utils.numberFormat(r.getDistance() / 1000.0, "#0.00") + "公里");
				((TextView) view.findViewById(R.id.speed)).setText(Utils.numberFormat(r.getDistance() / sec * 3.6, "#0.00") + "公里/小时");
				((TextView) view.findViewById(R.id.cost)).setText("票价 " + Utils.numberFormat(r.getCost(), "#0.00") + "元");
				((TextView) view.findViewById(R.id.city)).setText(r.getCityName());

				// Renders the end time relative to the current moment.
				PrettyTime p = new PrettyTime();
				((TextView) view.findViewById(R.id.route_date)).setText(p.format(r.getEndTime())); // 按结束时间显示

				return view;
			}
		});

		this.routeListView = (ListView) findViewById(R.id.route_list);
		this.routeListView.setAdapter(this.routeListAdapter);

		this.routeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// A distance of zero means no track was recorded, and anything under 10 is too
				// short to draw. Only longer rides open MapShowActivity.
				if (RouteListActivity.this.routes.get(position).getDistance() == 0) {
					ToastHelper.showMessage("您在乘车过程中没有打开行程记录，无查显示行程轨迹");
				} else if (RouteListActivity.this.routes.get(position).getDistance() < 10) {
					ToastHelper.showMessage("您乘车的距离太短无法绘制行程轨迹");
				} else {
					// 显示历史轨迹
					Bundle bundle = new Bundle();
					// The map screen gets map_type 2 and the ride's id, taken from the same routes
					// entry the row shows.
					bundle.putInt("map_type", 2);
					bundle.putLong("route_id", RouteListActivity.this.routes.get(position).getId());
					redirect(MapShowActivity.class, bundle);
				}
			}
		});

		// The dialog stays up until onPostExecuteCore closes it.
		waitDialog(null, "正在获取行程列表");
		new GetRoutes().execute();
	}

	/**
	 * Set true while GetRoutes runs and cleared when it completes or is cancelled.
	 */
	boolean isGettingData = false;

	@Override
	protected void onResume() {
		super.onResume();
	}

	public class GetRoutes extends BaseAsyncTask<Void, Void, Integer> {
		private List<Route> routelist = new ArrayList<Route>();

		@Override
		protected Integer doInBackground(Void... params) {
			isGettingData = true;
			DataService ds = new DataService();
			// Results go into the task's own list rather than routes, so the adapter's data is not
			// touched off the UI thread.
			this.routelist = ds.getRouteList();

			// A null or empty result returns 2, which leaves routes unchanged and the list empty.
			if (this.routelist != null && this.routelist.size() > 0) {
				return 0;
			}
			else {
				return 2;
			}
		}

		@Override
		protected void onCancelled() {
			// Only the flag is reset here.
			isGettingData = false;
		}

		@Override
		protected void onPostExecuteCore(Integer result) {
			if (result == 0) {
				// Rows are appended on the UI thread, where the adapter is told about them.
				RouteListActivity.this.routes.addAll(this.routelist);
				routeListAdapter.notifyDataSetChanged();
			}

			isGettingData = false;
			closeWaitDialog();
			// The base class handling runs last, after the dialog is closed.
			super.onPostExecuteCore(result);
		}
	}

}
