/*
 * Lists stations near the user's current position, one page at a time, and opens LineActivity for
 * a tapped station. onCreate builds the list and asks for a location fix. When a fix arrives,
 * GetNearbyLines runs from offset cursor, and each finished page is appended to nearbyList, which
 * the adapter and the item click handler both read. The footer row fetches the next page around
 * the stored location, and the refresh button clears the list and starts again from a fresh fix.
 * isGettingData lets only one fetch run at a time.
 */
package com.syrolia.chengchebao.activity;

import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.syrolia.chengchebao.R;
import com.syrolia.chengchebao.helper.ToastHelper;
import com.syrolia.chengchebao.helper.UserHelper;
import com.syrolia.chengchebao.model.Station;
import com.syrolia.chengchebao.model.Status;
import com.syrolia.chengchebao.task.GetNearbyLines;
import com.syrolia.chengchebao.task.GetNearbyLines.OnGetNearbyLine;
import com.syrolia.ui.base.BaseActivity;
import com.syrolia.ui.base.BaseListAdapter;
import com.syrolia.ui.base.BaseListAdapter.ListAdapterCallback;
import com.syrolia.ui.helper.LocationHelper;
import com.syrolia.ui.helper.LocationHelper.LocationChangeListener;
import com.syrolia.ui.helper.UmengHelper;
import com.syrolia.ui.util.Utils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class SearchNearbyActivity extends BaseActivity {

	/**
	 * Backing list shared by the adapter, the item click handler and the three fetch callbacks;
	 * rows are appended page by page and cleared only on refresh.
	 */
	private List<Station> nearbyList = new ArrayList<Station>();

	/**
	 * Last usable fix; the footer's next-page request and ComparatorDis both read it, so it has to
	 * be set before either runs.
	 */
	private Location currentLocation;
	/**
	 * True while a GetNearbyLines request is running; set just before execute() and cleared in its
	 * finish callback.
	 */
	boolean isGettingData;

	private Status status;

	/**
	 * Footer row that serves both as the next-page button and as the loading indicator.
	 */
	private LinearLayout mMoreView;
	/**
	 * Offset passed to GetNearbyLines for the next page; it equals the number of stations loaded
	 * so far.
	 */
	private int cursor;

	private BaseListAdapter<Station> nearbyAdapter;

	private ListView nearbyListView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.search_nearby);
		((TextView) findViewById(R.id.NavigationTitle)).setText(getString(R.string.title_search_nearby));
		((Button) findViewById(R.id.NavigationLeftButton))
				.setText(getString(R.string.btn_historyback));
		((Button) findViewById(R.id.NavigationLeftButton)).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		((Button) findViewById(R.id.NavigationRightButton)).setText(getString(R.string.btn_refresh));
		((Button) findViewById(R.id.NavigationRightButton)).setOnClickListener(new OnClickListener() {


			@Override
			public void onClick(View v) {
				// A page still loading would land in the refreshed list.
				if (isGettingData)
					return;
				waitDialog(null, "正在刷新附近信息");
				LocationHelper.getInstance().getLocation(new LocationChangeListener() {
					
					@Override
					public void onLocationChanged(Location location) {
						// A null location, or one whose provider is "empty", counts as no fix, so
						// nothing is fetched and an alert replaces the wait dialog.
						if (location != null && !"empty".equals(location.getProvider())) {
							UmengHelper.onEvent(SearchNearbyActivity.this, "event_search_nearby");
							currentLocation = location;
							// Offset and rows are reset so the new results start at offset 0
							// around the new position.
							cursor=0;
							nearbyList.clear();
							// An earlier short page may have removed the footer; it is put back so
							// further pages can be requested.
							if (nearbyListView.getFooterViewsCount() == 0)
								nearbyListView.addFooterView(mMoreView);
							isGettingData = true;
							new GetNearbyLines(location,0,cursor,0,new OnGetNearbyLine() {
								
								@Override
								public void onGetNearbyLineFinish(List<Station> nearbys) {
									mMoreView.findViewById(
											R.id.pull_to_refresh_more_progress).setVisibility(View.GONE);
									((TextView) mMoreView.findViewById(
											R.id.pull_to_refresh_more_text)).setText("更多");
									nearbyList.addAll(nearbys);
									// Next request starts after the rows already loaded; e.g. 50
									// stations give cursor 50.
									if(nearbyList.size()!=0)
										cursor=nearbyList.size();
									// A page with fewer than GetNearbyLines.DEFAULT_COUNT rows
									// means there are no further rows, so the footer is dropped;
									// the footer count check keeps it from being removed twice.
									if (nearbys.size() < GetNearbyLines.DEFAULT_COUNT&&nearbyListView.getFooterViewsCount()>0) {
										nearbyListView.removeFooterView(mMoreView);
									}
									nearbyAdapter.notifyDataSetChanged();
									isGettingData = false;
									closeWaitDialog();
									// Scrolls back to the top, since the refreshed rows replace
									// the old ones.
									nearbyListView.setSelection(0);
								}
							}).execute();
						} else {
							closeWaitDialogAndShowAlert("暂时无法定位您的位置，请稍后再试");
						}

					}
				}, true);
			}
		});
		nearbyAdapter = new BaseListAdapter<Station>(nearbyList, new ListAdapterCallback() {

			@Override
			public View getView(int position, View convertView,
					ViewGroup parent) {
				Station station = nearbyList.get(position);
				// Reuses the recycled row when the list offers one and inflates nearby_item only
				// for new rows.
				View view = (convertView != null) ? convertView
						: getLayoutInflater().inflate(R.layout.nearby_item, null);

				((TextView) view.findViewById(R.id.line)).setText(
						Utils.formatSimpleName(Utils.toSimpleLineName(station
								.getLine())));
				((TextView) view.findViewById(R.id.direction))
						.setText(Utils.getDirectionFromFullLineName(station
								.getLine()));
				((TextView) view.findViewById(R.id.station))
						.setText(station.getStation());
				((TextView) view.findViewById(R.id.distance)).setText(station
						.getDistance() + "米");
				return view;
			}
		});
		nearbyListView = ((ListView) findViewById(R.id.nearby_list));
		nearbyListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// position indexes nearbyList directly, because the list has no header rows.
				Station station = nearbyList.get(position);
				Bundle bundle = new Bundle();
				// LineActivity receives the line and station names under these two keys.
				bundle.putString("line_name", station.getLine());
				bundle.putString("station_name", station.getStation());
				redirect(LineActivity.class, bundle);
			}
		});
		mMoreView = (LinearLayout) getLayoutInflater()
				.inflate(R.layout.pull_to_refresh_bottom, null);
		mMoreView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// One page at a time: a second tap while one loads would fetch it twice.
				if (isGettingData)
					return;
				isGettingData = true;
				mMoreView.findViewById(R.id.pull_to_refresh_more_progress)
						.setVisibility(View.VISIBLE);
				((TextView) mMoreView.findViewById(R.id.pull_to_refresh_more_text))
						.setText("加载中...");
				// Uses the stored fix rather than a new one, so the next page continues the same
				// search around the same point.
				new GetNearbyLines(currentLocation,0,cursor,0,new OnGetNearbyLine() {
					
					@Override
					public void onGetNearbyLineFinish(List<Station> nearbys) {
						mMoreView.findViewById(
								R.id.pull_to_refresh_more_progress).setVisibility(View.GONE);
						((TextView) mMoreView.findViewById(
								R.id.pull_to_refresh_more_text)).setText("更多");
						nearbyList.addAll(nearbys);
						if(nearbyList.size()!=0)
							cursor=nearbyList.size();
						if (nearbys.size() < GetNearbyLines.DEFAULT_COUNT&&nearbyListView.getFooterViewsCount()>0) {
							nearbyListView.removeFooterView(mMoreView);
						}
						nearbyAdapter.notifyDataSetChanged();
						isGettingData = false;
						closeWaitDialog();
					}
				}).execute();
			}
		});
		
		// The footer is attached before setAdapter and shows its loading state until the first
		// page arrives.
		nearbyListView.addFooterView(mMoreView);
		nearbyListView.setAdapter(nearbyAdapter);
		mMoreView.findViewById(R.id.pull_to_refresh_more_progress)
		.setVisibility(View.VISIBLE);
		status = UserHelper.getCurrentStatus();

		((TextView) mMoreView.findViewById(R.id.pull_to_refresh_more_text)).setText("加载中...");
		// Start-up fetch: unlike refresh, it opens no wait dialog here and reports a failed fix
		// with a toast instead of an alert.
		LocationHelper.getInstance().getLocation(new LocationChangeListener() {
			
			@Override
			public void onLocationChanged(Location location) {
				if (location != null && !"empty".equals(location.getProvider())) {
					currentLocation = location;
					UmengHelper.onEvent(SearchNearbyActivity.this, "event_search_nearby");
					isGettingData = true;
					new GetNearbyLines(location,0,cursor,0,new OnGetNearbyLine() {
						
						@Override
						public void onGetNearbyLineFinish(List<Station> nearbys) {
							mMoreView.findViewById(
									R.id.pull_to_refresh_more_progress).setVisibility(View.GONE);
							((TextView) mMoreView.findViewById(
									R.id.pull_to_refresh_more_text)).setText("更多");
							nearbyList.addAll(nearbys);
							if(nearbyList.size()!=0)
								cursor=nearbyList.size();
							if (nearbys.size() < GetNearbyLines.DEFAULT_COUNT&&nearbyListView.getFooterViewsCount()>0) {
								nearbyListView.removeFooterView(mMoreView);
							}
							nearbyAdapter.notifyDataSetChanged();
							isGettingData = false;
							closeWaitDialog();
						}
					}).execute();
				} else {
					ToastHelper.showMessage("暂时无法定位您的位置，请稍后再试");
				}			
			}
		}, false);
	}
	
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * Orders stations by distance from currentLocation, nearest first, and stores each computed
	 * distance on its station as a side effect. It never returns 0: for 300 m against 120 m it
	 * returns 1, which puts the 120 m station first, and equal distances give -1.
	 */
	public class ComparatorDis implements Comparator<Station> {

		@Override
		public int compare(Station n1, Station n2) {
			double glat = currentLocation.getLatitude();
			// When either G_lat_e6 or G_lon_e6 is 0, both are filled from the station's
			// Lat_e6/Lon_e6 values before the distance is measured.
			if (n1.getG_lat_e6() == 0 || n1.getG_lon_e6() == 0) {
				n1.setG_lat_e6(n1.getLat_e6());
				n1.setG_lon_e6(n1.getLon_e6());
			}
			if (n2.getG_lat_e6() == 0 || n2.getG_lon_e6() == 0) {
				n2.setG_lat_e6(n2.getLat_e6());
				n2.setG_lon_e6(n2.getLon_e6());
			}
			// The current position is converted with Utils.toE6 so it matches the integer e6
			// fields passed to LocationHelper.distance.
			int glat_e6 = Utils.toE6(currentLocation.getLatitude());
			int glng_e6 = Utils.toE6(currentLocation.getLongitude());
			int n1Dis = LocationHelper.distance(glat_e6, glng_e6, n1.getG_lat_e6(),
					n1.getG_lon_e6());
			n1.setDistance(n1Dis);
			int n2Dis = LocationHelper.distance(glat_e6, glng_e6, n2.getG_lat_e6(),
					n2.getG_lon_e6());
			n2.setDistance(n2Dis);
			if (n1Dis > n2Dis) {
				return 1;
			} else {
				return -1;
			}
		}
	}
}
