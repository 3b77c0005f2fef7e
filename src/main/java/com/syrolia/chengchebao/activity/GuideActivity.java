/*
 * Steers the user to a destination by turning a compass dial and pointer and showing the distance
 * left. A ViewFlipper switches between a starting child, a bus line and station picker, an address
 * search and the guide panel, and previousIdx records the order they were shown for goBack. The
 * target comes from a saved guide status, the stop of the current ride, a chosen bus station, or a
 * POI search by typed address or by the current road. startGuide resolves the target, then init
 * registers one sensor listener for heading and one location listener for distance and the near
 * and arrival alerts. The target and its label are written into the shared status and saved
 * through UserHelper, so a later onCreate can resume the same guide.
 */
package com.syrolia.chengchebao.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.syrolia.chengchebao.R;
import com.syrolia.chengchebao.cond.Geocoding;
import com.syrolia.chengchebao.dialog.NearbyDialog;
import com.syrolia.chengchebao.dialog.StationDialog;
import com.syrolia.chengchebao.helper.GeoHelper;
import com.syrolia.chengchebao.helper.ToastHelper;
import com.syrolia.chengchebao.helper.UserHelper;
import com.syrolia.chengchebao.model.City;
import com.syrolia.chengchebao.model.Line;
import com.syrolia.chengchebao.model.LineDetail;
import com.syrolia.chengchebao.model.Station;
import com.syrolia.chengchebao.service.DataService;
import com.syrolia.chengchebao.service.GeoService;
import com.syrolia.chengchebao.task.GetNearbyLines;
import com.syrolia.chengchebao.task.GetStations;
import com.syrolia.chengchebao.util.LocalMemory;
import com.syrolia.ui.base.BaseActivityGroup;
import com.syrolia.ui.base.BaseAlertDialog;
import com.syrolia.ui.base.BaseAsyncTask;
import com.syrolia.ui.base.BaseFilterListAdapter;
import com.syrolia.ui.helper.LocationHelper;
import com.syrolia.ui.helper.UmengHelper;
import com.syrolia.ui.util.Utils;
import com.syrolia.ui.views.RotateImageView;
import com.sydedex.mapapi.GeoPoint;
import com.sydedex.mapapi.PoiItem;
import com.sydedex.mapapi.PoiPagedResult;
import com.sydedex.mapapi.PoiSearch;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Screen controller for the guide feature; it also serves as the parent activity for the dialogs
 * and tasks declared inside it.
 */
public class GuideActivity extends BaseActivityGroup{

    /**
     * Ride and guide status loaded from UserHelper; init writes the guide target into it and every
     * change is saved back, which is how initChildAt0 finds a guide to resume.
     */
    private com.syrolia.chengchebao.model.Status status;
    
    /**
     * Child 3 is the guide and compass panel, child 1 the bus line and station picker, child 2 the
     * address entry, and child 0 is where stopGuide returns.
     */
    private ViewFlipper mFlipper;
    private SensorManager mSensorManager;
    private RotateImageView compassPointer;
    private RotateImageView compassBackground;
    private Sensor accelerometer;
    private Sensor magnetometer;
    /**
     * Built in init and re-attached to LocationHelper by resume; it stays null until init has run
     * once.
     */
    private LocationHelper.LocationChangeListener locationHandler;
    /**
     * Most recent fix; the compass listener reads it for bearing and distance, getPOI centres
     * nearby searches on it, and locationHandler replaces it on each update.
     */
    private Location lastLocation;
    private BaseAlertDialog nearbyDialog;
    /**
     * Stations of currentLineFullName, refilled in place by getStations; stationAdapter wraps this
     * same list, so a clear also empties the dropdown.
     */
    private ArrayList<Station> stations = new ArrayList<Station>();
    private AutoCompleteTextView guideLine;
    private AutoCompleteTextView guideStation;
    private ArrayAdapter<Station> stationAdapter;
    /**
     * Offset for paging nearby stations; it grows by the size of each page that arrives, so each
     * request continues after the last.
     */
    private int cursor;
    /**
     * Nearby stations from every page fetched so far; NearbyDialog shows this list and is notified
     * when more are appended.
     */
    private List<Station> nearbys = new ArrayList<Station>();
    /**
     * An empty string means no line has been chosen yet, which the station dropdown button checks
     * before fetching.
     */
    private String currentLineSimpleName = "";
    private String currentLineFullName = "";
    private BaseFilterListAdapter<Line> lineAdapter;
    private List<Line> lines = new ArrayList<Line>();
    /**
     * Polls until the line list has loaded once; the task then cancels it and sets it to null.
     */
    private Timer timer;
    /**
     * Target in map coordinates, matching the converted fix it is measured against; null means no
     * target, so the pointer is hidden.
     */
    private GeoPoint destPoint = null;
    private String destString = "";
    private BaseAlertDialog alertDialog;
    /**
     * Last accelerometer and magnetometer readings; a heading is computed only once both have
     * arrived.
     */
    float[] mGravity;
    float[] mGeomagnetic;
    /**
     * Heading in radians, as the first value from SensorManager.getOrientation.
     */
    float azimut;
    private SensorEventListener mListener;
    private AutoCompleteTextView guideAddress;
    /**
     * Written by the search thread before it posts 1001; poiHandler reads it on the UI thread
     * after that message.
     */
    private PoiPagedResult addressResult;
    /**
     * End angles of the last dial and pointer animations, so each new animation starts where the
     * previous one stopped instead of jumping.
     */
    private float currentBgDegree;
    private float currentPtDegree;
    private BaseAlertDialog arriveDialog;
    /**
     * One-shot flags for the near and arrival dialogs; startGuide resets both so each new guide
     * can alert again.
     */
    boolean isNearby = false;
    boolean isArrive = false;
    /**
     * History stack of shown flipper children; the bottom entry is always 0, re-seeded by
     * stopGuide, and goBack pops from the top.
     */
    private List<Integer> previousIdx = new ArrayList<Integer>();
    /**
     * Set to 2001 by the address button, 2002 by the bus button or a ride stop, 2003 when a POI is
     * picked; only 2002 makes startGuide look the station up by name.
     */
    private int guideType = 2001;
    List<PoiItem> poiItems = new ArrayList<PoiItem>();
    /**
     * One-based number of the last result page loaded into poiItems.
     */
    private int poiidx = 1;
    private float rykerTmpDegree;
    /**
     * True when the launching intent carries "is_from_room"; the saved guide is then neither
     * resumed nor overwritten, and the map button sends the target itself.
     */
    private boolean isFromRoom = false;
	/**
	 * 3001 shows the accuracy-upgrade hint and 3002 hides it; checkAccuracy posts from a worker
	 * thread, so the view change has to go through this handler.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what==3001){
				findViewById(R.id.guide_target_accuracy_upgrade).setVisibility(View.VISIBLE);			
			}else if(msg.what==3002){
				findViewById(R.id.guide_target_accuracy_upgrade).setVisibility(View.GONE);
			}
		}
	};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The feature request must come before setContentView, or Android rejects it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.guide);
        status = UserHelper.getCurrentStatus();
        mFlipper = (ViewFlipper)findViewById(R.id.guideFlipper);
        
        // Seeds lastLocation before any update arrives, because the compass listener and getPOI
        // read it straight away.
        lastLocation = LocationHelper.getInstance().getMostRecentLocation();
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        compassPointer = (RotateImageView)findViewById(R.id.compass_pt);
        compassBackground = (RotateImageView)findViewById(R.id.compass_bg);
        accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        
        ((TextView) this.findViewById(R.id.NavigationTitle)).setText(getString(R.string.title_guide));
        ((Button) this.findViewById(R.id.NavigationLeftButton)).setVisibility(View.GONE);
        ((Button) this.findViewById(R.id.NavigationLeftButton)).setText(getString(R.string.btn_historyback));
        ((Button) this.findViewById(R.id.NavigationLeftButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        ((Button) this.findViewById(R.id.NavigationRightButton)).setVisibility(View.GONE);
        ((Button) this.findViewById(R.id.NavigationRightButton)).setText("地图");
        ((Button) this.findViewById(R.id.NavigationRightButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Coming from a room, the map gets map_type 4 with the target in E6 integers and
                // its label; otherwise it gets only map_type 3.
                Bundle bundle = new Bundle();
                if(isFromRoom){
                    bundle.putInt("map_type", 4);
                    bundle.putInt("lat", destPoint.getLatitudeE6());
                    bundle.putInt("lon", destPoint.getLongitudeE6());
                    bundle.putString("destString", destString);
                }else
                    bundle.putInt("map_type", 3);
                
                redirect(MapShowActivity.class, bundle);
            }
        });
        
        // Seeds the history with child 0, so goBack reads a size of one as being back at the
        // start.
        previousIdx.add(0);
        
        // Must be set before initChildAt0, which decides whether to resume the saved guide based
        // on it.
        this.isFromRoom = this.getIntent().hasExtra("is_from_room");

        
        // initChildAt0 runs before guideStation is assigned in initChildAt2, which is why its
        // direct-start branch looks the view up itself.
        initChildAt0();
        initChildAt1();
        initChildAt2();
        initChildAt3();
    }

    /**
     * Decides at launch whether to resume a saved guide, offer the current ride stop as the
     * target, or just show the policy warning, then re-registers listeners.
     */
    public void initChildAt0() {
        status = UserHelper.getCurrentStatus();
        
        // A guide set automatically from a ride is dropped once the ride status is no longer 0;
        // stopGuide clears the guide point, so the next check falls through to the else branch.
        if(status.getCurrent_status() !=0 && status.getIsAutoGuide() && status.getGuidePoint()!=null && !isFromRoom){
            stopGuide();
        }
        // A saved target restarts guiding directly; guideType keeps its default, so startGuide
        // does not look up a station.
        if(status.getGuidePoint() != null && !isFromRoom){
            destPoint = status.getGuidePoint();
            destString = status.getGuideString();
            startGuide();
            checkAccuracy();
        }else{
            // Until the policy is accepted, rejecting it returns to the main tab or, with no tab
            // parent, closes the screen.
            if(!UserHelper.isAgreeGuidePolicy()){
                alertDialog = new BaseAlertDialog(GuideActivity.this, "请注意", getString(R.string.guide_warning));
                
                alertDialog.setButton("接受", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        UserHelper.setAgreeGuidePolicy(true);
                        alertDialog.dismiss();
                    }
                });
                alertDialog.setButton2("拒绝", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if(getParent()!=null){
                                    ((MainTabActivity)getParent()).main();
                                }else{
                                    finish();
                                }
                            }
                        });
                alertDialog.show();
            }
            // A ride with status 0 and a known stop, and no automatic guide yet, offers that stop
            // as the target.
            if(status.getCurrent_status() == 0 && status.getCurrent_stop()!=null && !"".equals(status.getCurrent_stop()) && !status.getIsAutoGuide()){
                if(getParent()!=null){
                    // Inside a tab parent the user is asked first; standalone, the stop is guided
                    // to at once.
                    alertDialog = new BaseAlertDialog(GuideActivity.this, "请选择", "您正在乘车流程中，是否将指引目标设为 [" + status.getCurrent_stop() + "]");
                    alertDialog.setButton("好的", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            guideType = 2002;
                            guideStation.setText(status.getCurrent_stop());
                            currentLineFullName = status.getCurrent_busline_fullname();
                            currentLineSimpleName = status.getCurrent_busline();
                            destString = currentLineSimpleName + " " + guideStation.getText().toString().trim();
                            // Marking the guide as automatic lets a later launch drop it once the
                            // ride status changes.
                            status.setIsAutoGuide(true);
                            UserHelper.saveCurrentStatus(status);
                            startGuide();
                        }
                    });
                    alertDialog.setButton2("不用了", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            alertDialog.dismiss();
                        }
                    });
                    alertDialog.show();
                }else{
                    guideType = 2002;
                    // Looked up here because initChildAt2, which normally assigns guideStation,
                    // has not run yet.
                    guideStation = (AutoCompleteTextView)findViewById(R.id.guide_bus_station);
                    guideStation.setText(status.getCurrent_stop());
                    currentLineFullName = status.getCurrent_busline_fullname();
                    currentLineSimpleName = status.getCurrent_busline();
                    destString = currentLineSimpleName + " " + status.getCurrent_stop();
                    startGuide();
                }
            }
        }
        
        // resume registers the listeners only when a target exists or the compass view is showing.
        this.resume();
    }

    /**
     * Wires the four menu buttons to ClickEvent, which switches on the view id.
     */
    private void initChildAt1() {
        findViewById(R.id.new_guide_address).setOnClickListener(new ClickEvent());
        findViewById(R.id.new_guide_bus).setOnClickListener(new ClickEvent());
        findViewById(R.id.new_guide_nearby).setOnClickListener(new ClickEvent());
        findViewById(R.id.new_guide_compass).setOnClickListener(new ClickEvent());
    }

    /**
     * Sets up the bus picker: line autocomplete, station dropdown, start button, clear buttons,
     * and a background load of the city's lines.
     */
    private void initChildAt2() {
        timer = new Timer();
        guideLine = (AutoCompleteTextView)findViewById(R.id.guide_bus_line);
        guideStation = (AutoCompleteTextView)findViewById(R.id.guide_bus_station);
        
        findViewById(R.id.guide_bus_line_nearby).setOnClickListener(new ClickEvent());
        findViewById(R.id.new_guide_bus).setOnClickListener(new ClickEvent());
        findViewById(R.id.guide_warning).setOnClickListener(new ClickEvent());
        findViewById(R.id.guide_stop).setOnClickListener(new ClickEvent());
        findViewById(R.id.guide_target_accuracy_upgrade).setOnClickListener(new ClickEvent());
        
        // Matching is a case-insensitive prefix test on Line.toString(); typing "k" keeps lines
        // whose text starts with "K" or "k", and a null constraint yields an empty list.
        lineAdapter = new BaseFilterListAdapter<Line>(lines, new BaseFilterListAdapter.ListAdapterCallback<Line>() {
            @Override
            public View getView(List<Line> lineAfterFilter, int position, View convertView, ViewGroup parent) {
                Line l = lineAfterFilter.get(position);
                View view;
                // Reuses the recycled row when the list offers one and inflates a new row only
                // otherwise.
                if(convertView != null){
                    view =convertView;
                }else{
                    view = getLayoutInflater().inflate(R.layout.line_dropdown_item, null);
                }
                
                ((TextView)view.findViewById(R.id.line_item_name)).setText(Utils.formatSimpleName(l.getSimplename()));
                ((TextView)view.findViewById(R.id.line_item_desc)).setText(l.getDirection());
                return view;
            }
        }, new BaseFilterListAdapter.OnFilter<Line>() {
            @Override
            public List<Line> onGetPrefix(List<Line> list, CharSequence constraint) {
                List<Line> lineAfterFilter = new ArrayList<Line>();
                if (constraint != null) {
                    String prefixString = constraint.toString().toLowerCase();

                    for (int i = 0; i < list.size(); i++) {
                        Line l = list.get(i);
                        String valueText = l.toString().toLowerCase();
                        
                        if (valueText.startsWith(prefixString)) {
                            lineAfterFilter.add(l);
                        }
                    }
                }
                return lineAfterFilter;
            }
        });
        guideLine.setAdapter(lineAdapter);
        // Needs a chosen line; fetches that line's stations, then lets the user pick one from a
        // dialog.
        findViewById(R.id.guide_bus_station_dropdown).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if("".equals(currentLineSimpleName))
                    ToastHelper.showMessage("请先输入线路名称");
                else{
                    waitDialog(null, "请稍候..");
                    getStations(new BaseAsyncTask.BaseAsyncTaskListener() {
                        @Override
                        public void doOnPostExecuteCore() {
                            closeWaitDialog();
                            if(stations!=null){
                                StationDialog dialog = new StationDialog(GuideActivity.this, stations);
                                dialog.setTitle("请选择站点");
                                dialog.show();
                                dialog.setOnListClickListener(new StationDialog.OnListItemClick() {
                                    @Override
                                    public void onListItemClick(StationDialog dialog, Station item) {
                                        // A threshold of 100 keeps the programmatic text from
                                        // opening the suggestion list; it is reset to 1 so typing
                                        // still suggests.
                                        guideStation.setThreshold(100);
                                        guideStation.setText(item.getStation());
                                        guideStation.setThreshold(1);
                                        dialog.dismiss();
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });
        // Picking a line clears the station text and preloads that line's stations into the
        // station dropdown.
        guideLine.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Line line = (Line) parent.getItemAtPosition(position);
                currentLineSimpleName = line.getSimplename();
                currentLineFullName = line.getFullname();
                guideStation.setText("");
                getStations(null);
            }
        });

        // Both fields must be non-blank; the label becomes the simple line name, a space and the
        // trimmed station text.
        findViewById(R.id.new_guide_start1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if("".equals(guideLine.getText().toString().trim()) || "".equals(guideStation.getText().toString().trim()))
                    ToastHelper.showMessage("请先选择线路和站点");
                else{
                    destString = currentLineSimpleName + " " + guideStation.getText().toString().trim();
                    startGuide();
                }                
            }
        });
        findViewById(R.id.guide_bus_line_clear).setOnClickListener(new ClickEvent());
        findViewById(R.id.guide_bus_station_clear).setOnClickListener(new ClickEvent());
        // Runs on the timer thread right away and then every 4 s. A tick is skipped while another
        // line fetch has set isGetLines. The first tick that is not skipped loads the lines and
        // cancels the timer; the lines join the dropdown's list on the UI thread.
        timer.scheduleAtFixedRate(new TimerTask(){
            public void run() {
                List<Line> linelist = new ArrayList<Line>();
                if(!LocalMemory.getInstance().isGetLines()){
                    DataService ds = new DataService();
                    
                    // With no city stored but a fix present, the city is resolved from the fix and
                    // stored before lines are read.
                    if(UserHelper.getCityId() == -1 && lastLocation != null){
                        GeoService gs = new GeoService();
                        City city = gs.getCityId(Utils.toE6Int(lastLocation.getLatitude()), Utils.toE6Int(lastLocation.getLongitude()));
                        if(city!=null&&city.getCity_id()!=-1){
                            LocalMemory.getInstance().setCityId(city.getCity_id());
                            long formated_city_id;
                            // A flag of 1 keeps the city id as returned; any other flag passes it
                            // through Utils.formatCityId first.
                            if(city.getFlag()==1) 
                                formated_city_id = city.getCity_id();
                            else
                                formated_city_id = Utils.formatCityId(city.getCity_id());
                            UserHelper.putCurrentCityId(formated_city_id);
                            UserHelper.putTelCode(city.getTel_code());
                            // When the stored lines need a sync, they are fetched remotely with
                            // isGetLines set so other ticks skip; finally clears it even on
                            // failure.
                            if(ds.needSyncLine(formated_city_id)){
                                LocalMemory.getInstance().setGetLines(true);
                                JSONObject json = ds.getLinesFromRemote(formated_city_id);
                                try{
                                    if(json.getBoolean("success")){
                                        // Lines arrive as one comma-separated string, so "a,b,c"
                                        // yields three Line objects, which are cached in memory
                                        // and in local storage.
                                        String[] linesArray = json.getString("lines").split(",");
                                        List<Line> linesList = new ArrayList<Line>();
                                        for(int i = 0; i < linesArray.length; i ++){
                                            linesList.add(new Line(linesArray[i]));
                                        }
                                        LocalMemory.getInstance().setLines(linesList);
                                        ds.putLines(linesList, formated_city_id);
                                        gs.updateVersion(formated_city_id);            
                                        linelist = new ArrayList<Line>(linesList);
                                    }
                                }catch(Exception e){
                                    e.printStackTrace();
                                }finally{
                                    LocalMemory.getInstance().setGetLines(false);
                                }
                            }else
                                linelist = new ArrayList<Line>(ds.getLines(formated_city_id, null));
                        }
                    }else{
                        // City already known, or no fix yet: memory cache first, falling back to
                        // local storage and refilling the cache.
                        linelist = LocalMemory.getInstance().getLines();
                        if(linelist==null || linelist.size() == 0){
                            linelist = new ArrayList<Line>(ds.getLines(UserHelper.getCityId(), null));
                            LocalMemory.getInstance().setLines(linelist);
                        }
                    }
                    // Final copy so the UI-thread runnable can read the loaded list.
                    final List<Line> loaded = linelist;
                    runOnUiThread(new Runnable(){
                        public void run() {
                            lines.addAll(loaded);
                            lineAdapter.notifyDataSetChanged();
                            // Setting the adapter again after the change makes the view pick up
                            // the refilled list.
                            guideLine.setAdapter(lineAdapter);
                        }
                    });
                    // Reached whenever the tick was not skipped, even if no lines were found.
                    timer.cancel();
                    timer = null;
                }
            }
        }, 0,4000);
    }
    
    /**
     * Wires the address search: blank input shows a toast, otherwise a wait dialog opens and an
     * unbounded POI search starts.
     */
    private void initChildAt3() {
        findViewById(R.id.guide_address_clear).setOnClickListener(new ClickEvent());
        guideAddress = (AutoCompleteTextView)findViewById(R.id.guide_address);
        findViewById(R.id.new_guide_start2).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				String guideAddressStr = guideAddress.getText().toString().trim();
				if((guideAddressStr == null) || (guideAddressStr.length() == 0)){
					ToastHelper.showMessage("请输入目标地址");	
				}else{
					waitDialog(null, "正在匹配您输入的地址信息");
					getPOI(guideAddress.getText().toString().trim(), false);
				}
			}
		});
    }
    
    /**
     * Always pushes, even when the same child is shown again, so the history can hold repeats such
     * as [0, 3, 3].
     */
    private void flipperDisplay(int i) {
        previousIdx.add(i);
        // The back button hides only when the child shown equals the bottom entry of the history.
        if(i == previousIdx.get(0))
            ((Button) this.findViewById(R.id.NavigationLeftButton)).setVisibility(View.GONE);
        else
            ((Button) this.findViewById(R.id.NavigationLeftButton)).setVisibility(View.VISIBLE);
        mFlipper.setDisplayedChild(i);
    }

	/**
	 * The search runs on its own thread and reports back through poiHandler: 1001 on success, 1004
	 * on an IOException.
	 */
	private void getPOI(String address,final boolean nearbyOnly) {
		// Refreshed first because a nearby search centres its bound on this fix.
		lastLocation = LocationHelper.getInstance().getMostRecentLocation();
		// The query is scoped by the stored city telephone code.
		final PoiSearch.Query query = new PoiSearch.Query(address, "",
				UserHelper.getTelCode());
		Thread t = new Thread(new Runnable() {
				public void run() {
					PoiSearch poiSearch = new PoiSearch(GuideActivity.this,
							getResources().getString(R.string.sydedex_api_key),
							query);
					if(nearbyOnly){
						// Nearby mode limits the search to 1000 around the current fix, converted
						// to E6 form.
						PoiSearch.SearchBound bound = new PoiSearch.SearchBound(new GeoPoint(Utils.toE6(lastLocation.getLatitude()), Utils.toE6(lastLocation.getLongitude())),1000);
						poiSearch.setBound(bound);
					}
					try {
						// The result is stored before the message is posted, so poiHandler reads
						// it only after it is set.
						addressResult = poiSearch.searchPOI();
						poiHandler.sendMessage(Message.obtain(poiHandler, 1001));
					} catch (IOException e) {
						e.printStackTrace();				
						poiHandler.sendMessage(Message.obtain(poiHandler, 1004));				
					} 
				}
			});
			t.start();
	}
	
	/**
	 * Runs on the UI thread; 1001 shows page 1 in a list dialog, 1004 closes the wait dialog and
	 * shows a network error.
	 */
	private Handler poiHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {			
			if (msg.what == 1001) {	
				try {
					// Each new search restarts at page 1 and replaces the old items; the dialog's
					// adapter wraps this same list.
					poiidx = 1;
					poiItems.clear();
					poiItems.addAll(addressResult.getPage(poiidx));
					if(poiItems.size() > 0)
					{
						final RouteSearchPoiDialog dialog= new RouteSearchPoiDialog(
								GuideActivity.this, poiItems);
						dialog.setTitle("您的目标地点是:");
						dialog.show();
						// The footer exists only after show() has created the dialog, which is why
						// it is hidden here and not before.
						if(addressResult.getPageCount()==1)
							dialog.getmMoreView().setVisibility(View.GONE);
						dialog.setOnListClickListener(new OnPoiListItemClick() {
							@Override
							public void onListItemClick(
									RouteSearchPoiDialog dialog, PoiItem poiItem) {
								// The picked POI becomes the target and startGuide runs without a
								// station lookup.
								destPoint = poiItem.getPoint();
								destString = poiItem.getTitle();
								guideType = 2003;
								startGuide();
							}						

							@Override
							public void onMoreClick() {
								dialog.getmMoreView().findViewById(R.id.pull_to_refresh_more_progress).setVisibility(View.VISIBLE);

								try {
									poiidx = poiidx + 1;
									if (poiidx <= addressResult.getPageCount()) {
										poiItems.addAll(addressResult.getPage(poiidx));
										dialog.getAdapter().notifyDataSetChanged();
									}
									if(addressResult.getPageCount()==poiidx)
									{
										dialog.getmMoreView().setVisibility(View.GONE);

									}
								} catch (Exception e) {
									e.printStackTrace();
								}
								dialog.getmMoreView().findViewById(R.id.pull_to_refresh_more_progress).setVisibility(View.GONE);
							}
						});
						closeWaitDialog();
					}else{
						// An empty first page means nothing matched, so a message replaces the
						// dialog.
						ToastHelper.showError("附近没什么可去之处...");
						closeWaitDialog();
					}
				} catch (IOException e) {
					e.printStackTrace();
					closeWaitDialog();
				}
			} else if (msg.what == 1004) {	
				closeWaitDialog();
				Toast.makeText(getApplicationContext(), "搜索失败,请检查网络连接！",
						Toast.LENGTH_SHORT).show();
			}
		}
	};

    /**
     * Compass-only mode: child 3 with the target panels and pointer hidden, without resetting the
     * one-shot flags.
     */
    private void startCompass() {
        flipperDisplay(3);
        init(true);
    }

    /**
     * Opens the guide panel, resets the near and arrival alerts, shows the map button and the
     * target label, then starts tracking.
     */
    private void startGuide() {
        flipperDisplay(3);
        isNearby = isArrive = false;
        nearbyDialog = arriveDialog = null;
        
        UserHelper.saveCurrentStatus(status);
        ((Button) this.findViewById(R.id.NavigationRightButton)).setVisibility(View.VISIBLE);
        ((TextView)findViewById(R.id.guide_target_name)).setText(destString);
        // A bus target has no coordinates yet, so they come from the fetched station list before
        // init runs.
        if(guideType==2002){
            getStations(new BaseAsyncTask.BaseAsyncTaskListener(){
                @Override
                public void doOnPostExecuteCore() {
                    Station s = Utils.getStationByName(stations, guideStation.getText().toString().trim());
                    // A latitude of 0 is treated as an unknown position; the user is told and the
                    // guide is stopped on confirm.
                    if(s.getLat_e6()==0){
                        alertDialog = new BaseAlertDialog(GuideActivity.this, "Sorry", "系统无法定位您指定的站点,请重新指定");
                        alertDialog.setButton("确定", new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                stopGuide();
                            }
                        });
                        alertDialog.show();                        
                    }else{
                        // The station's E6 values become the target point.
                        destPoint = new GeoPoint(s.getLat_e6(), s.getLon_e6());
                        init(false);
                    }
                }
            });
        }else{            
            init(false);
        }
    }

    /**
     * Saves the target unless coming from a room, shows or hides the target panels, creates the
     * sensor and location listeners, registers them and checks the location providers.
     */
    private void init(boolean isCompass) {
        if(!isFromRoom){
            status.setGuidePoint(destPoint);
            status.setGuideString(destString);
        }
        UserHelper.saveCurrentStatus(status);
        
        if(isCompass){
            findViewById(R.id.guide_icon_panel).setVisibility(View.GONE);
            findViewById(R.id.guide_target_panel).setVisibility(View.GONE);
            compassPointer.setVisibility(View.GONE);
        }else{
            findViewById(R.id.guide_icon_panel).setVisibility(View.VISIBLE);
            findViewById(R.id.guide_target_panel).setVisibility(View.VISIBLE);
            compassPointer.setVisibility(View.VISIBLE);
        }
        
        // Fills the coordinate and accuracy fields from a fresh fix without waiting for
        // locationHandler.
        LocationHelper.getInstance().getLocation(new LocationHelper.LocationChangeListener() {
            @Override
            public void onLocationChanged(Location location) {
                ((TextView)findViewById(R.id.guide_target_lon)).setText(Utils.formatDecimal(location.getLongitude(), "#0.0000"));
                ((TextView)findViewById(R.id.guide_target_lat)).setText(Utils.formatDecimal(location.getLatitude(), "#0.0000"));
                ((TextView)findViewById(R.id.guide_target_accuracy)).setText(Utils.getAccuracyString(location.getAccuracy()));
            }
        }, false);
        
        // One listener serves both sensors; it keeps the latest reading of each type and
        // recomputes the heading only when the rotation matrix can be built.
        mListener = new SensorEventListener() {
            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {}            
            
            @Override
            public void onSensorChanged(SensorEvent event) {
                if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                    mGravity = event.values;
                }
                if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                    mGeomagnetic = event.values;
                }
                if (mGravity != null && mGeomagnetic != null) {
                    float R[] = new float[9];
                    float I[] = new float[9];
                    boolean success = SensorManager.getRotationMatrix(R, I,
                          mGravity, mGeomagnetic);
                    if (success) {
                        float orientation[] = new float[3];
                        SensorManager.getOrientation(R, orientation);
                        azimut = orientation[0];
                    } 
                }

                // Radians to degrees with pi approximated; an azimut of 1.5708 gives about 90
                // degrees.
                float degree = azimut*360/(2*3.14159f);
                // The dial turns by minus the heading around its centre so its north keeps
                // pointing north, animated over 200 ms from the last angle.
                RotateAnimation ra = new RotateAnimation(currentBgDegree, -degree, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                ra.setDuration(200);
                compassBackground.startAnimation(ra);
                currentBgDegree = - degree;
                
                // The pointer is drawn only with a target and a fix whose provider is not "empty".
                if(destPoint !=null && !"empty".equals(lastLocation.getProvider())){
                    compassPointer.setVisibility(View.VISIBLE);
                    // The pointer angle is bearing minus heading; facing 90 with the target at
                    // bearing 30, it turns to -60, left of straight ahead.
                    float bearing = LocationHelper.getDegreeToNorth(GeoHelper.fromRealCoordToMapCoord(LocationHelper.toGeoPoint(lastLocation)), destPoint);
                    RotateAnimation ra2= new RotateAnimation(currentPtDegree, -(degree-bearing), Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    ra2.setDuration(200);
                    compassPointer.startAnimation(ra2);
                    currentPtDegree = - (degree-bearing);
                    
                    if(bearing != rykerTmpDegree)
                        rykerTmpDegree = bearing;
                    
                    // Distance is rounded down to whole tens, so 137 shows as 130 metres.
                    int dis = LocationHelper.distance(GeoHelper.fromRealCoordToMapCoord(LocationHelper.toGeoPoint(lastLocation)), destPoint);
                    ((TextView)findViewById(R.id.guide_target_distance)).setText(dis/10*10 + " 米");
                    
                    // The near warning fires when the distance is between 50 and 100 m or inside
                    // the fix's accuracy radius. isNearby and the null check make it appear at
                    // most once for each guide.
                    if(((dis>50&&dis<100)||dis<lastLocation.getAccuracy())&& nearbyDialog==null && !isNearby){
                        isNearby = true;
                        nearbyDialog = new BaseAlertDialog(GuideActivity.this, "请注意", "您快要到达目标站点附近");
                        nearbyDialog.setButton("知道了", new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which) {}
                        });
                        nearbyDialog.show();
                    }
                }else{
                    compassPointer.setVisibility(View.GONE);
                }
                
            }
        };
        // Updates lastLocation, the distance and the fix fields on each new fix, and raises the
        // near or arrival dialog.
        locationHandler = new LocationHelper.LocationChangeListener() {            
            @Override
            public void onLocationChanged(Location l) {
                lastLocation = l;
                if(destPoint !=null ){
                    int dis = LocationHelper.distance(GeoHelper.fromRealCoordToMapCoord(LocationHelper.toGeoPoint(lastLocation)), destPoint);
                    ((TextView)findViewById(R.id.guide_target_distance)).setText(dis/10*10 + " 米");
                    
                    ((TextView)findViewById(R.id.guide_target_lon)).setText(Utils.formatDecimal(lastLocation.getLongitude(), "#0.0000"));
                    ((TextView)findViewById(R.id.guide_target_lat)).setText(Utils.formatDecimal(lastLocation.getLatitude(), "#0.0000"));
                    ((TextView)findViewById(R.id.guide_target_accuracy)).setText(Utils.getAccuracyString(lastLocation.getAccuracy()));
                    // Over 50 m of accuracy rechecks the providers, which may show the hint;
                    // otherwise the hint is hidden.
                    if(lastLocation.getAccuracy()>50)
                    	checkAccuracy();
                    else
                    	handler.sendMessage(Message.obtain(handler, 3002));                    	
                    
                    // The near check comes first, so a fix inside its own accuracy radius alerts
                    // as near; with accuracy 30 and distance 20 the near dialog shows, while
                    // accuracy 10 and distance 20 reaches the arrival branch.
                    if((dis>50&&dis<100)||dis<lastLocation.getAccuracy()){
                        if(nearbyDialog==null&&!isNearby){
                            isNearby = true;
                            nearbyDialog = new BaseAlertDialog(GuideActivity.this, "请注意", "您快要到达目标站点附近");
                            nearbyDialog.setButton("知道了", new DialogInterface.OnClickListener(){
                               @Override
                               public void onClick(DialogInterface dialog, int which){}
                           });
                           nearbyDialog.show();
                        }
                    }else if(dis<50){
                        // Any open near dialog is closed before the arrival dialog shows.
                        if(nearbyDialog!=null && nearbyDialog.isShowing())
                            nearbyDialog.dismiss();
                        if(arriveDialog == null && !isArrive){
                            isArrive = true;
                            arriveDialog = new BaseAlertDialog(GuideActivity.this, "请注意", "您已经接近目标站点");
                            arriveDialog.setButton("是的到了", new DialogInterface.OnClickListener(){
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Confirming arrival closes the whole screen.
                                    finish();
                                }
                            });
                            arriveDialog.show();
                        }
                    }
                }
            }
        };
        // Both sensors feed the same listener at UI rate.
        mSensorManager.registerListener(mListener, accelerometer,
                SensorManager.SENSOR_DELAY_UI);
        mSensorManager.registerListener(mListener, magnetometer,
                SensorManager.SENSOR_DELAY_UI);
        // The listener is attached before updates start, so the first fix reaches it.
        LocationHelper.getInstance().setOnLocationChangeListener(locationHandler);
        LocationHelper.getInstance().start(false);
        // The hint is hidden first; checkAccuracy shows it again only if a provider is off.
        findViewById(R.id.guide_target_accuracy_upgrade).setVisibility(View.GONE);
        checkAccuracy();
    }
    
    /**
     * Ends the guide: clears the target in the status and field, saves it, returns to child 0 with
     * the history reset to [0], stops the sensors and location, and clears every input and the
     * chosen line.
     */
    private void stopGuide() {        
        status.setGuidePoint(null);
        status.setGuideString(null);
        destPoint = null;
        if(status.getIsAutoGuide())
        	status.setIsAutoGuide(false);
        UserHelper.saveCurrentStatus(status);
        
        flipperDisplay(0);
        ((Button)this.findViewById(R.id.NavigationRightButton)).setVisibility(View.GONE);
        previousIdx.clear();
        previousIdx.add(0);
        
        if(mListener!=null)
            mSensorManager.unregisterListener(mListener);
        LocationHelper.getInstance().stop();
        
        if(guideLine!=null)
            guideLine.setText("");
        if(guideStation!=null)
            guideStation.setText("");
        if(guideAddress!=null)
            guideAddress.setText("");
        currentLineSimpleName = "";
        currentLineFullName = "";
    }
    
    /**
     * Stops updates but keeps the target, so resume registers again because destPoint is still
     * set.
     */
    private void pauseGuide() {
        ((Button)this.findViewById(R.id.NavigationRightButton)).setVisibility(View.GONE);
        if(mListener!=null)
            mSensorManager.unregisterListener(mListener);
        LocationHelper.getInstance().stop();
    }
    
    /**
     * Fetches the stations of currentLineFullName in the background; the optional listener is
     * attached before execute.
     */
    private void getStations(BaseAsyncTask.BaseAsyncTaskListener listener) {
        GetStations s = new GetStations(currentLineFullName, new GetStations.OnGetStations() {
            @Override
            public void onGetStationsFinish(int result, List<LineDetail> lds) {
                // A result of 0 is success; only the detail whose full name matches the current
                // line replaces the list and the dropdown adapter.
                if(result == 0){
                    for(int i = 0; i < lds.size(); i ++){
                        LineDetail ld = lds.get(i);
                        if(ld.getFullname().equals(currentLineFullName)){
                            List<Station> stationList = ld.getStations();
                            if(stationList!=null && stationList.size()>0){
                                stations.clear();
                                stations.addAll(stationList);
                                stationAdapter = new ArrayAdapter<Station>(GuideActivity.this, android.R.layout.simple_dropdown_item_1line, stations);
                                guideStation.setAdapter(stationAdapter);
                            }
                        }
                    }
                }else{
                    // Any other result clears the list, which also empties the existing dropdown
                    // adapter.
                    stations.clear();
                }
            }
        });
        if(listener!=null)
            s.setListener(listener);
        s.execute();
    }
    
	/**
	 * Checks the providers off the UI thread and posts 3001 for the hint; it never posts 3002, so
	 * hiding is left to init and locationHandler.
	 */
	private void checkAccuracy() {
		Thread t = new Thread(new Runnable(){
			public void run(){
				LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
				// GPS off is enough to show the hint; with the network provider also off, 3001 is
				// posted a second time.
				if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
					handler.sendMessage(Message.obtain(handler, 3001));
				
				if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && 
						!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
					handler.sendMessage(Message.obtain(handler, 3001));
			}
		});
		t.start();
	}

    @Override
    protected void onResume() {
        // Listeners are re-registered before the framework's resume.
        resume();
        super.onResume();
    }
    
    /**
     * Registers the listeners when a target exists in the field or the saved status, or when child
     * 3 is shown with the pointer hidden, as in compass mode.
     */
    public void resume(){
        if(destPoint != null || status.getGuidePoint()!=null || (compassPointer.getVisibility()==View.GONE && mFlipper.getDisplayedChild()==3)){
	        mSensorManager.registerListener(mListener, accelerometer,
	                SensorManager.SENSOR_DELAY_UI);
	        mSensorManager.registerListener(mListener, magnetometer,
	                SensorManager.SENSOR_DELAY_UI);
	        LocationHelper.getInstance().setOnLocationChangeListener(locationHandler);
	        LocationHelper.getInstance().start(false);
        }
    }
    
    @Override
    public void onPause() {
        // Sensors and location stop whenever the screen pauses, whatever child is shown.
        if(mListener!=null)
            mSensorManager.unregisterListener(mListener);
        LocationHelper.getInstance().stop();
        super.onPause();
    }

    @Override  
    protected void  onDestroy() {
        // Drops the listener and dialog references on teardown.
        locationHandler = null;
        nearbyDialog = null;
        arriveDialog = null;
        super.onDestroy();
    }

    /**
     * From a fresh fix, GetPlaceTask looks up the place and then searches POIs near its road.
     */
    private void getNearbyPOI(){
        LocationHelper.getInstance().getLocation(new LocationHelper.LocationChangeListener() {
            @Override
            public void onLocationChanged(Location l) {
                new GetPlaceTask(l).execute();
            }
        }, false);
    }

    /**
     * One click handler for many views, chosen by view id; ids not listed are ignored.
     */
    class ClickEvent implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // Selects the address mode and opens the address entry.
                case R.id.new_guide_address:
                    UmengHelper.onEvent(GuideActivity.this, "event_guide_address");
                    guideType = 2001;
                    flipperDisplay(2);
                    break;
                // Selects the bus mode and opens the line and station picker.
                case R.id.new_guide_bus:
                    UmengHelper.onEvent(GuideActivity.this, "event_guide_bustop");
                    guideType = 2002;
                    flipperDisplay(1);
                    break;
                case R.id.new_guide_nearby:
                    UmengHelper.onEvent(GuideActivity.this, "event_guide_nearby");
                    waitDialog(null, "查看可去之处...");
                    getNearbyPOI();
                    break;
                case R.id.new_guide_compass:
                    UmengHelper.onEvent(GuideActivity.this, "event_guide_compass");
                    startCompass();
                    break;
                // Restarts nearby paging at 0, fetches the first page of stations near a fresh
                // fix, and lists them in a dialog with a footer for more.
                case R.id.guide_bus_line_nearby:
                    waitDialog(null, "匹配附近的站点...");
                    
                    cursor = 0;
                    nearbys.clear();
                    LocationHelper.getInstance().getLocation(new LocationHelper.LocationChangeListener() {
                        @Override
                        public void onLocationChanged(Location l) {
                            new GetNearbyLines(l, 0,cursor, 0, new GetNearbyLines.OnGetNearbyLine(){
                                @Override
                                public void onGetNearbyLineFinish(List<Station> list) {
                                    closeWaitDialog();
                                    nearbys.addAll(list);
                                    cursor += list.size();
                                    if(nearbys.size()>0){
                                        final NearbyDialog dialog= new NearbyDialog(GuideActivity.this, nearbys);
                                        dialog.setTitle("附近的站点");
                                        dialog.show();
                                        dialog.setOnListClickListener(new NearbyDialog.OnNearbyItemClick(){
                                            @Override
                                            public void onListItemClick(NearbyDialog dialog, Station item) {
                                                // Same threshold trick as the station dialog, so the
                                                // filled line text does not pop suggestions, then
                                                // loads that line's stations.
                                                guideLine.setThreshold(100);
                                                guideLine.setText(Utils.formatSimpleName(Utils.toSimpleLineName(item.getLine())));
                                                guideStation.setText(item.getStation());
                                                currentLineSimpleName = Utils.toSimpleLineName(item.getLine());
                                                currentLineFullName = item.getLine();
                                                guideLine.setThreshold(1);
                                                getStations(null);
                                            }
                                            @Override
                                            public void onMoreClick() {
                                                // Each more tap fetches from the current cursor and
                                                // appends to the list the dialog already shows.
                                                dialog.getmMoreView().findViewById(R.id.pull_to_refresh_more_progress).setVisibility(View.VISIBLE);
                                                new GetNearbyLines(l, 0, cursor,0,new GetNearbyLines.OnGetNearbyLine(){
                                                    @Override
                                                    public void onGetNearbyLineFinish(
                                                            List<Station> list) {
                                                        cursor += list.size(); 
                                                        dialog.getmMoreView().findViewById(R.id.pull_to_refresh_more_progress).setVisibility(View.GONE);
                                                        nearbys.addAll(list);
                                                        dialog.getNearbyAdapter().notifyDataSetChanged();
                                                    }
                                                }).execute();
                                            }
                                        });
                                    }else{
                                        ToastHelper.showError("没有发现附近的线路信息");
                                    }
                                }
                            }).execute();
                        }
                    }, true);
                    break;
                // Clearing the line also clears the station, but the chosen line names stay until
                // another line is picked.
                case R.id.guide_bus_line_clear:
                    guideLine.setText("");
                    guideStation.setText("");
                    break;
                case R.id.guide_bus_station_clear:
                    guideStation.setText("");
                    break;
                case R.id.guide_address_clear:
                    guideAddress.setText("");
                    break;
                case R.id.guide_warning:
                    alertDialog = new BaseAlertDialog(GuideActivity.this, "请注意", getString(R.string.guide_warning));
                    alertDialog.setButton("确定", new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog,int which) {
                            alertDialog.dismiss();
                        }
                    });
                    alertDialog.show();
                    break;
                // Asks for confirmation before stopGuide; cancel does nothing.
                case R.id.guide_stop:
                    AlertDialog exitDialog = new AlertDialog.Builder(GuideActivity.this).setTitle("结束指路").setMessage("您确认想结束本次指路吗？")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(DialogInterface dialog1, int which) {
                           stopGuide();
                       }
                     }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(DialogInterface dialog1, int which) {
                       }
                     }).create();
                    exitDialog.show();
                    break;
                // Offers to open the system location settings so GPS or WLAN can be enabled.
                case R.id.guide_target_accuracy_upgrade:
                    alertDialog = new BaseAlertDialog(GuideActivity.this, "请注意", "建议打开GPS，以进行精确定位。\n在城市里的部分区域，打开WLAN也能获取较为准确的定位信息。");
                    alertDialog.setButton("定位设置", new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
	            			Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
	        				startActivity(intent);
                        }
                    });
                    alertDialog.setButton2("不用了", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							alertDialog.dismiss();
						}
					});
                    alertDialog.show();
                    break;
            }
        }
    }
    
    /**
     * Callbacks from RouteSearchPoiDialog: a tapped item, and a tap on the footer to load more.
     */
    interface OnPoiListItemClick{
    	void onListItemClick(RouteSearchPoiDialog dialog, PoiItem item);	
    	void onMoreClick();
    }
    
    /**
     * List rows for POI results, showing title and address and falling back to a fixed label when
     * the item has no snippet.
     */
    public class RouteSearchAdapter extends BaseAdapter{
    		private Context context;
    		private List<PoiItem> poiItems = null;
    		private LayoutInflater mInflater;
    		
    	
    		/**
    		 * Wraps the caller's list; appending to it and notifying is how poiHandler adds pages.
    		 */
    		public RouteSearchAdapter(Context context, List<PoiItem> poiItems){
    			this.context = context;
    			this.poiItems = poiItems;
    			mInflater =  LayoutInflater.from(context);
    		}
    		public int getCount() {
    			return poiItems.size();
    		}

    		/**
    		 * Returns the position, not the PoiItem, so callers read items from the list directly.
    		 */
    		public Object getItem(int position) {
    			return position;
    		}

    		public long getItemId(int position) {
    			return position;
    		}
 
    		public View getView(int position, View convertView,
    				ViewGroup parent) {
                    View view;
                    if(convertView != null){
                        view =convertView;
                    }else{
                        // Rows are inflated with the activity's inflater when no recycled row is
                        // offered.
                        view = getLayoutInflater().inflate(R.layout.map_result_list, null);
                    }
  
                TextView poiName = ((TextView)view.findViewById(R.id.poiName));
                TextView poiAddress =  ((TextView)view.findViewById(R.id.poiAddress));
    			poiName.setText(poiItems.get(position).getTitle());
    			String address;
    			if(poiItems.get(position).getSnippet() != null)
    				address=poiItems.get(position).getSnippet();
    			else
    				address="中国";
    			
    			poiAddress.setText("地址:" + address);
    			return view;
    		}

    }
    
    /**
     * Dialog listing POI results with a footer to load more; its callbacks go to the
     * OnPoiListItemClick set on it.
     */
    public class RouteSearchPoiDialog extends Dialog implements  AdapterView.OnItemClickListener,  AdapterView.OnItemSelectedListener{
 		private Context context;
 		private String dialogTitle;
 		protected OnPoiListItemClick mOnClickListener;
 		
 		private List<PoiItem> poiItems;
 		private  RouteSearchAdapter adapter;
 		private LinearLayout mMoreView;
 		public LinearLayout getmMoreView() {
			return mMoreView;
		}
		public RouteSearchAdapter getAdapter() {
			return adapter;
		}
		/**
		 * Constructors without a list leave the adapter null; only the list constructor builds it.
		 */
		public RouteSearchPoiDialog(Context context) {
 			this(context, R.style.NotitleDialog);
 		}
 		
 		public RouteSearchPoiDialog(Context context, int theme) {
 			super(context, theme);
 		}
 		
 		public RouteSearchPoiDialog(Context context,  List<PoiItem> poiItems) {
 			this(context, R.style.NotitleDialog);
 			this.poiItems = poiItems;
 			this.context = context;
 			adapter = new RouteSearchAdapter(context, poiItems);
 		}

 		@Override
 		protected void onCreate(Bundle savedInstanceState) {
 			super.onCreate(savedInstanceState);
 			setContentView(R.layout.map_suggest_list);

 			ListView listView = (ListView) findViewById(R.id.ListView_nav_search_list_poi);
 			
    		// The footer is created in onCreate, so getmMoreView returns null until the dialog is
    		// shown once.
    		this.mMoreView = (LinearLayout) getLayoutInflater().inflate(R.layout.pull_to_refresh_bottom, null);
    		mMoreView.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if(mOnClickListener !=null)
						mOnClickListener.onMoreClick();
				}
 			});
    		listView.addFooterView(mMoreView);

 			listView.setAdapter(adapter);
 			// The tap dismisses first and then reports the item at that position from the shared
 			// list; the footer sits after all items.
 			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
 				public void onItemClick(AdapterView<?> parent, View view,
 						int position, long id) {
 					dismiss();
 					mOnClickListener.onListItemClick(GuideActivity.RouteSearchPoiDialog.this, poiItems.get(position));
 				}
 			});
 			
 			((TextView)findViewById(R.id.dialog_title)).setText(dialogTitle);
 		}

 		/**
 		 * Stores the text and applies it to the layout's own title view in onCreate, so it must be
 		 * called before show.
 		 */
 		@Override
 		public void setTitle(CharSequence title) {
 			dialogTitle = title.toString();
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
 		 * Must be set before the user taps an item, because the item handler calls it without a
 		 * null check.
 		 */
 		public void setOnListClickListener(OnPoiListItemClick l){
 			mOnClickListener = l;
 		}
 	}
    

	/**
	 * Turns a fix into a place description by reverse geocoding, then searches POIs on the
	 * reported road.
	 */
	class GetPlaceTask extends BaseAsyncTask<Void, Void, Integer> {
        Map<String, String> locationMap;
        private Location location; 
        
        public GetPlaceTask(Location location){
            this.location = location;
        }
        
        protected Integer doInBackground(Void... param) {
            GeoService gs = new GeoService();
            Geocoding cond = new Geocoding();
            cond.setSensor(true);
            // The fix is converted to map coordinates and sent as "lat,lon" in decimal degrees.
            GeoPoint p = GeoHelper.fromRealCoordToMapCoord(
                    new GeoPoint(Utils.toE6Int(
                            location.getLatitude()), Utils.toE6Int(location.getLongitude()))
                            );
            cond.setLatlng(Utils.e6ToDouble(p.getLatitudeE6())+","+Utils.e6ToDouble(p.getLongitudeE6()));
            locationMap = gs.getPlaceString(cond);
            // Always returns 0, so onPostExecuteCore always starts the search.
            return 0;
        }

        protected void onPostExecuteCore(Integer result) {
            closeWaitDialog();
            if(result == 0){
                // The "route" entry of the place map is the search text, bounded around the
                // current fix.
                getPOI(locationMap.get("route"), true);
            }
        }
    }
    
    /**
     * The hardware back key follows the same history as the on-screen button.
     */
    @Override
    public void onBackPressed(){
        goBack();
    }

    /**
     * Standalone, back closes the screen; with one history entry it returns to the tab's main
     * page; otherwise it pops one child, for example [0, 2, 3] pauses the guide and shows child 2.
     */
    public void goBack(){
        if(getParent()==null){
            finish();
        }else if(previousIdx.size()==1){
            ((MainTabActivity)getParent()).main();
        }else{
            // Leaving the guide panel pauses tracking but keeps the target, so resume can continue
            // it.
            if(previousIdx.get(previousIdx.size()-1)==3){
                pauseGuide();
            }
            if(previousIdx.size() > 0){
                previousIdx.remove(previousIdx.size()-1);
                mFlipper.setDisplayedChild(previousIdx.get(previousIdx.size()-1));
                if(previousIdx.size()==1)
                    ((TextView)findViewById(R.id.NavigationLeftButton)).setVisibility(View.GONE);
            }else
                finish();
        }
    }

}
