/*
 * Full-screen alert shown when the destination is near: it vibrates in a repeating pattern, binds
 * the sensor service and, once connected, enables its buttons and shows live distance updates.
 * Close stops the alert and delay postpones it. Arrive stops the service, marks the saved status
 * as arrived, returns to the main tab screen and runs PutRoute and PostSignAdv in the background.
 * Back acts as delay, or as close once the alert has already been delayed.
 */
package com.syrolia.chengchebao.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.syrolia.chengchebao.R;
import com.syrolia.chengchebao.cond.SignAdvance;
import com.syrolia.chengchebao.helper.ToastHelper;
import com.syrolia.chengchebao.helper.UserHelper;
import com.syrolia.chengchebao.model.Route;
import com.syrolia.chengchebao.model.Station;
import com.syrolia.chengchebao.model.User;
import com.syrolia.chengchebao.service.DataService;
import com.syrolia.chengchebao.service.ISensorService;
import com.syrolia.chengchebao.service.SensorService;
import com.syrolia.ui.base.BaseActivity;
import com.syrolia.ui.base.BaseAsyncTask;
import com.syrolia.ui.helper.LocationHelper;
import com.syrolia.ui.util.Utils;

import java.util.Date;

import org.json.JSONObject;

public class ArriveAlertDialogActivity extends BaseActivity {

	Vibrator vibrator;
	Button close;
	Button arrive;
	Button delay;

	/**
	 * Read when the activity is constructed, before onCreate; it supplies the destination label
	 * and the fields of the sign record.
	 */
	private com.syrolia.chengchebao.model.Status status = UserHelper.getCurrentStatus();

	private ISensorService iss;

	private TextView distanceText;

	/**
	 * Last known fix, captured once in onCreate; arrive uses this snapshot for its coordinates
	 * rather than any newer one.
	 */
	private Location location;

	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			iss = (ISensorService) service;
			// The buttons stay disabled until this point because every handler calls the service;
			// an alert that has already been delayed cannot be delayed again, so that button is
			// hidden.
			close.setEnabled(true);
			arrive.setEnabled(true);
			delay.setEnabled(true);
			if (iss.isDelayAlert()) {
				delay.setVisibility(View.GONE);
			}
			iss.setAlertListener(new SensorService.AlertListener() {

				@Override
				public void onDestPassed(Station preStation, int preDistance) {
				}

				@Override
				public void onDestAlert(Station destStation, int destDistance) {
				}

				@Override
				public void onDestDistanceChange(Station destStation, int destDistance,
						String provider) {
					distanceText.setText("前方即将到达您的目的站点,还剩 " + destDistance
							+ " 米。");
					// The warning is shown while distances come from the network provider and
					// hidden for any other provider.
					if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
						findViewById(R.id.alert_warning)
								.setVisibility(View.VISIBLE);
					} else {
						findViewById(R.id.alert_warning)
								.setVisibility(View.GONE);
					}
				}
			});
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			iss = null;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.app_arrive_alert_dialog);
		// 绑定传感器服务
		bindSensorService();
		location = LocationHelper.getInstance().getMostRecentLocation();
		distanceText = (TextView) findViewById(R.id.alert_distance);
		distanceText.setText("即将到达您的目的站点");
		((TextView) findViewById(R.id.alert_station)).setText(status
				.getCurrent_dest());
		close = (Button) findViewById(R.id.alert_close);
		arrive = (Button) findViewById(R.id.alert_arrive);
		delay = (Button) findViewById(R.id.alert_delay);
		close.setEnabled(false);
		arrive.setEnabled(false);
		delay.setEnabled(false);
		close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				iss.stopAlert();
				finish();
			}

		});

		arrive.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Builds the sign record with sign status 2 and special 0, adding coordinates only
				// when a fix exists and its provider is not named "empty".
				SignAdvance signAdv = new SignAdvance();
				iss.stop();
				signAdv.setCity_id(UserHelper.getCityId());
				signAdv.setLine(status.getCurrent_busline());
				signAdv.setDst_station(status.getCurrent_dest());
				signAdv.setCur_station(status.getCurrent_stop());
				signAdv.setCategory(status.getCurrent_category());
				signAdv.setPermission(status.getPermission());
				if (null != location && !"empty".equals(location.getProvider())) {
					signAdv.setLat_e6(Utils.toE6Int(location.getLatitude()));
					signAdv.setLon_e6(Utils.toE6Int(location.getLongitude()));
				}
				signAdv.setLoc_type(LocationHelper.getInstance()
						.getCoordType());
				signAdv.setSign_status(2);
				signAdv.setSpecial(0);
				// The saved status is read again here, set to status 2 with the current time and
				// no alert shown, then saved before leaving for the main tab screen with
				// CLEAR_TOP.
				com.syrolia.chengchebao.model.Status status = UserHelper.getCurrentStatus();
				status.setCurrent_status(2);
				status.setUpdate_status_time(Utils.dateToString(new Date(),
						"yyyy-MM-dd HH:mm:ss"));
				status.setHasBeenAlert(false);
				UserHelper.saveCurrentStatus(status);
				Intent intent = new Intent(ArriveAlertDialogActivity.this,
						MainTabActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				// Both tasks start after the screen switch: PutRoute reads the route from the
				// service and PostSignAdv reports the sign record.
				new PutRoute().execute();
				new PostSignAdv(signAdv).execute();

			}

		});

		delay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				iss.delayAlert();
				finish();
			}

		});
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		// The first pass waits 3000 ms, vibrates 500, waits 2000 and vibrates 1000; after that it
		// loops from index 2 (2000 off, 1000 on) until onDestroy cancels it.
		long[] pattern = { 3000, 500, 2000, 1000 }; // OFF/ON/OFF/ON... 单位毫秒
		vibrator.vibrate(pattern, 2); // 2代表重复时从pattern索引为2的位置开始
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only a first back press with a connected service is handled here, with stop if already
		// delayed and delay otherwise; the default handling still runs afterwards, and before the
		// service connects it is all that runs.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0 && iss != null) {
			if (iss.isDelayAlert()) {
				iss.stopAlert();
				finish();
			} else {
				iss.delayAlert();
				finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * When the service has a recorded route, tags it with the city and line and uploads it. It
	 * then adds the route distance, cut to an int (e.g. 3200.7 adds 3200), and the seconds from
	 * the start of waiting to the end to the user's running totals, saved locally. The service is
	 * stopped either way.
	 */
	public class PutRoute extends BaseAsyncTask<Void, Integer, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {
			DataService ds = new DataService();
			Route route = iss.getRoute();
			if (route != null) {
				// 保存路线
				route.setCity_id(UserHelper.getCityId());
				route.setLineName(UserHelper.getCurrentStatus()
						.getCurrent_busline());
				ds.putRoute(route);
				User user = UserHelper.getCurrentUser();
				user.setTotal_mileage(user.getTotal_mileage()
						+ (int) route.getDistance());
				user.setTotal_travel_time(user.getTotal_travel_time()
						+ (int) Utils.diffSeconds(route.getStartWaitingTime(),
								route.getEndTime()));
				UserHelper.saveUserToLocal(user);
			}
			iss.stop();
			return null;
		}

	}

	public class PostSignAdv extends BaseAsyncTask<Void, Integer, Integer> {

		private SignAdvance signAdv;

		public PostSignAdv(SignAdvance signAdv) {
			this.signAdv = signAdv;
		}

		/**
		 * Returns 0 when the server reports success (local history updated and the score message
		 * kept), 1 with the server's error message, and 2 when any exception is thrown, e.g. a
		 * network failure.
		 */
		@Override
		protected Integer doInBackground(Void... params) {
			DataService ds = new DataService();
			try {
				JSONObject json = ds.putsign(signAdv);
				if (json.getBoolean("success")) {
					ds.updateLocalHistory(signAdv);
					messageFromServer = UserHelper.addScore(json);
					return 0;
				} else {
					messageFromServer = json.getString("error_message");
					return 1;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return 2;
		}

		@Override
		protected void onPostExecuteCore(Integer result) {
			// Success stays silent; 1 shows the server message and any other result shows a
			// network failure message.
			if (result != 0) {
				if (result == 1) {
					ToastHelper.showMessage(messageFromServer);
				} else {
					ToastHelper.showMessage("网络连接失败，稍后系统会再次尝试");
				}
			}

		}

	}

	private void bindSensorService() {
		getApplicationContext().bindService(
				new Intent("com.syrolia.chengchebao.service.SensorService"), serviceConnection,
				Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		// Cancelling is needed because the repeating pattern would otherwise keep vibrating after
		// the screen closes.
		getApplicationContext().unbindService(serviceConnection);
		if (vibrator != null) {
			vibrator.cancel();
		}
		super.onDestroy();
	}

}
