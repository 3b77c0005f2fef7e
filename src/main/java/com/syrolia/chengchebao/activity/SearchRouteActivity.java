/*
 * Lets the user choose a start and an end (typed text, current location, a tapped map point or a
 * saved history entry), turns them into points, computes transit or driving routes, and shows the
 * routes as a list and on the map. A three-child ViewFlipper holds the screens: child 0 is where
 * the search panel opens, child 1 holds the route list and child 2 the map. The navigation button,
 * the back key, the search button and the switcher move between them. Worker threads post codes to
 * routeHandler, which runs the next step on the UI thread: start POI pick, then end POI pick, then
 * route calculation, then the history save and list rebuild. The fields startPoint, endPoint,
 * strStart, strEnd, progDialog and routeResult carry state between these steps, while
 * MyLocationOverlayProxy keeps location and the position marker current.
 */
package com.syrolia.chengchebao.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.syrolia.chengchebao.R;
import com.syrolia.chengchebao.helper.GeoHelper;
import com.syrolia.chengchebao.helper.MenuHelper;
import com.syrolia.chengchebao.helper.MenuHelper.ListMenuClickCallback;
import com.syrolia.chengchebao.helper.ToastHelper;
import com.syrolia.chengchebao.helper.UserHelper;
import com.syrolia.chengchebao.model.Search;
import com.syrolia.chengchebao.service.DataService;
import com.syrolia.chengchebao.task.GetSearchHistory;
import com.syrolia.chengchebao.task.GetSearchHistory.OnGetHistory;
import com.syrolia.ui.base.BaseListAdapter;
import com.syrolia.ui.base.BaseListAdapter.ListAdapterCallback;
import com.syrolia.ui.base.BaseMapActivity;
import com.syrolia.ui.base.CloudApp;
import com.syrolia.ui.helper.LocationHelper;
import com.syrolia.ui.helper.UmengHelper;
import com.syrolia.ui.util.Utils;
import com.syrolia.ui.views.CloudMapView;
import com.sydedex.mapapi.BusSegment;
import com.sydedex.mapapi.GeoPoint;
import com.sydedex.mapapi.MapController;
import com.sydedex.mapapi.MapView;
import com.sydedex.mapapi.MapView.LayoutParams;
import com.sydedex.mapapi.MyLocationOverlay;
import com.sydedex.mapapi.Overlay;
import com.sydedex.mapapi.PoiItem;
import com.sydedex.mapapi.PoiPagedResult;
import com.sydedex.mapapi.PoiSearch;
import com.sydedex.mapapi.PoiSearch.Query;
import com.sydedex.mapapi.Route;
import com.sydedex.mapapi.Route.FromAndTo;
import com.sydedex.mapapi.RouteMessageHandler;
import com.sydedex.mapapi.RouteOverlay;
import com.sydedex.mapapi.Segment;
import com.ocpsoft.pretty.time.PrettyTime;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Implements RouteMessageHandler so that each RouteOverlay built in RouteResultAdapter can report
 * drags back through registerRouteMessage(this).
 */
public class SearchRouteActivity extends BaseMapActivity implements RouteMessageHandler {

	/**
	 * Set from the text field, from a chosen POI title or from a history entry;
	 * ROUTE_SEARCH_RESULT stores it in the Search it saves.
	 */
	private String strStart;
	private String strEnd;
	/**
	 * Routes from the latest successful calculation; parseRoute walks it in order, so index i here
	 * matches row i of resultItems and of the list adapter.
	 */
	private List<Route> routeResult;
	/**
	 * Message codes for routeHandler; worker threads post them and handleMessage selects its
	 * branch by them.
	 */
	public static final int ROUTE_START_SEARCH = 2000;
	public static final int ROUTE_END_SEARCH = 2001;
	public static final int ROUTE_SEARCH_RESULT = 2002;
	public static final int ROUTE_SEARCH_ERROR = 2004;
	public static final int ROUTE_SEARCH_TOOCLOSE = 2005;
	/**
	 * Passed as the third argument of every POI Query built in startSearchResult and
	 * endSearchResult.
	 */
	private String telCode;
	private MapController mMapController;
	private ImageButton startImageButton;
	private ImageButton endImageButton;
	private Button routeSearchImagebtn;
	private ListView routeListView;
	private Button drivingButton;
	private Button transitButton;
	private Button zoomin;
	private Button zoomout;
	/**
	 * Shared by the three search steps, and each step replaces it; the worker threads post results
	 * only while it is still showing, so a dialog the user cancels drops that result.
	 */
	private ProgressDialog progDialog;
	private PoiPagedResult startSearchResult;
	private PoiPagedResult endSearchResult;
	/**
	 * Holds "startPoint" or "endPoint"; it is set just before MapPointOverlay is added, and it
	 * decides which end a map tap sets.
	 */
	private String poiType;
	/**
	 * Travel mode passed to Route.calculateRoute: 0 after the transit button (and by default), 10
	 * after the driving button.
	 */
	private int mode = 0;
	/**
	 * Null until chosen; startSearchResult and endSearchResult skip the POI search only when the
	 * matching point is non-null and the text is one of the two fixed labels.
	 */
	private GeoPoint startPoint = null;
	private GeoPoint endPoint = null;
	private RouteOverlay routeOverlay;
	private AutoCompleteTextView startTextView;
	private AutoCompleteTextView endTextView;
	private List<String> resultsString;
	private CloudMapView mMapView;
	/**
	 * Only mMapView keeps the map view strongly reachable; the soft reference is read once in
	 * onCreate.
	 */
	private SoftReference<CloudMapView> mapViewRef;
	/**
	 * One instance, added to the map overlays when a point is to be picked and removed again after
	 * the popup is clicked.
	 */
	private MapPointOverlay overlay;
	private static final int MY_POSITION = 0;
	private Location location;
	/**
	 * Latest location in E6 degrees, for example 31.2 becomes 31200000; every placement converts
	 * it with GeoHelper.fromRealCoordToMapCoord.
	 */
	private GeoPoint point;
	/**
	 * Position marker view; it is removed and added again on each update, so the map holds one
	 * copy of it.
	 */
	private View myposition;
	private RouteResultAdapter adapter;
	/**
	 * Built by parseRoute; onBackPressed checks whether it is empty to decide between returning to
	 * the list and returning to child 0.
	 */
	private List<SearchResult> resultItems;
	private SoftReference<MyLocationOverlayProxy> locationOverlayRef;
	private MyLocationOverlayProxy mLocationOverlay;
	/**
	 * Angle of the last marker rotation, used as the start angle of the next RotateAnimation.
	 */
	private float currentArrowDegree;
	/**
	 * Inflated on first use and then moved with updateViewLayout, so one start flag stays on the
	 * map.
	 */
	private View startFlag;
	private View endFlag;
	private RelativeLayout mSearchPanel;
	private ListView historyListView;
	private Button search;
	private Button switcher;
	private ViewFlipper mViewFlipper;
	private List<Search> history;
	private BaseListAdapter<Search> historyAdapter;
	private ImageButton hideSearch;
	/**
	 * True while the map is shown only to pick a point; the navigation button then jumps straight
	 * to child 0 instead of stepping back one child.
	 */
	private boolean isGetMapPoint = false;

	/**
	 * Binds views and listeners, centres the map at zoom 15 on the last known location with the
	 * marker and the location overlay, starts the history load in the background and ends by
	 * re-placing the marker through updateMyPosition.
	 */
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setMapMode(MAP_MODE_VECTOR);
		setContentView(R.layout.search_route);
		location = LocationHelper.getInstance().getMostRecentLocation();
		telCode = UserHelper.getTelCode();
		mSearchPanel = (RelativeLayout)findViewById(R.id.map_search_panel);
		routeListView = (ListView) findViewById(R.id.route_list);
		historyListView = (ListView) findViewById(R.id.history_list);
		mViewFlipper = (ViewFlipper)this.findViewById(R.id.mainFlipper);
		((Button) findViewById(R.id.NavigationLeftButton))
				.setText(getString(R.string.btn_historyback));
		((Button) findViewById(R.id.NavigationLeftButton))
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// On child 0 the activity finishes. Otherwise, picking mode jumps to child
						// 0, and normal mode steps back one child; on reaching child 0 it restores
						// the search button and hides the switcher.
						if(mViewFlipper.getDisplayedChild() != 0){
							if(isGetMapPoint){
								mViewFlipper.setDisplayedChild(0);
								search.setText("新搜索");
								search.setVisibility(View.VISIBLE);
								isGetMapPoint = false;
							} else {
								mViewFlipper.showPrevious();
								if(mViewFlipper.getDisplayedChild() == 0){
									search.setText("新搜索");
									search.setVisibility(View.VISIBLE);
									switcher.setVisibility(View.GONE);
								}
							}
						} else {
							finish();
						}
					}
				});
		search = (Button)findViewById(R.id.button_search);
		search.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// On child 0 this opens the search panel with both fields cleared; on child 2 it
				// recentres on the current location, which is why the start-point picker labels it
				// "我的位置". On child 1 it does nothing.
				if(mViewFlipper.getDisplayedChild() == 0){
					mSearchPanel.setVisibility(View.VISIBLE);
					startTextView.setText("");
					endTextView.setText("");
				} else if(mViewFlipper.getDisplayedChild() == 2){
					updateMyPosition();
				}
			}
		});
		switcher = (Button)findViewById(R.id.button_switcher);
		switcher.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				toggleView();
			}
		});
		mapViewRef = new SoftReference<CloudMapView>((CloudMapView) findViewById(R.id.route_MapView));
		mMapView = mapViewRef.get();
		mMapController = mMapView.getController();
		// The zoom buttons below keep the level between 10 and 18 by refusing to step when the
		// level equals the bound.
		mMapController.setZoom(15);
		zoomout = (Button) findViewById(R.id.map_zoomout);
		zoomin = (Button) findViewById(R.id.map_zoomin);
		zoomout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (mMapView.getZoomLevel() == 10) {
					ToastHelper.showMessage("已经为最小视图");
				} else {
					mMapController.zoomOut();
				}
			}
		});
		zoomin.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (mMapView.getZoomLevel() == 18) {
					ToastHelper.showMessage("已经为最大视图");
				} else {
					mMapController.zoomIn();
				}
			}
		});
		myposition = this.getLayoutInflater().inflate(R.layout.map_position, null);
		point = new GeoPoint((int) (location.getLatitude() * 1E6),
				(int) (location.getLongitude() * 1E6));
		mMapController.setCenter(GeoHelper.fromRealCoordToMapCoord(point));
		MapView.LayoutParams lp = new MapView.LayoutParams(LayoutParams.WRAP_CONTENT, 
				LayoutParams.WRAP_CONTENT, GeoHelper.fromRealCoordToMapCoord(point),
				0,0, MapView.LayoutParams.BOTTOM_CENTER);
		mMapView.addView(myposition,lp);
		locationOverlayRef = new SoftReference<MyLocationOverlayProxy>(new MyLocationOverlayProxy(
				CloudApp.getContext(), mMapView));
		mLocationOverlay = locationOverlayRef.get();
		mMapView.getOverlays().add(mLocationOverlay);
		// Queued rather than run directly, so the handler re-places the marker after onCreate has
		// returned.
		handler.sendMessage(Message.obtain(handler, MY_POSITION));
		startTextView = (AutoCompleteTextView) findViewById(R.id.autotextview_roadsearch_start);
		startTextView.setSelectAllOnFocus(true);
		endTextView = (AutoCompleteTextView) findViewById(R.id.autotextview_roadsearch_goals);
		endTextView.setSelectAllOnFocus(true);
		drivingButton = (Button) findViewById(R.id.imagebtn_roadsearch_tab_driving);
		transitButton = (Button) findViewById(R.id.imagebtn_roadsearch_tab_transit);
		overlay = new MapPointOverlay(
				CloudApp.getContext());
		drivingButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// 10 selects driving for Route.calculateRoute; the button backgrounds show which
				// mode is active.
				mode = 10;
				drivingButton.setBackgroundResource(R.drawable.mode_driving_on);
				transitButton.setBackgroundResource(R.drawable.mode_transit_off);
			}
		});
		transitButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mode = 0;
				drivingButton.setBackgroundResource(R.drawable.mode_driving_off);
				transitButton.setBackgroundResource(R.drawable.mode_transit_on);
			}
		});
		startImageButton = (ImageButton) findViewById(R.id.imagebtn_roadsearch_startoption);
		startImageButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				String[] menu_title_array = {"我的位置","地图上的点"};
				MenuHelper.showListMenu(SearchRouteActivity.this, "请选择", menu_title_array,
						new ListMenuClickCallback() {
							public void clickCallback(int index) {
								switch(index) {
									case 0:
										location = LocationHelper.getInstance().getMostRecentLocation();
										// A location whose provider is "empty" is treated as
										// unavailable, and the start is then left unchanged.
										if (!"empty".equals(location.getProvider())) {
											startTextView.setText("我的位置");
											startTextView.selectAll();
											// Converted to map coordinates like the marker; points
											// from history are used exactly as they were saved.
											startPoint = GeoHelper
													.fromRealCoordToMapCoord(new GeoPoint((int) (location.getLatitude() * 1E6),
													(int) (location.getLongitude() * 1E6)));

											MapView.LayoutParams lp = new MapView.LayoutParams(
													LayoutParams.WRAP_CONTENT,
													LayoutParams.WRAP_CONTENT,
													startPoint, 0, 0,
													MapView.LayoutParams.BOTTOM_CENTER);
											// Moves the existing flag rather than adding a second
											// one.
											if (startFlag != null) {
												mMapView.updateViewLayout(startFlag, lp);
											} else {
												startFlag = getLayoutInflater().inflate(
														R.layout.map_startpoint, null);
												mMapView.addView(startFlag, lp);
											}
										}
										break;
									case 1:
										// Shows the map for picking. The search button becomes the
										// recentre button; the end-point branch hides it instead.
										if(mViewFlipper.getDisplayedChild() != 2){
											mViewFlipper.setDisplayedChild(2);
											switcher.setBackgroundResource(R.drawable.button_maplist_map);
											isGetMapPoint = true;
											search.setText("我的位置");
										}
										showToast("在地图上点击您的起点");
										poiType = "startPoint";
										// The overlay receives the next map tap, and its popup
										// click fills in the start.
										mMapView.getOverlays().add(overlay);
										break;
								}
							}
						});
			}
		});
		endImageButton = (ImageButton) findViewById(R.id.imagebtn_roadsearch_goalsoption);
		endImageButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				String[] menu_title_array = {"我的位置","地图上的点"};
				MenuHelper.showListMenu(SearchRouteActivity.this, "请选择", menu_title_array,
						new ListMenuClickCallback() {
							public void clickCallback(int index) {
								switch(index) {
									case 0:
										location = LocationHelper.getInstance().getMostRecentLocation();
										if (!"empty".equals(location.getProvider())) {
											endTextView.setText("我的位置");
											endTextView.selectAll();
											endPoint = GeoHelper
													.fromRealCoordToMapCoord(new GeoPoint(
													(int) (location.getLatitude() * 1E6),
													(int) (location.getLongitude() * 1E6)));
											MapView.LayoutParams lp = new MapView.LayoutParams(
													LayoutParams.WRAP_CONTENT,
													LayoutParams.WRAP_CONTENT, 
													endPoint, 0, 0,
													MapView.LayoutParams.BOTTOM_CENTER);
											if (endFlag != null) {
												mMapView.updateViewLayout(endFlag,
														lp);
											} else {
												endFlag = getLayoutInflater().inflate(
														R.layout.map_endpoint, null);
												mMapView.addView(endFlag, lp);
											}
										}
										break;
									case 1:
										if(mViewFlipper.getDisplayedChild() != 2){
											mViewFlipper.setDisplayedChild(2);
											search.setVisibility(View.GONE);
											switcher.setBackgroundResource(R.drawable.button_maplist_map);
											isGetMapPoint = true;
										}
										showToast("在地图上点击您的终点");
										poiType = "endPoint";
										mMapView.getOverlays().add(overlay);
										break;
								}
							}
						});
			}
		});
		routeSearchImagebtn = (Button) findViewById(R.id.imagebtn_roadsearch_search);
		routeSearchImagebtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Both fields are trimmed; an empty start is reported before an empty end, and
				// only when both are present does the POI chain begin.
				strStart = startTextView.getText().toString().trim();
				strEnd = endTextView.getText().toString().trim();
				if ((strStart != null) && (strStart.length() != 0)) {
					if ((strEnd != null) && (strEnd.length() != 0)) {
						startSearchResult();
					} else {
						Toast.makeText(SearchRouteActivity.this, "请选择终点",
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(SearchRouteActivity.this, "请选择起点",
							Toast.LENGTH_SHORT).show();
				}

			}
		});
		hideSearch = (ImageButton)findViewById(R.id.imagebtn_hide_search);
		hideSearch.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mSearchPanel.setVisibility(View.GONE);
			}
		});
		//历史纪录
		history = new ArrayList<Search>();
		// Each row inflates a fresh view. The stored time is parsed with the same pattern that
		// ROUTE_SEARCH_RESULT writes and is shown as relative time by PrettyTime.
		historyAdapter = new BaseListAdapter<Search>(history, new ListAdapterCallback() {
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				Search s = history.get(position);
				View view = SearchRouteActivity.this.getLayoutInflater().inflate(R.layout.search_history_item, null);
				((TextView)view.findViewById(R.id.start_place)).setText(s.getStart_place());
				((TextView)view.findViewById(R.id.end_place)).setText(s.getEnd_place());
				PrettyTime p = new PrettyTime();
				((TextView)view.findViewById(R.id.search_date)).setText(p.format(Utils.stringToDate(s.getLast_update_time(), "yyyy-MM-dd HH:mm:ss")));
				return view;
			}
		});
		historyListView.setAdapter(historyAdapter);
		historyListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A history entry reruns only the route calculation with its stored points and
				// names, skipping both POI searches.
				Search s = history.get(position);
				startPoint = new GeoPoint(s.getStart_lat(), s.getStart_lng());
				endPoint = new GeoPoint(s.getEnd_lat(), s.getEnd_lng());
				strStart = s.getStart_place();
				strEnd = s.getEnd_place();
				searchRouteResult(startPoint,endPoint);
			}
		});
		
		// Result code 0 with a non-null list counts as success; the entries are appended after any
		// entries already in history, and the adapter is refreshed.
		new GetSearchHistory(1,new OnGetHistory() {
			@Override
			public void onGetHistoryFinish(int result, List<Search> searches) {
				if(result == 0 && searches != null){
					history.addAll(searches);
					historyAdapter.notifyDataSetChanged();
				}
			}
		}).execute();
		updateMyPosition();
	}
	/**
	 * From child 1 it steps back to child 0 and restores the search button. From child 2 it
	 * returns to the list when results exist and otherwise to child 0. On child 0 the default back
	 * handling runs.
	 */
	@Override
	public void onBackPressed() {
		if(mViewFlipper.getDisplayedChild() == 1){
			mViewFlipper.showPrevious();
			if(mViewFlipper.getDisplayedChild() == 0){
				switcher.setVisibility(View.GONE);
				search.setText("新搜索");
				search.setVisibility(View.VISIBLE);
			}
		} else if(mViewFlipper.getDisplayedChild() == 2){
			if(resultItems != null && resultItems.size() > 0){
				mViewFlipper.showPrevious();
				switcher.setBackgroundResource(R.drawable.button_maplist_list);
			} else {
				mViewFlipper.setDisplayedChild(0);
				switcher.setVisibility(View.GONE);
				search.setText("新搜索");
				search.setVisibility(View.VISIBLE);
			}
		} else {
			super.onBackPressed();
		}
	}
	/**
	 * Swaps between the list (1) and the map (2) and flips the switcher icon to match; on child 0
	 * it does nothing.
	 */
	public void toggleView(){
		if(mViewFlipper.getDisplayedChild() == 1){
			mViewFlipper.showNext();
			switcher.setBackgroundResource(R.drawable.button_maplist_map);
		} else if(mViewFlipper.getDisplayedChild() == 2){
			mViewFlipper.showPrevious();
			switcher.setBackgroundResource(R.drawable.button_maplist_list);
		}
	}
	public void showToast(String showString) {
		Toast.makeText(getApplicationContext(), showString, Toast.LENGTH_SHORT).show();
	}

	/**
	 * The marker and the centre are placed at point, taken from the latest location. Removing the
	 * marker first keeps a single copy of it on the map.
	 */
	private void updateMyPosition(){
		// May be null when no fix exists yet, and then only a message is shown.
		location = LocationHelper.getInstance().getMostRecentLocation();
		if(location == null)
			ToastHelper.showMessage("暂时还无法定位您的位置,请稍后再试");
		else {
			point = new GeoPoint((int) (location.getLatitude() * 1E6),
					(int) (location.getLongitude() * 1E6));
			mMapView.removeView(myposition);
			MapView.LayoutParams lp = new MapView.LayoutParams(LayoutParams.WRAP_CONTENT, 
					LayoutParams.WRAP_CONTENT, GeoHelper.fromRealCoordToMapCoord(point),
					0,0, MapView.LayoutParams.BOTTOM_CENTER);
			mMapView.addView(myposition,lp);
			mMapController.setCenter(GeoHelper.fromRealCoordToMapCoord(point));
		}			
	}
	
	/**
	 * Created on the UI thread with the activity, so MY_POSITION messages from onCreate and from
	 * onLocationChanged re-place the marker at point on that thread; it skips the update while the
	 * marker has not been inflated.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			if (msg.what == MY_POSITION && myposition != null) {

				mMapView.removeView(myposition);

				MapView.LayoutParams lp = new MapView.LayoutParams(LayoutParams.WRAP_CONTENT, 
						LayoutParams.WRAP_CONTENT, GeoHelper.fromRealCoordToMapCoord(point),
						0,0, MapView.LayoutParams.BOTTOM_CENTER);
				mMapView.addView(myposition,lp);
			}
		}
	};

	/**
	 * Runs each step of the search chain on the UI thread: the start and end codes open a POI
	 * picker whose choice triggers the next step, the result code stores and lists the routes, and
	 * the error and too-close codes dismiss the progress dialog with a message.
	 */
	private Handler routeHandler = new Handler() {

		public void handleMessage(Message message) {

			if (message.what == ROUTE_START_SEARCH) {
				try {

					// Only the first page of POI results is offered; getPage can throw
					// IOException, which here only dismisses the progress dialog.
					List<PoiItem> poiItems = startSearchResult.getPage(1);
					if (poiItems.size() > 0) {
						RouteSearchPoiDialog dialog = new RouteSearchPoiDialog(
								SearchRouteActivity.this, poiItems);
						dialog.setTitle("您要找的起点是:");
						dialog.show();
						// The listener is set after show() and is read only when a row is tapped.
						// Picking a start sets startPoint and the field and then begins the end
						// search.
						dialog.setOnListClickListener(new OnListItemClick() {
							@Override
							public void onListItemClick(
									RouteSearchPoiDialog dialog,
									PoiItem startpoiItem) {
								startPoint = startpoiItem.getPoint();
								strStart = startpoiItem.getTitle();
								startTextView.setText(strStart);
								endSearchResult();
							}
						});
						progDialog.dismiss();
					} else {
						showToast("无搜索起点结果,建议重新设定...");
						progDialog.dismiss();
					}

				} catch (IOException e) {
					e.printStackTrace();
					progDialog.dismiss();
				}
			}

			else if (message.what == ROUTE_END_SEARCH) {

				try {

					List<PoiItem> poiItems = endSearchResult.getPage(1);
					if (poiItems.size() > 0) {
						RouteSearchPoiDialog dialog = new RouteSearchPoiDialog(
								SearchRouteActivity.this, poiItems);
						dialog.setTitle("您要找的终点是:");
						dialog.show();
						dialog.setOnListClickListener(new OnListItemClick() {
							@Override
							public void onListItemClick(
									RouteSearchPoiDialog dialog,
									PoiItem endpoiItem) {
								endPoint = endpoiItem.getPoint();
								strEnd = endpoiItem.getTitle();
								endTextView.setText(strEnd);
								// Picking an end starts the route calculation from the start
								// chosen earlier.
								searchRouteResult(startPoint, endPoint);
							}
						});
						progDialog.dismiss();
					} else {
						showToast("无搜索终点结果,建议重新设定...");
						progDialog.dismiss();
					}

				} catch (IOException e) {
					e.printStackTrace();
					progDialog.dismiss();
				}
			}

			else if (message.what == ROUTE_SEARCH_RESULT) {
				// Saves the searched pair through DataService and appends it to the local history
				// list, so the history view updates without reloading.
				DataService ds = new DataService();
				Search s = new Search();
				// These values are what the history click passes back to new GeoPoint(...), so the
				// two must stay in the same form.
				s.setStart_lat(startPoint.getlongLatitudeE6());
				s.setStart_lng(startPoint.getlongLongitudeE6());
				s.setStart_place(strStart);
				s.setEnd_lat(endPoint.getlongLatitudeE6());
				s.setEnd_lng(endPoint.getlongLongitudeE6());
				s.setEnd_place(strEnd);
				s.setLast_update_time(Utils.dateToString(new Date(), "yyyy-MM-dd HH:mm:ss"));
				ds.putSearchHistory(s,1);
				history.add(s);
				historyAdapter.notifyDataSetChanged();
				// Coming from child 0 or 2 this moves to the list and hides the search button; on
				// child 1 the flipper stays.
				if(mViewFlipper.getDisplayedChild() == 2 || mViewFlipper.getDisplayedChild() == 0){
					switcher.setBackgroundResource(R.drawable.button_maplist_list);
					search.setVisibility(View.GONE);
					mViewFlipper.setDisplayedChild(1);
				}
				UmengHelper.onEvent(SearchRouteActivity.this, "event_search_route");
				// Must be set before parseRoute, which reads it to build resultItems.
				routeResult = (List<Route>) message.obj;
				parseRoute();
				// A new adapter over the new resultItems replaces the old list contents.
				adapter = new RouteResultAdapter(SearchRouteActivity.this, resultItems);
				routeListView.setAdapter(adapter);
				progDialog.dismiss();
				switcher.setVisibility(View.VISIBLE);
				switcher.setBackgroundResource(R.drawable.button_maplist_list);
			} else if (message.what == ROUTE_SEARCH_ERROR) {
				progDialog.dismiss();
				Toast.makeText(getApplicationContext(), "搜索失败,请检查网络连接！",
						Toast.LENGTH_SHORT).show();
			} else if (message.what == ROUTE_SEARCH_TOOCLOSE) {
				progDialog.dismiss();
				Toast.makeText(getApplicationContext(), "起点与终点距离过近！",
						Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * When startPoint already holds a point and the text is one of the two fixed labels, it goes
	 * straight to the end step; any other text is searched as a POI on a worker thread, and the
	 * result is posted as ROUTE_START_SEARCH.
	 */
	public void startSearchResult() {

		strStart = startTextView.getText().toString().trim();
		if (startPoint != null
				&& (strStart.equals("地图上的点") || strStart.equals("我的位置"))) {
			endSearchResult();
		} else {
			final Query startQuery = new Query(strStart, "", telCode);
			// The last argument true makes this progress dialog cancelable, and cancelling it
			// stops the start result from being posted.
			progDialog = ProgressDialog.show(this, null, "正在搜索您所需信息...", true,
					true);
			Thread t = new Thread(new Runnable() {
				public void run() {
					PoiSearch poiSearch = new PoiSearch(
							SearchRouteActivity.this, startQuery);

					try {
						startSearchResult = poiSearch.searchPOI();
						// The result is posted only while the progress dialog still shows; an
						// IOException posts ROUTE_SEARCH_ERROR either way.
						if (progDialog.isShowing()) {
							routeHandler.sendMessage(Message.obtain(
									routeHandler, ROUTE_START_SEARCH));
						}
					} catch (IOException e) {
						e.printStackTrace();
						routeHandler.sendMessage(Message.obtain(routeHandler,
								ROUTE_SEARCH_ERROR));
					}
				}
			});
			t.start();
		}
	}

	/**
	 * Mirrors startSearchResult for the end: a ready endPoint with a fixed label goes straight to
	 * the route calculation, and other text is searched as a POI and posted as ROUTE_END_SEARCH.
	 */
	public void endSearchResult() {

		strEnd = endTextView.getText().toString().trim();
		if (endPoint != null
				&& (strEnd.equals("地图上的点") || strEnd.equals("我的位置"))) {
			searchRouteResult(startPoint, endPoint);
		} else {
			final Query endQuery = new Query(strEnd, "", telCode);
			// Unlike the start and route steps, this progress dialog is not cancelable.
			progDialog = ProgressDialog.show(this, null, "正在搜索您所需信息...", true,
					false);
			Thread t = new Thread(new Runnable() {
				public void run() {
					PoiSearch poiSearch = new PoiSearch(
							SearchRouteActivity.this, endQuery);

					try {
						endSearchResult = poiSearch.searchPOI();
						if (progDialog.isShowing()) {
							routeHandler.sendMessage(Message.obtain(
									routeHandler, ROUTE_END_SEARCH));
						}
					} catch (IOException e) {

						routeHandler.sendMessage(Message.obtain(routeHandler,
								ROUTE_SEARCH_ERROR));
					}
				}
			});
			t.start();
		}
	}

	/**
	 * The parameters shadow the fields; they are final so that the worker thread can read them.
	 */
	public void searchRouteResult(final GeoPoint startPoint, final GeoPoint endPoint) {
		progDialog = ProgressDialog.show(this, null, "正在获取线路", true, true);
		final FromAndTo fromAndTo = new FromAndTo(startPoint, endPoint);
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					// The list goes to the handler with ROUTE_SEARCH_RESULT, which sets routeResult
					// on the UI thread together with the rows it rebuilds.
					List<Route> routes = Route.calculateRoute(SearchRouteActivity.this,
							fromAndTo, mode);
					// Only a non-empty list is posted, and only while the progress dialog is
					// showing.
					if (progDialog.isShowing() && (routes != null && routes.size()>0)) {
						routeHandler.sendMessage(Message.obtain(routeHandler,
								ROUTE_SEARCH_RESULT, routes));
					}
				} catch (IOException e) {
					// An IOException is reported as too close when LocationHelper.distance gives
					// under 500, for example 320, and as a network error otherwise, for example
					// 2400.
					if(LocationHelper.distance(startPoint, endPoint) < 500)
						routeHandler.sendMessage(Message.obtain(routeHandler,
								ROUTE_SEARCH_TOOCLOSE));
					else 
						routeHandler.sendMessage(Message.obtain(routeHandler,
							ROUTE_SEARCH_ERROR));
				}
			}
		});
		t.start();
	}
	
	
	/**
	 * Builds one SearchResult per route. It sums all segment lengths, sums walking lengths, joins
	 * bus line names with "-", and adds getStopNumber() minus one per bus segment. For walk 300,
	 * bus "A" with length 2500 and stop number 6, and walk 200, this gives route "A", length 3000
	 * (so Utils.formatDecimal(3.0) plus "公里"), walking "步行:500米" and "  乘坐:5站".
	 */
	private void parseRoute(){
		resultItems = new ArrayList<SearchResult>();
		for(int i=0;i<routeResult.size();i++){
			Route route = routeResult.get(i);
			SearchResult r = new SearchResult();
			String stepDesc = "";
			int length = 0;
			int walk = 0;
			int stops = 0;
			List<SearchResultStep> resultStepList = new ArrayList<SearchRouteActivity.SearchResultStep>();
			for(int j=0;j<route.getStepCount();j++){
				Segment seg = route.getStep(j);
				SearchResultStep resultStep = new SearchResultStep();
				length = length + seg.getLength();
				// A BusSegment becomes a bus step with line, first and last station and stop
				// count; any other segment is treated as walking.
				if(route.getStep(j) instanceof	BusSegment	){
					BusSegment bus = (BusSegment) route.getStep(j);
					String[] stationNames = bus.getStationNames();
					bus.getStationPoses();
					// The first line name starts the summary, and later ones are prefixed with
					// "-", for example "A-B".
					if("".equals(stepDesc)){
						stepDesc = (bus).getLineName();
					}else{
						stepDesc = stepDesc+"-"+bus.getLineName();
					}
					stops = stops + (bus.getStopNumber()-1);
					resultStep.setType(SearchResultStep.BUS);
					resultStep.setTitle(bus.getLineName());
					resultStep.setFirstStation(stationNames[0]);
					resultStep.setLastStation(stationNames[stationNames.length-1]);
					resultStep.setDesc((bus).getStopNumber()-1+"站");
					resultStep.setDirection(("")+bus.getLastStationName()+"方向");
				}else{
					walk = walk + seg.getLength();
					resultStep.setType(SearchResultStep.WALK);
					resultStep.setTitle("步行");
					resultStep.setDesc("" + seg.getLength() + "米 ");
					// The walking direction is the first line of the step description with its
					// first two characters dropped.
					resultStep.setDirection(route.getStepedDescription(j).split("\n")[0].substring(2));
				}
				resultStepList.add(resultStep);
			}
			r.setIdx(i);
			r.setRoute(stepDesc);
			String lenStr;
			// Values of 1000 or more are shown in kilometres: 1500 becomes
			// Utils.formatDecimal(1.5) plus "公里", while 999 stays "999米".
			if(length >= 1000){
				lenStr = Utils.formatDecimal(length/1000.0)+"公里";
			} else {
				lenStr = length +"米";
			}
			String walkStr = "步行:";
			if(walk >= 1000){
				walkStr += Utils.formatDecimal(walk/1000.0)+"公里";
			} else {
				walkStr += walk +"米";
			}
			// The summary reads total length, then walking and stops in parentheses.
			String stopStr = "  乘坐:"+stops+"站";
			r.setNote(lenStr+" ("+walkStr+stopStr+")");
			r.setSteps(resultStepList);
			resultItems.add(r);
		}
	}
	/**
	 * Lists candidate POIs for one end. A row tap dismisses the dialog and hands the tapped
	 * PoiItem to the listener, so setOnListClickListener must be called before the user can tap.
	 */
	public class RouteSearchPoiDialog extends Dialog implements
			OnItemClickListener, OnItemSelectedListener {

		protected OnListItemClick mOnClickListener;
		private List<PoiItem> poiItems;
		private String dialogTitle;
		private Context context;
		private RouteSearchAdapter adapter;

		public RouteSearchPoiDialog(Context context) {
			this(context, R.style.dialog);
		}

		public RouteSearchPoiDialog(Context context, int theme) {
			super(context, theme);
		}

		public RouteSearchPoiDialog(Context context, List<PoiItem> poiItems) {

			// The list constructor uses the NotitleDialog style and builds its adapter from the
			// same list that the row taps read.
			this(context, R.style.NotitleDialog);
			this.poiItems = poiItems;
			this.context = context;
			adapter = new RouteSearchAdapter(context, poiItems);
		}

		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.map_suggest_list);
			ListView listView = (ListView) findViewById(R.id.ListView_nav_search_list_poi);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
										int position, long id) {
					RouteSearchPoiDialog.this.dismiss();
					mOnClickListener.onListItemClick(
							RouteSearchPoiDialog.this,
							RouteSearchPoiDialog.this.poiItems.get(position));
				}
			});
			TextView title = (TextView) findViewById(R.id.dialog_title);
			title.setText(dialogTitle);
		}

		/**
		 * Only stores the text; onCreate writes it into dialog_title, so it must be called before
		 * show(), as routeHandler does.
		 */
		public void setTitle(CharSequence title) {
			dialogTitle = title.toString();
		}

		/**
		 * Left empty; row taps go through the anonymous listener set in onCreate.
		 */
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

		}

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}

		/**
		 * 为poi列表中的每个poi注册监听事件
		 * 
		 * @param l
		 */
		public void setOnListClickListener(OnListItemClick l) {
			mOnClickListener = l;
		}
	}

	/**
	 * Receives the POI picked in a RouteSearchPoiDialog.
	 */
	interface OnListItemClick {

		void onListItemClick(RouteSearchPoiDialog dialog, PoiItem poiItem);
	}
	/**
	 * Receives the route picked in a RouteResultDialog.
	 */
	interface OnResultItemClick {

		void onListItemClick(RouteResultDialog dialog, SearchResult result);
	}
	/**
	 * Shows each POI's title and address, reusing convertView when one is given.
	 */
	public class RouteSearchAdapter extends BaseAdapter {
		private List<PoiItem> poiItems = null;
		private Context context;
		private LayoutInflater mInflater;

		public RouteSearchAdapter(Context context, List<PoiItem> poiItems) {

			this.context = context;
			this.poiItems = poiItems;
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {

			return poiItems.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the boxed position, not the PoiItem; the dialog reads poiItems directly
			// instead.
			return position;
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			//地图上地点搜索结果ListView
			if (convertView == null) {
				convertView = mInflater
						.inflate(R.layout.map_result_list, null);
			}
			TextView poiName = (TextView) convertView
					.findViewById(R.id.poiName);
			TextView poiAddress = (TextView) convertView
					.findViewById(R.id.poiAddress);
			poiName.setText(poiItems.get(position).getTitle());
			String address;
			// A null snippet is shown as "中国".
			if(poiItems.get(position).getSnippet() != null){
				address = poiItems.get(position).getSnippet();
			} else {
				address = "中国";
			}
			poiAddress.setText("地址:"+address);
			return convertView;
		}

	}

	/**
	 * Turns the next map tap into a choice: it shows a popup at the tapped point, and clicking the
	 * popup sets the start or end named by poiType, moves its flag, returns to child 0 and removes
	 * the popup and the overlay itself.
	 */
	public class MapPointOverlay extends Overlay {
		private View popUpView;
		private Context context;
		private LayoutInflater inflater;

		public MapPointOverlay(Context context) {
			this.context = context;
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			super.draw(canvas, mapView, shadow);
		}

		@Override
		public boolean onTap(final GeoPoint point, final MapView view) {
			// Drops any earlier popup so that one at most stays on the map.
			if (popUpView != null) {
				view.removeView(popUpView);
			}

			popUpView = inflater.inflate(R.layout.map_popup, null);
			TextView textView = (TextView) popUpView.findViewById(R.id.PoiName);
			if (poiType.equals("startPoint")) {
				textView.setText("点击将此处设为起点");
			} else {
				textView.setText("点击将此处设为终点");
			}

			LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT, point, 0, 0,
					MapView.LayoutParams.BOTTOM_CENTER);
			view.addView(popUpView, lp);
			popUpView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Leaves picking mode; the navigation button then works normally again.
					mViewFlipper.setDisplayedChild(0);
					isGetMapPoint = false;
					if (poiType.equals("startPoint")) {
						startTextView.setText("地图上的点");
						startTextView.selectAll();
						startPoint = point;
						MapView.LayoutParams lp = new MapView.LayoutParams(
								LayoutParams.WRAP_CONTENT,
								LayoutParams.WRAP_CONTENT,
								startPoint, 0, 0,
								MapView.LayoutParams.BOTTOM_CENTER);
						if (startFlag != null) {
							mMapView.updateViewLayout(startFlag, lp);
						} else {
							startFlag = getLayoutInflater().inflate(
									R.layout.map_startpoint, null);
							mMapView.addView(startFlag, lp);
						}
					}
					if (poiType.equals("endPoint")) {
						endTextView.setText("地图上的点");
						endTextView.selectAll();
						endPoint = point;
						MapView.LayoutParams lp = new MapView.LayoutParams(
								LayoutParams.WRAP_CONTENT,
								LayoutParams.WRAP_CONTENT,
								endPoint, 0, 0, 
								MapView.LayoutParams.BOTTOM_CENTER);
						if (endFlag != null) {
							mMapView.updateViewLayout(endFlag, lp);
						} else {
							endFlag = getLayoutInflater().inflate(
									R.layout.map_endpoint, null);
							mMapView.addView(endFlag, lp);
						}
					}
					// Removing the overlay means later taps show no popup until a picker adds it
					// again.
					view.removeView(popUpView);
					view.getOverlays().remove(overlay);
				}
			});
			// The tap result is whatever the base Overlay returns.
			return super.onTap(point, view);
		}
	}

	/**
	 * Dialog listing SearchResult rows; a row tap dismisses it and passes the item to the
	 * OnResultItemClick listener.
	 */
	public class RouteResultDialog extends Dialog implements
			OnItemClickListener, OnItemSelectedListener {

		protected OnResultItemClick mOnClickListener;
		private List<SearchResult> resultItems;
		private Context context;

		public RouteResultDialog(Context context, boolean cancelable,
                                 DialogInterface.OnCancelListener cancelListener) {
			super(context, cancelable, cancelListener);

		}

		public RouteResultDialog(Context context, int theme) {
			super(context, theme);
		}

		public RouteResultDialog(Context context) {
			super(context);
		}

		public RouteResultDialog(Context context, List<SearchResult> resultItems) {
			this(context, android.R.style.Theme_Dialog);
			this.resultItems = resultItems;
			this.context = context;
			// The dialog declares no adapter field, so this assigns the activity's adapter field,
			// which onCreate then sets on its list.
			adapter = new RouteResultAdapter(context, resultItems);
		}

		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.map_suggest_list);
			ListView listView = (ListView) findViewById(R.id.ListView_nav_search_list_poi);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
										int position, long id) {
					RouteResultDialog.this.dismiss();
					mOnClickListener.onListItemClick(
							RouteResultDialog.this,
							RouteResultDialog.this.resultItems.get(position));
				}
			});
		}

		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

		}

		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
		}

		public void onNothingSelected(AdapterView<?> parent) {

		}

		/**
		 * 为路线结果列表中的每一项注册监听事件
		 * 
		 * @param l
		 */
		public void setOnListClickListener(OnResultItemClick l) {
			mOnClickListener = l;
		}
	}

	/**
	 * Each getView inflates a fresh row rather than reusing convertView, and adds one detail view
	 * per step. Tapping the header toggles the details; tapping the details draws that route on
	 * the map.
	 */
	public class RouteResultAdapter extends BaseAdapter {
		private List<SearchResult> resultItems = null;
		private Context context;
		private LayoutInflater mInflater;

		public RouteResultAdapter(Context context,
								  List<SearchResult> resultItems) {

			this.context = context;
			this.resultItems = resultItems;
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {

			return resultItems.size();
		}

		@Override
		public Object getItem(int position) {
			return resultItems.get(position);
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

				View v = mInflater.inflate(R.layout.map_result_item, null);
				TextView title = (TextView)v.findViewById(R.id.route_title);
				// Positions count from 0, so row 0 is titled "方案 1".
				title.setText("方案 " +(position+1));
				TextView r_path = (TextView) v.findViewById(R.id.route_path);
				TextView r_desc = (TextView) v.findViewById(R.id.route_desc);
				r_path.setText(resultItems.get(position).getRoute());
				r_desc.setText(resultItems.get(position).getNote());
				final ImageView icon = (ImageView)v.findViewById(R.id.route_icon);
				final LinearLayout detailView = (LinearLayout)v.findViewById(R.id.route_detail);
				// Rows are rebuilt on every call, so a row starts collapsed again whenever it is
				// rebound.
				detailView.setVisibility(View.GONE);
				List<SearchResultStep> steps = resultItems.get(position).getSteps();
				for(SearchResultStep step : steps){
					View view = SearchRouteActivity.this.getLayoutInflater().inflate(R.layout.map_result_item_detail,null);
					((TextView)view.findViewById(R.id.step_title)).setText(step.getTitle());
					if(step.getDirection() != null)
						((TextView)view.findViewById(R.id.step_direction)).setText(step.getDirection());
					// Bus steps show the station row and the transit icon; walking steps show the
					// walking icon only.
					if(step.getType() == SearchResultStep.BUS){
						view.findViewById(R.id.bus_detail).setVisibility(View.VISIBLE);
						((TextView)view.findViewById(R.id.bus_firststation)).setText(step.getFirstStation());
						((TextView)view.findViewById(R.id.bus_laststation)).setText(step.getLastStation());
						((ImageView)view.findViewById(R.id.mode_icon)).setImageResource(R.drawable.mode_transit_icon);
					} else {
						((ImageView)view.findViewById(R.id.mode_icon)).setImageResource(R.drawable.mode_walking);
					}
					((TextView)view.findViewById(R.id.step_desc)).setText(step.getDesc());
					detailView.addView(view);
				}
				v.findViewById(R.id.route_main).setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Expands with the minus icon, and collapses with the plus icon.
						if(detailView.getVisibility() == View.GONE){
							icon.setImageResource(R.drawable.icon_minus);
							detailView.setVisibility(View.VISIBLE);
						} else {
							icon.setImageResource(R.drawable.icon_plus);
							detailView.setVisibility(View.GONE);
						}
					}
				});
				v.findViewById(R.id.route_detail).setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Switches from the list to the map, swaps out any previous route overlay,
						// registers this activity for its drag events, centres on startPoint and
						// draws the route.
						toggleView();
						// position indexes routeResult directly, relying on parseRoute keeping the
						// same order.
						Route route = routeResult.get(position);
						if (routeOverlay != null) {
							routeOverlay.removeFromMap(mMapView);
						}
						routeOverlay = new RouteOverlay(SearchRouteActivity.this, route);
						routeOverlay.registerRouteMessage(SearchRouteActivity.this);
						mMapController.setCenter(startPoint);
						routeOverlay.addToMap(mMapView);
					}
				});
				return v;
		}
	}

	/**
	 * The drag hooks do nothing; only onDragEnd acts.
	 */
	@Override
	public void onDrag(MapView mapView, RouteOverlay overlay, int index,
			GeoPoint pos) {
	}

	@Override
	public void onDragBegin(MapView mapView, RouteOverlay overlay, int index,
			GeoPoint pos) {
	}

	/**
	 * After a route point is dragged, the search reruns from the overlay's new start and end. If
	 * that throws, the overlay is restored and startPoint and endPoint are reset from
	 * routeOverlay.
	 */
	@Override
	public void onDragEnd(MapView mapView, RouteOverlay overlay, int index,
			GeoPoint pos) {
		try {
			startPoint = overlay.getStartPos();
			endPoint = overlay.getEndPos();
			searchRouteResult(startPoint, endPoint);
		} catch (IllegalArgumentException e) {
			// An IllegalArgumentException restores routeOverlay, while other exceptions restore the
			// overlay passed in.
			routeOverlay.restoreOverlay(mMapView);
			overlayToBack(routeOverlay, mMapView);
		} catch (Exception e) {
			overlay.restoreOverlay(mMapView);
			overlayToBack(routeOverlay, mMapView);
		}
	}

	/**
	 * Copies the overlay's start and end back into the fields.
	 */
	private void overlayToBack(RouteOverlay overlay, MapView mapView) {
		startPoint = overlay.getStartPos();
		endPoint = overlay.getEndPos();
		
	}

	/**
	 * Returns false for every route event.
	 */
	@Override
	public boolean onRouteEvent(MapView mapView, RouteOverlay overlay,
			int eventType, int index) {

		return false;
	}

	/**
	 * Turns location and compass updates on at each resume; onPause turns them off again, so
	 * sensors run only while the screen is active.
	 */
	@Override
	protected void onResume() {
		location = LocationHelper.getInstance().getMostRecentLocation();
		mLocationOverlay.enableMyLocation();
		mLocationOverlay.enableCompass();
		super.onResume();
	}

	public void onPause() {
		mLocationOverlay.disableMyLocation();
		mLocationOverlay.disableCompass();
		super.onPause();
	}

	/**
	 * Stops updates, clears the map and removes every child of root_view, then requests a garbage
	 * collection.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mLocationOverlay.disableMyLocation();
		mLocationOverlay.disableCompass();
		mMapView.clear();
		((RelativeLayout)findViewById(R.id.root_view)).removeAllViews();
		System.gc();
	}
	
	/**
	 * Location overlay that draws nothing itself, since drawMyLocation is empty. It updates the
	 * activity's location and point and moves and rotates the myposition marker instead, and it
	 * keeps its own queue of first-fix tasks.
	 */
	public class	MyLocationOverlayProxy	extends	MyLocationOverlay	{

		/**
		 * Null until the first onLocationChanged, which decides whether runOnFirstFix runs a task
		 * now or queues it.
		 */
		private Location mLocation;
		protected final Paint mPaint = new Paint();
		protected final Paint mCirclePaint = new Paint();
		private Bitmap gps_marker = null;

		private Point mMapCoords = new Point();

		private final	LinkedList<Runnable> mRunOnFirstFix = new LinkedList<Runnable>();

		public MyLocationOverlayProxy(Context context,	MapView mapView) {
			super(context, mapView);
		}

		@Override
		protected void drawMyLocation(Canvas canvas,	MapView mapView, Location	lastFix,	GeoPoint position,	long	when)	{

		}

		/**
		 * Returns true when the task is started now and false when it waits for the first fix.
		 */
		@Override
		public	boolean	runOnFirstFix(Runnable runnable)	{
			if	(mLocation != null)	{
				// Run immediately
				new	Thread(runnable).start();	
				return	true;
			}	else	{
				// Save for later
				mRunOnFirstFix.addLast(runnable);	
				return	false;
			}
		}

		/**
		 * Records the fix in both the activity and this overlay, starts each queued task on its
		 * own thread, empties the queue, posts MY_POSITION to re-place the marker and then passes
		 * the fix to the base class.
		 */
		public	void	onLocationChanged(final	Location	location)	{

			SearchRouteActivity.this.location = location;
			mLocation	=	location;

			for	(final	Runnable	runnable	:	mRunOnFirstFix)	{
				new	Thread(runnable).start();
			}
			// Clearing after the loop means each queued task runs once.
			mRunOnFirstFix.clear();	
			// The marker is re-placed at the new location.
			point = new GeoPoint((int) (location.getLatitude() * 1E6),
					(int) (location.getLongitude() * 1E6));
			handler.sendMessage(Message.obtain(handler, MY_POSITION));
			super.onLocationChanged(location);

		}
		
		public	void	onSensorChanged(int	sensor,	float[]	values)	{
			// values[0] is taken as the heading; for a turn from 90 to 120 the marker rotates
			// about its centre from 90 to 120 degrees over 200 ms.
			final	float	degree	=	values[0];
			RotateAnimation ra = new RotateAnimation(currentArrowDegree, degree,
					Animation.RELATIVE_TO_SELF, 0.5f,Animation.RELATIVE_TO_SELF, 0.5f);
			ra.setDuration(200);
			myposition.startAnimation(ra);
			// Stored so that the next reading animates from this angle.
			currentArrowDegree = degree;
			
			super.onSensorChanged(sensor, values);
		}
		
	}
	/**
	 * One step of a route row: type is BUS or WALK, first and last station are set only for bus
	 * steps, and desc holds the stop count or the walking distance.
	 */
	private class	SearchResultStep	{
		public static final int	BUS	=	0;
		public static final int	WALK	=	1;
		private String direction;
		private String title;
		private String firstStation;
		private String lastStation;
		private String desc;
		private int	type;
		public String getTitle() {
			return title;
		}
		public String getDirection() {
			return direction;
		}
		public String	getDesc()	{
			return	desc;
		}
		public void	setTitle(String	title)	{
			this.title	=	title;
		}
		public void	setDirection(String	direction)	{
			this.direction	=	direction;
		}
		public void	setDesc(String	desc)	{
			this.desc	=	desc;
		}
		public String	getFirstStation()	{
			return	firstStation;
		}
		public String	getLastStation()	{
			return	lastStation;
		}
		public int	getType()	{
			return	type;
		}
		public void	setFirstStation(String	firstStation)	{
			this.firstStation	=	firstStation;
		}
		public void	setLastStation(String	lastStation)	{
			this.lastStation	=	lastStation;
		}
		public void	setType(int	type)	{
			this.type	=	type;
		}	
	}
	/**
	 * One route row built by parseRoute: route joins the bus line names, note holds the length,
	 * walking and stop summary, idx is the route's index in routeResult, and steps lists the step
	 * details.
	 */
	private class	SearchResult	{
		private String route;
		private String note;
		private int	idx;
		private List<SearchResultStep> steps;
		public String getRoute() {
			return route;
		}
		public String getNote() {
			return note;
		}
		public void setRoute(String	route)	{
			this.route	=	route;
		}
		public void setNote(String	note)	{
			this.note	=	note;
		}
		public int getIdx()	{
			return	idx;
		}
		public void	setIdx(int	idx)	{
			this.idx	=	idx;
		}
		public List<SearchResultStep> getSteps() {
			return steps;
		}
		public void setSteps(List<SearchResultStep> steps) {
			this.steps = steps;
		}
	}
}
