/*
 * Lists the user's past trips, loaded once by GetRoutes from DataService while a wait dialog
 * shows. Each row gives the trip's duration from the start of waiting to the end time, its
 * distance, average speed, cost and city, and its end time relative to now. Tapping a row opens
 * MapShowActivity with map_type 2 and that route's id.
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
import com.syrolia.chengchebao.model.Route;
import com.syrolia.chengchebao.service.DataService;
import com.syrolia.ui.base.BaseActivity;
import com.syrolia.ui.base.BaseAsyncTask;
import com.syrolia.ui.base.BaseListAdapter;
import com.syrolia.ui.util.Utils;
import com.ocpsoft.pretty.time.PrettyTime;

import java.util.ArrayList;
import java.util.List;

public class CostListActivity extends BaseActivity {
	
	/**
	 * Filled only by GetRoutes, and read directly by the adapter.
	 */
	private List<Route> routes = new ArrayList<Route>();
	private BaseListAdapter<Route> routeListAdapter;
	/**
	 * True while GetRoutes runs, and reset when it finishes or is cancelled.
	 */
	boolean isGettingData;	
	private ListView routeListView;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.routelist);
		((TextView)findViewById(R.id.NavigationTitle)).setText("行程回顾");
		((Button)findViewById(R.id.NavigationRightButton)).setBackgroundResource(R.drawable.button_search);
				
		routeListAdapter = new BaseListAdapter<Route>(routes, new BaseListAdapter.ListAdapterCallback() {
			public View getView(int position, View convertView, ViewGroup parent) {
					Route route = routes.get(position);
					// A fresh row is inflated on every call; convertView is not reused.
					View view = getLayoutInflater().inflate(R.layout.routelist_item, null);
					// The duration is split into hours, minutes and seconds: 3725 s gives 3725 %
					// 60 = 5 s, 62 % 60 = 2 min and 62 / 60 = 1 h. With distance in metres, as the
					// division by 1000 for kilometres implies, distance/sec*3.6 turns metres per
					// second into km/h.
					int sec = (int)Utils.diffSeconds(route.getStartWaitingTime(), route.getEndTime());
					int ssec = sec % 60;
					int smin = sec/60 % 60;
					int shour = sec/60/60;
					
					((TextView) view.findViewById(R.id.route_hour)).setText(String.valueOf(shour));
					((TextView) view.findViewById(R.id.route_min)).setText(String.valueOf(smin));
					((TextView) view.findViewById(R.id.route_seconds)).setText(String.valueOf(ssec));

					((TextView) view.findViewById(R.id.title)).setText(route.getLineName());
					((TextView) view.findViewById(R.id.distance)).setText(Utils.numberFormat(route.getDistance()/1000d, "#0.00")+"公里");
					((TextView) view.findViewById(R.id.speed)).setText(Utils.numberFormat(route.getDistance()/sec*3.6, "#0.00")+"公里/小时");
					((TextView) view.findViewById(R.id.cost)).setText("花费 "+Utils.numberFormat(route.getCost(), "#0.00")+"元");
					((TextView) view.findViewById(R.id.city)).setText(route.getCityName());
					// Shows the route's end time relative to now.
					PrettyTime prettyTime = new PrettyTime();

					((TextView) view.findViewById(R.id.route_date)).setText(prettyTime.format(route.getEndTime()));	
					
					return view;
			}
		});
		
		routeListView = (ListView)findViewById(R.id.route_list);
		routeListView.setAdapter(routeListAdapter);
		routeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Row positions map straight to routes, as this list has no header.
				Bundle bundle = new Bundle();
				bundle.putInt("map_type", 2);
				bundle.putLong("route_id", routes.get(position).getId());
				redirect(MapShowActivity.class, bundle);
			}
		});
		// The dialog is closed by GetRoutes when it finishes.
		waitDialog(null,"正在获取行程列表");
		new GetRoutes().execute();
	}
	
	protected void onResume() {
        super.onResume();
	}
	
	
	public class GetRoutes extends BaseAsyncTask<Void, Void, Integer>{
		private List<Route> routelist = new ArrayList<Route>();

		@Override
		protected Integer doInBackground(Void... params) {
			isGettingData = true;
			DataService ds = new DataService();
			routelist = ds.getRouteList();
			// A null or empty list gives code 2, which leaves routes empty and the list blank.
			if (routelist != null && routelist.size() > 0) {
				return 0;
			} else {
				return 2;
			}
		}
		
		@Override
		protected void onCancelled() {
			isGettingData = false;
		}
		@Override
		protected void onPostExecuteCore(Integer resultCode) {
			// Only code 0 adds rows, but the flag is cleared and the dialog closed for both codes.
			if (resultCode == 0) {
				routes.addAll(routelist);
				routeListAdapter.notifyDataSetChanged();
			}
			isGettingData = false;
			closeWaitDialog();

			super.onPostExecuteCore(resultCode);
		}
		
	}

}
