/*
 * Shows the screen a rider sees while waiting for a bus and while on it, and records boarding and
 * arrival. onCreate reads the saved trip status from UserHelper and fills in the line name,
 * direction and prices, fetching line details with GetStations when none are cached. It also binds
 * a sensor service whose binder iss supplies elapsed time, distance, speed, route recording and
 * arrival alerts. The boarding and arrival clicks update the status, save it, tell the service,
 * and post a sign record to the server through PostSignAdv; arrival also uploads the route with
 * PutRoute. A one-second Timer posts to handler, which redraws the counters from iss once it is
 * connected.
 */
package com.syrolia.chengchebao.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import com.syrolia.chengchebao.R;
import com.syrolia.chengchebao.cond.SignAdvance;
import com.syrolia.chengchebao.helper.ToastHelper;
import com.syrolia.chengchebao.helper.UserHelper;
import com.syrolia.chengchebao.model.LineDetail;
import com.syrolia.chengchebao.model.Route;
import com.syrolia.chengchebao.model.Station;
import com.syrolia.chengchebao.model.User;
import com.syrolia.chengchebao.service.DataService;
import com.syrolia.chengchebao.service.ISensorService;
import com.syrolia.chengchebao.task.GetStations;
import com.syrolia.chengchebao.task.GetStations.OnGetStations;
import com.syrolia.ui.base.BaseActivity;
import com.syrolia.ui.base.BaseAsyncTask;
import com.syrolia.ui.helper.LocationHelper;
import com.syrolia.ui.helper.UmengHelper;
import com.syrolia.ui.util.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class RoomActivity extends BaseActivity {
	private TextView waiting_seconds;
	private TextView waiting_min;
	private TextView waiting_hour;
	private TextView driving_speed;
	private TextView driving_distance;
	private LineDetail lineDetail;
	/**
	 * Shared trip state. Each setter call in this class is followed by
	 * UserHelper.saveCurrentStatus, so the saved copy stays in step with this object.
	 */
	private com.syrolia.chengchebao.model.Status status;
	Location location;
	/**
	 * One sign request reused for boarding and arrival. It is built once in onCreate from status,
	 * and each click updates its location, sign_status and special fields before PostSignAdv sends
	 * it.
	 */
	private SignAdvance signAdv;
	/**
	 * Stations handed to iss.startAlert. It stays null until it is filled from the cached line
	 * detail or from a GetStations result.
	 */
	private List<Station> stations;
	private Timer timer;
	private Button appWeather;
	private Button appAlert;
	private Button appAlert2;
	private Button appMood;
	private Button appRoute;
	private Button appGuide;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.room);

		// Binding is asynchronous, so iss is still null for the rest of onCreate. Anything that
		// needs the service is repeated in onServiceConnected.
		bindSensorService();
		((TextView) findViewById(R.id.NavigationTitle)).setText(
				getString(R.string.title_wait));
		((Button) findViewById(R.id.NavigationLeftButton)).setText(getString(R.string.btn_historyback));
		((Button) findViewById(R.id.NavigationLeftButton))
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}

				});
		location = LocationHelper.getInstance().getMostRecentLocation();
		
		status = UserHelper.getCurrentStatus();
		// Already on the bus: show the riding view with the time panel first, since
		// toggleDrivingView flips between time and speed panels.
		if(status.getCurrent_status() == 1){
			findViewById(R.id.on_wait).setVisibility(View.GONE);
			findViewById(R.id.on_bus).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.NavigationTitle)).setText(
					getString(R.string.title_onbus));
			((TextView) findViewById(R.id.waiting_label)).setText("您已乘车");
			
			findViewById(R.id.time_panel).setVisibility(View.VISIBLE);
			findViewById(R.id.speed_panel).setVisibility(View.GONE);
		}
		((TextView) findViewById(R.id.line_name)).setText(status.getCurrent_busline());
		// The direction label is set only when the stored full name passes Utils.isFullLineName.
		// Otherwise it keeps its layout text.
		if(Utils.isFullLineName(status.getCurrent_busline_fullname())){
			((TextView) findViewById(R.id.line_direction)).setText(Utils.getDirectionFromFullLineName(status.getCurrent_busline_fullname()));
		}
		// A cached line detail avoids a network call. A successful fetch below stores its result
		// in status, so later launches take this branch.
		if (status.getCurrentLineDetail()!=null) {
			lineDetail = status.getCurrentLineDetail();
			fillPrices();
		} else {
			new GetStations(Utils.toSimpleLineName(status.getCurrent_busline_fullname()), new OnGetStations() {

				@Override
				public void onGetStationsFinish(int result,
						List<LineDetail> lds) {
					// Only the entry whose full name equals the stored full line name is kept. If
					// no entry matches, prices stay unset and no message is shown.
					if (result == 0 && lds.size() > 0) {
						for (int i = 0; i < lds.size(); i++) {
							LineDetail ld = lds.get(i);
							if (ld.getFullname().equals(status.getCurrent_busline_fullname())) {
								lineDetail = ld;
								status.setCurrentLineDetail(lineDetail);
								UserHelper.saveCurrentStatus(status);
								fillPrices();
							}
						}
					} else {
						closeWaitDialog();
						ToastHelper.showMessage("暂时无法获取该线路信息");
					}
				}

			}).execute();
		}

		waiting_seconds = (TextView) findViewById(R.id.waiting_seconds);
		waiting_min = (TextView) findViewById(R.id.waiting_min);
		waiting_hour = (TextView) findViewById(R.id.waiting_hour);
		driving_distance = (TextView) findViewById(R.id.DrivingDistance);
		driving_speed = (TextView) findViewById(R.id.DrivingSpeed);

		// Fields copied from status at creation. Changes made to status afterwards are not
		// reflected in signAdv, except the location fields set in the click handlers.
		signAdv = new SignAdvance();
		signAdv.setCity_id(UserHelper.getCityId());
		signAdv.setLine(status.getCurrent_busline());
		signAdv.setDst_station(status.getCurrent_dest());
		signAdv.setCur_station(status.getCurrent_stop());
		signAdv.setCategory(status.getCurrent_category());
		signAdv.setPermission(status.getPermission());
		signAdv.setSign_status(1);

		findViewById(R.id.start_driving).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						((Button) findViewById(R.id.start_driving))
								.setEnabled(false);
						location = LocationHelper.getInstance()
								.getMostRecentLocation();
						// Coordinates are copied only for a real fix. A null location, or one
						// whose provider is "empty", leaves signAdv's previous coordinates as they
						// were.
						if (location != null && !("empty".equals(location.getProvider()))) {
							signAdv.setLat_e6(Utils.toE6Int(location.getLatitude()));
							signAdv.setLon_e6(Utils.toE6Int(location.getLongitude()));
							signAdv.setLoc_type(LocationHelper.getInstance().getCoordType());
						}
						signAdv.setSign_status(1);
						signAdv.setSpecial(0);
						// Status 1 marks riding. handler flips the time and speed panels only in
						// this state, and onServiceConnected restarts driving from it.
						status.setCurrent_status(1);
						status.setUpdate_status_time(Utils.dateToString(new Date(), "yyyy-MM-dd HH:mm:ss"));
						status.setGuidePoint(null);
						status.setGuideString(null);
						UserHelper.saveCurrentStatus(status);
						findViewById(R.id.on_wait).setVisibility(View.GONE);
						findViewById(R.id.on_bus).setVisibility(View.VISIBLE);
						((TextView) findViewById(R.id.NavigationTitle))
								.setText(getString(R.string.title_onbus));
						((TextView) findViewById(R.id.waiting_label))
								.setText("您已乘车");

						UmengHelper.onEvent(RoomActivity.this, "event_geton");
						// If the service has not connected yet, onServiceConnected later calls
						// startDriving (and startRecord when auto-record is on), because the saved
						// status is already 1.
						if (iss != null) {
							iss.startDriving();
							if (UserHelper.isAutoRecord()) {
								iss.startRecord();
								if (iss.isRecord()) {
									findViewById(R.id.route_tick)
											.setVisibility(View.VISIBLE);
								}
							}

						}
						// The request is sent after status has been saved, so the local state
						// changes even if the upload fails.
						new PostSignAdv().execute();
					}

				});
		findViewById(R.id.arrive).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				((Button) findViewById(R.id.arrive)).setEnabled(false);
				location = LocationHelper.getInstance()
						.getMostRecentLocation();
				if (location != null && !("empty".equals(location.getProvider()))) {
					signAdv.setLat_e6(Utils.toE6Int(location.getLatitude()));
					signAdv.setLon_e6(Utils.toE6Int(location.getLongitude()));
					signAdv.setLoc_type(LocationHelper.getInstance().getCoordType());
				}
				// Sign status 2 and trip status 2 mark arrival. The sign record and the saved
				// status change together.
				signAdv.setSign_status(2);
				signAdv.setSpecial(0);
				status.setCurrent_status(2);
				status.setUpdate_status_time(Utils.dateToString(new Date(), "yyyy-MM-dd HH:mm:ss"));
				// Cleared so that the arrival alert can start again for the next trip.
				status.setHasBeenAlert(false);
				UserHelper.saveCurrentStatus(status);
				// The service stops before PutRoute runs in the background, so the route it reads
				// is the one taken after stop.
				if (iss != null) {
					iss.stop();
				}
				UmengHelper.onEvent(RoomActivity.this, "event_arrive");
				new PutRoute().execute();
				new PostSignAdv().execute();
				
				// Finishing does not cancel the two tasks. They keep running and report through
				// toasts after the screen is gone.
				finish();
			}
		});
		// The cast requires this activity to be hosted inside a WaitingActivity parent.
		findViewById(R.id.line_panel).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				((WaitingActivity) getParent()).showLine();
			}

		});
		
		// TimerTask runs on the timer's own thread. It only posts a message, and handler, created
		// on the main thread, updates the views. Ticks start at once, every 1000 ms.
		timer = new Timer();
	    timer.scheduleAtFixedRate(new TimerTask() {
	        @Override
	        public void run() {
	            Message message = new Message();
	            message.what = 1;
	            handler.sendMessage(message);
	        }
	    },0, 1000);
	    appWeather = (Button)findViewById(R.id.app_weather);
	    appWeather.setOnClickListener(new OnClickListener(){
	    	@Override
	    	public void onClick(View v) {
	    		redirect(WeatherActivity.class,null);
	    	}
	    });
	    appAlert = (Button)findViewById(R.id.app_alert);
	    appAlert.setOnClickListener(new OnClickListener(){
	    	@Override
	    	public void onClick(View v) {
	    		redirect(ArriveAlertActivity.class,null);
	    	}
	    });
	    
	    appAlert2 = (Button)findViewById(R.id.app_alert2);
	    appAlert2.setOnClickListener(new OnClickListener(){
	    	@Override
	    	public void onClick(View v) {
	    		redirect(ArriveAlertActivity.class,null);
	    	}
	    });
	    appMood = (Button)findViewById(R.id.app_mood);
	    appMood.setOnClickListener(new OnClickListener(){
	    	@Override
	    	public void onClick(View v) {
	    		redirect(MoodActivity.class,null);
	    	}
	    });
	    appRoute = (Button)findViewById(R.id.app_route);
	    appRoute.setOnClickListener(new OnClickListener(){
	    	@Override
	    	public void onClick(View v) {
	    		redirect(RouteActivity.class,null);
	    	}
	    });
	    appGuide = (Button)findViewById(R.id.app_guide);
	    appGuide.setOnClickListener(new OnClickListener(){
	    	@Override
	    	public void onClick(View v) {
	    		// Tells GuideActivity it was opened from this screen.
	    		Bundle mBundle = new Bundle();
	    		mBundle.putBoolean("is_from_room", true);
	    		redirect(GuideActivity.class,mBundle);
	    	}
	    });
	    
	    // The stations are copied into a new list before they go to the alert.
	    if(status.getCurrentLineDetail()!=null&&status.getCurrentLineDetail().getStations()!=null){
	    	stations = new ArrayList<Station>(status.getCurrentLineDetail().getStations());//最新的线路当中拉取
			// The alert starts at most once per trip: only with auto-alert on, a non-empty
			// destination, no alert already running, and hasBeenAlert unset. Saving the flag stops
			// onServiceConnected and later launches from starting it again.
			if (iss!=null&&UserHelper.isAutoAlert()&& !iss.isAlert()
					&& status.getCurrent_dest() != null
					&& !("".equals(status.getCurrent_dest()))
					&& !status.getHasBeenAlert()) {
				iss.startAlert(stations, status.getCurrent_dest());
				findViewById(R.id.alert_tick).setVisibility(View.VISIBLE);
				findViewById(R.id.alert_tick2).setVisibility(View.VISIBLE);
				status.setHasBeenAlert(true);
				UserHelper.saveCurrentStatus(status);
			}
		}else{
			// This fetch uses the full line name and merges the stations of every returned line
			// into one list.
			new GetStations(status.getCurrent_busline_fullname(), new OnGetStations() {

				@Override
				public void onGetStationsFinish(int result,
						List<LineDetail> lds) {
					if (result == 0) {
						stations = new ArrayList<Station>();// 有可能是多条线路的站，不能使用由status中取出的站
						for (int i = 0; i < lds.size(); i++) {
							LineDetail ld = lds.get(i);
							List<Station> stationList = ld.getStations();
							stations.addAll(stationList);
						}
						// An empty merge (result 0 with no stations) cannot drive the alert. The
						// rider is told only when auto-alert is on.
						if (stations != null && stations.size() > 0) {
							if (iss != null && UserHelper.isAutoAlert()
									&& !iss.isAlert()
									&& status.getCurrent_dest() != null
									&& !("".equals(status.getCurrent_dest()))
									&& !status.getHasBeenAlert()) {
								iss.startAlert(stations, status
										.getCurrent_dest());
								findViewById(R.id.alert_tick).setVisibility(
										View.VISIBLE);
								findViewById(R.id.alert_tick2).setVisibility(
										View.VISIBLE);
								status.setHasBeenAlert(true);
								UserHelper.saveCurrentStatus(status);
							}
						} else {
							if (UserHelper.isAutoAlert()) {
								ToastHelper.showMessage("无法获得当前线路信息，无法自动启动到站提醒");
							}
						}
					} else {
						// A failed fetch empties any earlier list, so onServiceConnected will not
						// start an alert from it.
						if (stations != null) {
							stations.clear();
						}
					}
				}

			}).execute();
		}
	    
	}
	/**
	 * Sub-screens opened from here can turn alert, mood and route recording on or off in the
	 * service. Returning refreshes the tick marks from iss.
	 */
	@Override
	protected void onResume(){
		super.onResume();
		if(iss!=null){
			if (iss.isAlert()) {
				findViewById(R.id.alert_tick).setVisibility(View.VISIBLE);
				findViewById(R.id.alert_tick2).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.alert_tick).setVisibility(View.INVISIBLE);
				findViewById(R.id.alert_tick2).setVisibility(View.INVISIBLE);
			}

			if (iss.isRecordMood()) {
				findViewById(R.id.mood_tick).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.mood_tick).setVisibility(View.INVISIBLE);
			}

			if (iss.isRecord()) {
				findViewById(R.id.route_tick).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.route_tick).setVisibility(View.INVISIBLE);
			}
		}

	}
	@Override
	protected void onDestroy() {
		// Stops the one-second ticks before teardown, so handler gets no further messages.
		timer.cancel();
		getApplicationContext().unbindService(serviceConnection);
		super.onDestroy();
	}
	/**
	 * Does nothing until lineDetail is known. It may be called from the GetStations callback after
	 * the views exist.
	 */
	private void fillPrices(){
		if(lineDetail!=null){
			((TextView)findViewById(R.id.line_prices)).setText(lineDetail.getPrices());
		}
	}
	
	private ISensorService iss;

	private ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// This is called when the connection with the service has been
			// established, giving us the service object we can use to
			// interact with the service.
			iss = (ISensorService) service;
            // Puts the service in the mode that matches the saved status: driving for status 1,
            // waiting otherwise.
            if(status.getCurrent_status() == 1){
            	iss.startDriving();
            	if(UserHelper.isAutoRecord()){
    				iss.startRecord();
    			}
			} else {
				iss.startWaiting();
			}
            // This repeats the one-time alert check from onCreate, for the case where stations
            // arrived before the service did.
            if (stations!=null&&stations.size()>0&&UserHelper.isAutoAlert()
    				&& status.getCurrent_dest() != null
    				&& !("".equals(status.getCurrent_dest()))
    				&&!status.getHasBeenAlert()) {
    			iss.startAlert(stations, UserHelper.getCurrentStatus().getCurrent_dest());
    			findViewById(R.id.alert_tick).setVisibility(View.VISIBLE);
    			findViewById(R.id.alert_tick2).setVisibility(View.VISIBLE);
    			status.setHasBeenAlert(true);
    			UserHelper.saveCurrentStatus(status);
    		}
            if (iss.isAlert()) {
				findViewById(R.id.alert_tick).setVisibility(View.VISIBLE);
				findViewById(R.id.alert_tick2).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.alert_tick).setVisibility(View.INVISIBLE);
				findViewById(R.id.alert_tick2).setVisibility(View.INVISIBLE);
			}

			if (iss.isRecordMood()) {
				findViewById(R.id.mood_tick).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.mood_tick).setVisibility(View.INVISIBLE);
			}

			if (iss.isRecord()) {
				findViewById(R.id.route_tick).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.route_tick).setVisibility(View.INVISIBLE);
			}
		}
		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			iss = null;
		}
	};
	/**
	 * Runs on the main thread for each timer tick. The message's what value is not checked.
	 */
	private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	// the timer starts before the service is connected
        	if (iss == null) {
        		return;
        	}
        	// Elapsed seconds are split into h:m:s. For example, 3725 gives ssec 5, smin 62 % 60 =
        	// 2 and shour 1, shown as 01, 02, 05.
        	int sec = iss.getSeconds();
        	int ssec = sec%60;
        	int smin = (sec/60)%60;
        	int shour = (sec/60)/60;
        	// The distance is divided by 1000 and shown with two decimals. For example, 1234 is
        	// shown as 1.23.
        	driving_distance.setText(Utils.numberFormat(iss.getDistance()/1000.0, "#0.00"));
        	driving_speed.setText(Utils.numberFormat(iss.getSpeed(), "#0.00"));
        	waiting_seconds.setText(Utils.zeroStr(ssec,2));
        	waiting_min.setText(Utils.zeroStr(smin,2));
        	waiting_hour.setText(Utils.zeroStr(shour,2));
        	
        	// While riding, the panels swap whenever the counter is a multiple of 5, including at
        	// 0.
        	if(sec%5==0 && status.getCurrent_status() == 1){
        		toggleDrivingView();
        	}
        }
    };
    private void bindSensorService() {

		getApplicationContext().bindService(
				new Intent("com.syrolia.chengchebao.service.SensorService"),
				serviceConnection, Context.BIND_AUTO_CREATE);
	}
    /**
     * Returns 0 on success, after recording the sign in local history. Returns 1 when the server
     * refuses, with its error_message kept for display. Returns 2 on any exception, including a
     * missing success field.
     */
    public class PostSignAdv extends BaseAsyncTask<Void, Integer, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {
			DataService ds = new DataService();
			JSONObject json;
			try {
				json = ds.putsign(signAdv);
				if (json.getBoolean("success")) {
					ds.updateLocalHistory(signAdv);
					return 0;
				} else {
					messageFromServer = json.getString("error_message");
					return 1;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return 2;
			}

		}

		@Override
		protected void onPostExecuteCore(Integer result) {
			// Only failures show a toast. The wait dialog is closed in every case.
			if (result != 0) {
				if (result == 1) {
					ToastHelper.showMessage(messageFromServer);
				} else {
					ToastHelper.showMessage("网络连接失败，稍后系统会再次尝试");
				}
			}
			super.onPostExecuteCore(result);
			closeWaitDialog();

		}

	}
    /**
     * Uploads the service's route, then adds its distance and duration, cut to int, to the current
     * user's totals, which are saved with the user. Runs off the main thread and reads iss from there.
     */
    public class PutRoute extends BaseAsyncTask<Void, Integer, Integer> {
		@Override
		protected Integer doInBackground(Void... params) {
			DataService ds = new DataService();
			// With no service or no route, nothing is uploaded and the user's totals stay the
			// same. The null result is not used.
			Route r = iss != null ? iss.getRoute() : null;
			if (r != null) {
				r.setCity_id(UserHelper.getCityId());
				r.setLineName(status.getCurrent_busline());
				ds.putRoute(r);
				User u = UserHelper.getCurrentUser();
				u.setTotal_mileage(u.getTotal_mileage() + (int)r.getDistance());
				u.setTotal_travel_time(u.getTotal_travel_time() + (int)Utils.diffSeconds(r.getStartWaitingTime(), r.getEndTime()));
				UserHelper.saveUserToLocal(u);
			}
			return null;
		}
	}
    /**
     * Each call shows whichever of the time and speed panels is hidden, sliding in the panel that
     * becomes visible with the same animation.
     */
    private void toggleDrivingView() {
    	if(findViewById(R.id.time_panel).getVisibility()==View.VISIBLE){
    		Animation anim =AnimationUtils.loadAnimation(this,R.anim.flipper_left_in);
        	findViewById(R.id.speed_panel).startAnimation(anim);
        	findViewById(R.id.time_panel).setVisibility(View.GONE);
        	findViewById(R.id.speed_panel).setVisibility(View.VISIBLE);
    	}else{
    		Animation anim =AnimationUtils.loadAnimation(this,R.anim.flipper_left_in);
        	findViewById(R.id.time_panel).startAnimation(anim);
        	findViewById(R.id.speed_panel).setVisibility(View.GONE);
        	findViewById(R.id.time_panel).setVisibility(View.VISIBLE);
    	}
		

	}
}
